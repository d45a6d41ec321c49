/*
 * A successful reply: its status field always holds SUCCESS, which tests read as 0, and the type
 * of the payload depends on the operation.
 */
package com.welriria.smartbox.data.response;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.Status;

public class SuccessResponse<T> {
    @SerializedName("operation")
    private final Operation operation;
    @SerializedName("status")
    private final Status status = Status.SUCCESS;
    @SerializedName("payload")
    private final T payload;

    public SuccessResponse(Operation operation, T payload) {
        this.operation = operation;
        this.payload = payload;
    }
}
