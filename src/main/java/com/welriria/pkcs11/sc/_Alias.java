package com.welriria.pkcs11.sc;

import com.google.gson.annotations.SerializedName;

/**
 * One certificate alias on a card: listed by GET_CERTIFICATES and sent back as the certificate to
 * sign with.
 */
public class _Alias {
    /**
     * In JSON this is written as {"alias":"valid"}, as the tests show.
     */
    @SerializedName("alias")
    private final String alias;

    public _Alias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
