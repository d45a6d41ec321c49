/*
 * Input of GET_CERTIFICATES: the terminal to open and the PIN, where only the PIN is marked
 * @JsonOptional.
 */
package com.welriria.smartbox.data.request;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.util.JsonOptional;

public class GetCertificatesRequest extends Request<GetCertificatesRequest.Input> {

    public record Input(@SerializedName("terminalId") int terminalId,
                        @JsonOptional @SerializedName("pin") String pin) {
    }
}
