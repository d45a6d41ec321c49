/*
 * Card type for POSTA that names its provider and returns the PKCS#11 library path for Windows,
 * macOS or Linux.
 */
package com.welriria.pkcs11.sc;

import com.welriria.os.OsUtil;

public class PostaSmartCard  extends SmartCard {

    @Override
    protected String getCardName() {
        return "Posta";
    }

    @Override
    public String getLibPath() {
        return  switch (OsUtil.getOsType()) {
            case WINDOWS -> "C:\\Windows\\System32\\aetpkss1.dll";
            case MAC -> "/Applications/tokenadmin.app/Contents/Frameworks/libaetpkss.dylib";
            case LINUX ->"/usr/lib/libaetpkss.so";
            // Any other system gets an empty path, which counts as not installed.
            default -> "";
        };
    }
}
