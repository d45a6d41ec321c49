/*
 * Builds the reply for ON_OPEN_EVENT, which describes the application's name, version and build
 * and the host operating system's name, version and architecture. All instances share one payload,
 * built once.
 */
package com.welriria.smartbox.data.response.success;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.response.SuccessResponse;
import com.welriria.smartbox.util.Constants;

public class OnOpenEventSuccessResponse extends SuccessResponse<OnOpenEventSuccessResponse.Payload> {
    public OnOpenEventSuccessResponse() {
        super(Operation.ON_OPEN_EVENT, Payload.PAYLOAD);
    }

    public record Payload(
            @SerializedName("appName") String appName,
            @SerializedName("appVersion") String appVersion,
            @SerializedName("appBuild") int appBuild,
            @SerializedName("osName") String osName,
            @SerializedName("osVersion") String osVersion,
            @SerializedName("osArch") String osArch) {
        /**
         * Built once when the record class initializes, so the OS fields hold the values Constants
         * had at that moment.
         */
        public static final Payload PAYLOAD = new Payload();

        /**
         * The no-argument path always yields these fixed values, and the canonical record
         * constructor stays available for other values.
         */
        private Payload() {
            this("SmartBox", "2.0.0", 1, Constants.OS_NAME, Constants.OS_VERSION, Constants.OS_ARCH);
        }
    }
}
