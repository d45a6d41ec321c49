/*
 * Writes a Status as the bare JSON number from getCode, the form StatusDeserializer reads back
 * through Status.fromCode.
 */
package com.welriria.smartbox.data.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welriria.smartbox.data.Status;

import java.lang.reflect.Type;

public class StatusSerializer implements JsonSerializer<Status> {
    @Override
    public JsonElement serialize(Status status, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(status.getCode());
    }
}
