/*
 * Input of GET_SIGNED_XML: the certificate alias as an object such as {"alias":"valid"}, the PIN
 * and the Base64 document; each is marked @JsonOptional, so a missing one reads as null.
 */
package com.welriria.smartbox.data.request;

import com.google.gson.annotations.SerializedName;
import com.welriria.pkcs11.sc._Alias;
import com.welriria.smartbox.data.util.JsonOptional;

public class GetSignedXmlRequest extends Request<GetSignedXmlRequest.Input> {

    /**
     * The xml is the document in Base64.
     */
    public record Input(@JsonOptional @SerializedName("certificate") _Alias certificate,
                        @JsonOptional @SerializedName("pin") String pin,
                        @JsonOptional @SerializedName("xml") String xml) {
    }
}
