package com.welriria.smartbox.data.request;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.util.JsonOptional;

/**
 * A request with an input; the input is optional in JSON, so each handler answers its absence
 * with its own status.
 */
public abstract class Request<I> {
    @SerializedName("operation")
    private Operation operation;
    @JsonOptional
    @SerializedName("input")
    private I input;

    /**
     * Returns null when the request has no input.
     */
    public I getInput() {
        return input;
    }
}
