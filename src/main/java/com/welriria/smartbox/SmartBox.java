/*
 * Entry point that either serves one command-line request or starts the long-running WebSocket
 * server. With an ACTION argument it runs one vendor, slot, certificate or XML-signing request,
 * prints a tag followed by the result, and exits with 0 on success or 1 on failure. Without one it
 * takes a per-user file lock so that only one server runs, then serves on a free port until the
 * tray's close event stops it. On macOS every start also installs a login launch agent if none is
 * present.
 */
package com.welriria.smartbox;

import com.welriria.os.OsType;
import com.welriria.os.OsUtil;
import com.welriria.pkcs11.SmartCardUtil;
import com.welriria.pkcs11.sc.CardVendor;
import com.welriria.pkcs11.sc._Alias;
import com.welriria.pkcs11.sc._SlotInfo;
import com.welriria.smartbox.data.GsonProvider;
import com.welriria.smartbox.data.SmartBoxServer;
import com.welriria.smartbox.data.util.NetworkingUtil;
import com.welriria.smartbox.ui.TrayController;
import com.welriria.smartbox.ui.publisher.Event;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.java_websocket.server.WebSocketServer;
import org.xipki.pkcs11.wrapper.PKCS11Exception;
import org.xml.sax.SAXException;

public class SmartBox {
    /**
     * Lock file in the user's home directory; holding an OS lock on it marks the running server
     * instance.
     */
    private static final String LOCK_FILE_NAME = "smartbox.lock";
    /**
     * Each constant's name() is the key looked up in the parsed argument map.
     */
    public enum ARGUMENTS {
        ACTION, VENDOR, SLOT_ID, PIN, ALIAS, XML
    }

    /**
     * Values accepted for ACTION; RUN_SERVER has no case of its own and reaches runServer through
     * the default branch.
     */
    public enum PROCESS_ACTIONS {
        RUN_SERVER, GET_VENDORS, GET_SLOTS, GET_CERTIFICATES, SIGN_XML
    }

    /**
     * Each result line starts with one of these tags so a caller reading stdout can find the
     * payload after it; that payload is Base64 except for a successful SIGN_XML, which prints the
     * signed XML as returned.
     */
    public static final String RESULT_TAG_VENDOR_LIST = "######VENDOR_LIST######";
    public static final String RESULT_TAG_SLOT_LIST = "######SLOT_LIST######";
    public static final String RESULT_TAG_CERT_LIST = "######CERT_LIST######";
    public static final String RESULT_TAG_SIGN_XML = "######SIGN_XML######";


    public static void main(String[] args) {

        System.setProperty("dorkbox.Updates.ENABLED","false");
        // macOS
        enableAutoRun();
        processArgs(OsUtil.parseArgs(args));
    }

    private static void processArgs(Map<String, String> args) {

        String action = args.get(ARGUMENTS.ACTION.name());
        if (action != null) {

            // valueOf throws IllegalArgumentException for an unknown action name, and it
            // propagates out of main instead of printing a tagged result.
            switch (PROCESS_ACTIONS.valueOf(action)) {
                case GET_VENDORS -> {
                    getVendors();
                }
                case GET_SLOTS -> {
                    getSlots(args.get(ARGUMENTS.VENDOR.name()));
                }
                case GET_CERTIFICATES -> {
                    getCertificates(args.get(ARGUMENTS.VENDOR.name()), args.get(ARGUMENTS.SLOT_ID.name()), args.get(ARGUMENTS.PIN.name()));
                }
                case SIGN_XML -> {
                    signXml(args.get(ARGUMENTS.VENDOR.name()), args.get(ARGUMENTS.SLOT_ID.name()), args.get(ARGUMENTS.PIN.name()), args.get(ARGUMENTS.ALIAS.name()), args.get(ARGUMENTS.XML.name()));
                }
                default -> runServer();
            }
        } else {
            // With no action at all, the process becomes the server.
            runServer();
        }

    }

