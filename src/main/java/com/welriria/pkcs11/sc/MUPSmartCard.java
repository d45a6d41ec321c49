/*
 * Card type for MUP; only Windows gets a PKCS#11 library path, and every other system gets an
 * empty one.
 */
package com.welriria.pkcs11.sc;

import com.welriria.os.OsUtil;

public class MUPSmartCard extends SmartCard {

    @Override
    protected String getCardName() {
        return "MUP";
    }

    @Override
    public String getLibPath() {
        return  switch (OsUtil.getOsType()) {
            case WINDOWS -> "C:\\Program Files\\TrustEdgeID\\netsetpkcs11_x64.dll";
            default -> "";
        };
    }
}
