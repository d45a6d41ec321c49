/*
 * Base for the per-vendor cards: getInstance maps a CardVendor to its subclass, and each subclass
 * supplies a name and library path. getConfig turns these into SunPKCS11 configuration text, which
 * is either written to a temp file or prefixed with "--" for inline use. isMiddlewareInstalled
 * checks that the library file exists, and getProviderName builds the provider name from the same
 * card name.
 */
package com.welriria.pkcs11.sc;

import com.welriria.os.OsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public abstract class SmartCard {
    protected abstract String getCardName();
    public abstract String getLibPath();

    public static SmartCard getInstance(CardVendor vendor) {
        return switch (vendor) {
            case HALCOM -> new HalcomSmartCard();
            case POSTA -> new PostaSmartCard();
            case ESMART -> new EsmartSmartCard();
            case MUP -> new MUPSmartCard();
            case PKS -> new PKSSmartCard();
        };
    }

    public String getCardConfigPath(int slotId) throws IOException {
        Path filePath = OsUtil.writeTextToFile(getConfig(slotId), OsUtil.getTempFilePath("pkcs11.cfg"), false);
        return filePath.toString();
    }

    public String getInlineConfig(int slotId) {
        // The leading "--" makes SunPKCS11 read the rest as configuration text rather than as a
        // file path.
        return "--" + getConfig(slotId);
    }

    public String getConfig(int slotId) {
        StringBuilder cardConfig = new StringBuilder();
        cardConfig.append("name = ").append(getCardName());
        cardConfig.append("\n");
        cardConfig.append("library = ").append(getLibPath());
        cardConfig.append("\n");
        cardConfig.append("slot = ").append(slotId);
        System.out.println("Card config : \n");
        System.out.println(cardConfig);
        return cardConfig.toString();
    }

    public boolean isMiddlewareInstalled() {
        // Quotes are removed because the Halcom Windows path includes them; an empty path
        // short-circuits to false before any file check.
        return !Objects.equals(getLibPath(), "") && Files.exists(Paths.get(getLibPath().replace("\"","")));
    }

    public String getProviderName() {
        return "SunPKCS11-" + getCardName();
    }
}
