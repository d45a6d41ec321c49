/*
 * Input of GET_INFO: a session UUID, marked @JsonOptional so that its absence reaches the handler.
 */
package com.welriria.smartbox.data.request;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.util.JsonOptional;

import java.util.UUID;

public class GetInfoRequest extends Request<GetInfoRequest.Input> {

    public record Input(@JsonOptional @SerializedName("sbSession") UUID sbSession) {
    }
}
