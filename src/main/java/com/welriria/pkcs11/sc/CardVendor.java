/*
 * Lists the supported card issuers, maps an integer to the issuer declared at that position, and
 * gives each issuer a display name.
 */
package com.welriria.pkcs11.sc;

public enum CardVendor {
    HALCOM, POSTA, ESMART,MUP,PKS;
    public static CardVendor fromCode(int v) {
        for (CardVendor cardVendor : values()) {
            if (cardVendor.ordinal() == v) {
                return cardVendor;
            }
        }
        // Any code outside 0 to 4, negatives included, falls back to HALCOM; for example
        // fromCode(7) returns HALCOM.
        return HALCOM;
    }

    public static String getPrettyName(CardVendor vendor){
        return switch (vendor) {
            case HALCOM -> "Halcom CA";
            case POSTA -> "Sertifikaciono telo Pošte";
            case ESMART -> "E-Smart Systems d.o.o. Beograd (ESS QCA)";
            case MUP -> "Ministarstvo unutrašnjih poslova CA";
            case PKS -> "Privredna komora Srbije CA";
        };

    }
}
