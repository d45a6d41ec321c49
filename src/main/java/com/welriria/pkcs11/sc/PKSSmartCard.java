/*
 * Card type for PKS, using the same Windows library file as MUP; other systems get an empty path,
 * so middleware reads as absent.
 */
package com.welriria.pkcs11.sc;

import com.welriria.os.OsUtil;

public class PKSSmartCard extends SmartCard {

    @Override
    protected String getCardName() {
        return "PKS";
    }

    @Override
    public String getLibPath() {
        return  switch (OsUtil.getOsType()) {
            case WINDOWS -> "C:\\Program Files\\TrustEdgeID\\netsetpkcs11_x64.dll";
            default -> "";
        };
    }
}
