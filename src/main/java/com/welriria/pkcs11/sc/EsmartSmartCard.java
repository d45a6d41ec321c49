/*
 * Card type for ESMART that names its provider and picks the PKCS#11 library file for the current
 * operating system.
 */
package com.welriria.pkcs11.sc;

import com.welriria.os.OsUtil;

public class EsmartSmartCard extends SmartCard {

    @Override
    protected String getCardName() {
        return "Esmart";
    }

    @Override
    public String getLibPath() {
        return  switch (OsUtil.getOsType()) {
            case WINDOWS -> "C:\\Program Files\\SafeNet\\Authentication\\SAC\\x64\\IDPrimePKCS1164.dll";
            case MAC -> "/Library/Frameworks/eToken.framework/Versions/A/libIDPrimePKCS11.dylib";
            case LINUX -> "/usr/lib/libeToken.so";
            // Unlisted systems get an empty path, which isMiddlewareInstalled reports as not
            // installed.
            default -> "";
        };
    }
}
