/*
 * Card type for HALCOM that names its provider and picks a PKCS#11 library path for Windows or
 * macOS only.
 */
package com.welriria.pkcs11.sc;

import com.welriria.os.OsUtil;

public class HalcomSmartCard extends SmartCard {

    @Override
    protected String getCardName() {
        return "Halcom";
    }

    @Override
    public String getLibPath() {
        return  switch (OsUtil.getOsType()) {
            // This path carries literal surrounding quotes; isMiddlewareInstalled strips them
            // before checking that the file exists.
            case WINDOWS -> "\"C:\\\\Program Files (x86)\\\\Personal\\\\bin64\\\\personal64.dll\"";
            case MAC -> "/Applications/Personal.app/Contents/Frameworks/libtokenapi.dylib";
            default -> "";
        };
    }
}
