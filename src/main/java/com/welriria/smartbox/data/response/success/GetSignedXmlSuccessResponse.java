/*
 * Success reply for GET_SIGNED_XML, carrying the signed document as one string under the key xml.
 */
package com.welriria.smartbox.data.response.success;

import com.google.gson.annotations.SerializedName;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.response.SuccessResponse;

public class GetSignedXmlSuccessResponse extends SuccessResponse<GetSignedXmlSuccessResponse.Payload> {
    public GetSignedXmlSuccessResponse(Payload payload) {
        super(Operation.GET_SIGNED_XML, payload);
    }

    /**
     * The string is placed in the reply as given, with no extra encoding.
     */
    public record Payload(@SerializedName("xml") String xml) {
    }
}
