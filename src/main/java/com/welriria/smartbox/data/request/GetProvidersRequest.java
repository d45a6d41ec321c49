/*
 * Carries only the operation field, so it does not extend Request and has no input.
 */
package com.welriria.smartbox.data.request;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;

/**
 * GET_PROVIDERS takes no input.
 */
public class GetProvidersRequest {
    @SerializedName("operation")
    private Operation operation;
}
