/*
 * Lists token slots by loading the vendor's PKCS#11 module directly, and logs in to the card
 * through a SunPKCS11 keystore to list usable certificate aliases and to sign XML. The vendor's
 * SmartCard instance supplies the module path, the per-slot provider configuration and the
 * provider name. Each login through loadKeyStore registers a configured provider in the JVM-wide
 * list, and finalizeProvider removes a provider by that vendor's name. A failed login is rethrown
 * with the innermost PKCS#11 error text added, which containsMessage can then find anywhere along
 * a cause chain.
 */
package com.welriria.pkcs11;

import com.welriria.pkcs11.sc.CardVendor;
import com.welriria.pkcs11.sc.SmartCard;
import com.welriria.pkcs11.sc._Alias;
import com.welriria.pkcs11.sc._SlotInfo;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xipki.pkcs11.wrapper.PKCS11Exception;
import org.xipki.pkcs11.wrapper.PKCS11Module;
import org.xipki.pkcs11.wrapper.Slot;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The card steps behind the command-line actions: installed middleware, slots, certificates and
 * XML signing through the vendor's PKCS#11 module.
 */
public class SmartCardUtil {

    /**
     * Keeps the order of CardVendor.values() and drops each vendor whose middleware SmartCard
     * reports as absent; an empty list means none is installed.
     */
    public static List<CardVendor> getInstalledMiddleware() {
        return Arrays.stream(CardVendor.values())
                .filter(vendor -> SmartCard.getInstance(vendor).isMiddlewareInstalled())
                .toList();
    }

    /**
     * Lists the slots of the vendor's module that hold a token.
     */
    public static List<_SlotInfo> getSlots(CardVendor vendor) throws IOException, PKCS11Exception {
        // Double quotes are stripped from the library path before the module is loaded from it.
        PKCS11Module module = PKCS11Module.getInstance(SmartCard.getInstance(vendor).getLibPath().replace("\"", ""));
        // The module must be initialized before slots can be listed; the finally block finalizes
        // it on every path, including a failed listing.
        module.initialize();
        try {
            List<_SlotInfo> slots = new ArrayList<>();
            // Passing true asks only for slots with a token present, so empty readers are left
            // out.
            for (Slot slot : module.getSlotList(true)) {
                slots.add(new _SlotInfo(slot.getSlotID(), slot.getSlotInfo().getSlotDescription()));
            }
            return slots;
        } finally {
            module.finalize(null);
        }
    }

    /**
     * Aliases of the entries that hold a private key and a certificate valid now.
     */
    public static List<_Alias> getValidAliases(String pin, CardVendor vendor, int slotId)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        KeyStore keyStore = loadKeyStore(pin, vendor, slotId);
        List<_Alias> aliases = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            // An entry is kept only when it is a private key entry, its certificate is X.509 and
            // checkValidity passes at this moment; expired or not yet valid certificates are
            // dropped, and a card with none yields an empty list.
            if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)
                    && keyStore.getCertificate(alias) instanceof X509Certificate certificate
                    && isValidNow(certificate)) {
                aliases.add(new _Alias(alias));
            }
        }
        return aliases;
    }

    /**
     * Security.removeProvider does nothing when no provider has this name, so a second call, or
     * one before any login, has no effect.
     */
    public static void finalizeProvider(CardVendor vendor) {
        Security.removeProvider(SmartCard.getInstance(vendor).getProviderName());
    }

    /**
     * Signs the document with the alias's key on the card as an enveloped RSA-SHA256 signature whose
     * KeyInfo holds the certificate, and returns the signed document.
     */
    public static String signXML(String pin, CardVendor vendor, int slotId, String alias, String xml)
            throws ParserConfigurationException, IOException, SAXException, CertificateException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, TransformerException,
            InvalidAlgorithmParameterException, MarshalException, XMLSignatureException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // The JDK's XML signature code works on a namespace-aware DOM.
        documentBuilderFactory.setNamespaceAware(true);
        Document document = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        KeyStore keyStore = loadKeyStore(pin, vendor, slotId);
        // getEntry returns null for an unknown alias, which fails the instanceof test and leads to
        // the KeyStoreException; no password is passed because loading the keystore already logged
        // in with the PIN.
        if (!(keyStore.getEntry(alias, null) instanceof KeyStore.PrivateKeyEntry entry)) {
            throw new KeyStoreException("No private key for alias " + alias);
        }

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // The empty URI references the whole document, and the enveloped transform leaves the
        // Signature element itself out of the SHA-256 digest, so adding it does not change what
        // was signed.
        Reference reference = factory.newReference("",
                factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                List.of(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(entry.getCertificate()))));
        // With the root element as parent, the Signature is appended as the root's last child, so
        // it ends up inside the signed document.
        factory.newXMLSignature(signedInfo, keyInfo)
                .sign(new DOMSignContext(entry.getPrivateKey(), document.getDocumentElement()));

        StringWriter signed = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(signed));
        return signed.toString();
    }

    /**
     * Walks the cause chain from the given throwable and reports a substring match in any message;
     * null messages are skipped and a null throwable gives false.
     */
    public static boolean containsMessage(Throwable throwable, String text) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current.getMessage() != null && current.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs in to the card through the JDK's SunPKCS11 provider. The JDK reports a failed login as
     * "load failed" and keeps the PKCS#11 error name (CKR_PIN_INCORRECT, ...) in the innermost
     * cause, so that name is added to the message.
     */
    private static KeyStore loadKeyStore(String pin, CardVendor vendor, int slotId)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        // configure returns a provider set up from the vendor's configuration for this slot;
        // registering it JVM-wide, besides passing it to KeyStore.getInstance, makes it visible to
        // lookups that name no provider.
        Provider provider = Security.getProvider("SunPKCS11").configure(SmartCard.getInstance(vendor).getCardConfigPath(slotId));
        Security.addProvider(provider);
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        try {
            // A null stream makes the provider read the token itself, with the PIN used as the
            // login password.
            keyStore.load(null, pin.toCharArray());
        } catch (IOException e) {
            // For a top message M and an innermost cause message CKR_PIN_INCORRECT the rethrown
            // message is "M: CKR_PIN_INCORRECT"; when e has no cause the loop stops at e and its
            // own message appears twice.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw new IOException(e.getMessage() + ": " + cause.getMessage(), e);
        }
        return keyStore;
    }

    /**
     * CertificateExpiredException and CertificateNotYetValidException both extend
     * CertificateException, so either one makes the check return false.
     */
    private static boolean isValidNow(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }
}
