/*
 * Input of GET_TERMINALS: the provider id, which is not marked @JsonOptional.
 */
package com.welriria.smartbox.data.request;

import com.google.gson.annotations.SerializedName;

public class GetTerminalsRequest extends Request<GetTerminalsRequest.Input> {

    public record Input(@SerializedName("providerId") int providerId) {
    }
}
