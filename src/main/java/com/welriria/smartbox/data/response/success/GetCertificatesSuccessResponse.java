/*
 * Wraps the list of certificate aliases found on a smart card as the success reply to a
 * GET_CERTIFICATES operation, serialized with Gson under the key certificates.
 */
package com.welriria.smartbox.data.response.success;

import com.google.gson.annotations.SerializedName;
import com.welriria.pkcs11.sc._Alias;
import com.welriria.smartbox.data.Operation;
import com.welriria.smartbox.data.response.SuccessResponse;

import java.util.List;

public class GetCertificatesSuccessResponse extends SuccessResponse<GetCertificatesSuccessResponse.Payload> {
    public GetCertificatesSuccessResponse(Payload payload) {
        super(Operation.GET_CERTIFICATES, payload);
    }

    /**
     * GetCertificatesHandler fills the list from the JSON that its child process returns and
     * passes it through as given.
     */
    public record Payload(@SerializedName("certificates") List<_Alias> certificates) {
    }
}