    /**
     * Copies the bundled launch agent plist into ~/Library/LaunchAgents on macOS, only when no
     * file exists there, so an existing one is left untouched.
     */
    private static void enableAutoRun() {
        if (OsUtil.getOsType().equals(OsType.MAC)) {
            Path destinationPlistPath = Paths.get(System.getProperty("user.home")).resolve("Library/LaunchAgents/com.welriria.smartbox.startup.plist");
            if (!Files.exists(destinationPlistPath)) {
                String sourcePlist = "com.welriria.smartbox.startup.plist";

                try (InputStream resourceStream = SmartBox.class.getClassLoader().getResourceAsStream(sourcePlist)) {
                    if (resourceStream == null) {
                        // This exception is not an IOException, so the catch below does not handle
                        // it and it escapes main.
                        throw new IllegalArgumentException("File not found in resources: " + sourcePlist);
                    }

                    Files.copy(resourceStream, destinationPlistPath, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("File copied to: " + destinationPlistPath);
                } catch (IOException e) {
                    // A failed copy is only reported, and startup continues.
                    System.err.println("Failed to copy file: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A second instance exits quietly with status 0; the first applies the macOS property and then
     * blocks inside the server.
     */
    private static void runServer() {
        if(isAlreadyRunning()) {
            System.exit(0);
        } else {

            runOsFixes();
            runWebSocketServer();
        }
    }

    /**
     * Uses an exclusive OS file lock rather than the file's existence, so a lock file left behind
     * by a crash does not block startup; tryLock returns null while another process holds the
     * lock.
     */
    private static boolean isAlreadyRunning() {
        try {
            File file = new File(System.getProperty("user.home"), LOCK_FILE_NAME);
            FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
            FileLock lock = channel.tryLock();

            if (lock == null) {
                // Another instance is already running
                channel.close();
                return true;
            }

            // Ensure the lock is released when the application exits
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    lock.release();
                    channel.close();
                    file.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Also reached after an IOException, so a failed lock attempt still lets the server start.
        return false;
    }

    private static void getVendors() {
        List<CardVendor> vendorList = SmartCardUtil.getInstalledMiddleware();
        // The installed vendor list is printed as Base64-encoded JSON after the tag.
        System.out.println(RESULT_TAG_VENDOR_LIST + OsUtil.encodeB64(GsonProvider.getInstance().toJson(vendorList)));
        System.exit(0);
    }

    private static void getSlots(String vendorJsonB64) {
        // The vendor arrives as Base64-encoded JSON, which is decoded and then parsed by Gson into
        // the enum constant, for example the JSON string "POSTA".
        CardVendor vendor = GsonProvider.getInstance().fromJson(OsUtil.decodeB64(vendorJsonB64), CardVendor.class);
        try {
            List<_SlotInfo> slots = SmartCardUtil.getSlots(vendor);
            System.out.println(RESULT_TAG_SLOT_LIST +OsUtil.encodeB64(GsonProvider.getInstance().toJson(slots))  );
            System.exit(0);
        } catch (IOException | PKCS11Exception e) {
            // On failure the payload is the Base64 exception message instead of JSON, so the
            // caller must use the exit code 1 to tell them apart.
            System.out.println(RESULT_TAG_SLOT_LIST + OsUtil.encodeB64(e.getMessage()) );
            System.exit(1);
        }
    }

    private static void getCertificates(String vendorJsonB64, String slotID, String pinB64) {
        CardVendor vendor = GsonProvider.getInstance().fromJson(OsUtil.decodeB64(vendorJsonB64), CardVendor.class);
        try {
            // The PIN is Base64-decoded, while the slot is plain text parsed with
            // Integer.parseInt; a NumberFormatException is not among the caught types.
            List<_Alias> names = SmartCardUtil.getValidAliases(OsUtil.decodeB64(pinB64), vendor, Integer.parseInt(slotID));
            // Runs after the aliases are read and before the result is printed; the failure path
            // does not call it.
            SmartCardUtil.finalizeProvider(vendor);
            System.out.println(RESULT_TAG_CERT_LIST + OsUtil.encodeB64(GsonProvider.getInstance().toJson(names)));
            System.exit(0);

        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
            System.out.println(RESULT_TAG_CERT_LIST + OsUtil.encodeB64(e.getMessage()));
            System.exit(1);
        }
    }

    private static void signXml(String vendorJsonB64, String slotID, String pinB64,String aliasB64,String xmlB64) {
        CardVendor vendor = GsonProvider.getInstance().fromJson(OsUtil.decodeB64(vendorJsonB64), CardVendor.class);
        try {
            // Every argument except the slot is Base64-decoded before signing.
            String signedXml = SmartCardUtil.signXML(OsUtil.decodeB64(pinB64), vendor, Integer.parseInt(slotID),OsUtil.decodeB64(aliasB64), OsUtil.decodeB64(xmlB64));
            // Unlike the error path, the signed XML is printed without Base64 encoding.
            System.out.println(RESULT_TAG_SIGN_XML + signedXml);
            System.exit(0);

        } catch (ParserConfigurationException | IOException | SAXException | CertificateException |
                 KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | TransformerException |
                 InvalidAlgorithmParameterException | MarshalException | XMLSignatureException e) {
            System.out.println(RESULT_TAG_SIGN_XML + OsUtil.encodeB64(e.getMessage()));
            System.exit(1);
        }
    }

    private static void runOsFixes() {
        if (OsUtil.getOsType().equals(OsType.MAC)) {
            // Set before any AWT use so the tray app runs without a Dock icon or menu bar.
            System.setProperty("apple.awt.UIElement", "true");
        }
    }

    private static void runWebSocketServer() {

        Integer port = NetworkingUtil.getAvailablePort();
        // The port goes to the tray before the null check, so the tray also learns when no port
        // was found.
        TrayController.getInstance().setPort(port);
        if (port == null) {

            // No free port found, so the server is not started
            return;
        }

        WebSocketServer server = new SmartBoxServer(port);
        // Closing from the tray stops the server, which makes run() return; if stop is
        // interrupted, the process exits instead.
        TrayController.getInstance().events.subscribe(Event.CLOSE, e -> {
            try {
                server.stop();
            } catch (InterruptedException ex) {
                System.exit(0);
            }
        });
        // run() blocks the calling thread until the server stops, keeping the process alive for
        // the server's lifetime.
        server.run();
    }
}
