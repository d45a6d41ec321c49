/*
 * A failed reply holding the operation and a status; the operation can be null, and Gson then
 * leaves that field out by default.
 */
package com.welriria.smartbox.data.response;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.Status;

public class ErrorResponse {
    @SerializedName("operation")
    private final Operation operation;
    @SerializedName("status")
    private final Status status;

    public ErrorResponse(Operation operation, Status status) {
        this.operation = operation;
        this.status = status;
    }
}
