package com.welriria.smartbox.data.request;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.util.JsonOptional;

public class GetCertificatesRequest {
    @SerializedName("operation")
    private Operation operation;
    @JsonOptional
    @SerializedName("input")
    private Input input;

    public Input getInput() {
        return input;
    }

    public record Input(@SerializedName("terminalId") int terminalId,
                        @JsonOptional @SerializedName("pin") String pin) {
    }
}
