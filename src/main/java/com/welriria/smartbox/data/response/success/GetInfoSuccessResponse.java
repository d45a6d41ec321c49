/*
 * Success reply for GET_INFO, carrying the session's stored terminal, provider and certificate
 * selections as read from its Data entry.
 */
package com.welriria.smartbox.data.response.success;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.response.SuccessResponse;

public class GetInfoSuccessResponse extends SuccessResponse<GetInfoSuccessResponse.Payload> {
    public GetInfoSuccessResponse(Payload payload) {
        super(Operation.GET_INFO, payload);
    }

    /**
     * The boxed Integer types let a selection that has not been made yet travel as null, since
     * Data starts every field at null.
     */
    public record Payload(@SerializedName("terminalId") Integer terminalId,
                          @SerializedName("providerId") Integer providerId,
                          @SerializedName("certificateId") String certificateId) {
    }
}
