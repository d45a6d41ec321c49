/*
 * Reads a Status from a JSON number by passing it to Status.fromCode; getAsInt throws when the
 * element is neither a number nor a numeric string.
 */
package com.welriria.smartbox.data.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.welriria.smartbox.data.Status;

import java.lang.reflect.Type;

public class StatusDeserializer implements JsonDeserializer<Status> {
    @Override
    public Status deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        return Status.fromCode(jsonElement.getAsInt());
    }
}
