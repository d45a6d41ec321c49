package com.welriria.smartbox.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welriria.smartbox.data.util.AnnotatedTypeAdapterFactory;
import com.welriria.smartbox.data.util.StatusDeserializer;
import com.welriria.smartbox.data.util.StatusSerializer;

/**
 * The one Gson of the program: statuses travel as their codes, and an object that lacks a required
 * field is refused.
 */
public class GsonProvider {
    /**
     * Status has both a serializer and a deserializer registered, one for writing and one for
     * reading, so both directions use the code.
     */
    private static final Gson INSTANCE = new GsonBuilder()
            .registerTypeAdapterFactory(new AnnotatedTypeAdapterFactory())
            .registerTypeAdapter(Status.class, new StatusSerializer())
            .registerTypeAdapter(Status.class, new StatusDeserializer())
            .create();

    public static Gson getInstance() {
        return INSTANCE;
    }
}
