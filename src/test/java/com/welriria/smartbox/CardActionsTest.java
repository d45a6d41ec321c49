/*
 * Runs each card action in a child JVM started through OsUtil, and checks its exit status and the
 * result that follows the action's tag in standard output. Arguments go in as NAME value pairs
 * with Base64-encoded values. List results come back as Base64-encoded JSON, while the signed XML
 * comes back as plain text. Slot ids are looked up first, and each signature is verified against
 * the certificate embedded in the signed document.
 */
package com.welriria.smartbox;

import com.google.gson.reflect.TypeToken;
import com.welriria.os.OsUtil;
import com.welriria.os.model.ProcessResponse;
import com.welriria.pkcs11.sc.CardVendor;
import com.welriria.pkcs11.sc._SlotInfo;
import com.welriria.smartbox.data.GsonProvider;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The card actions as the server runs them, in a child JVM, against the token of stubs/card.sh.
 */
public class CardActionsTest {
    /**
     * The vendor value is the Base64 of a JSON string, quotes included.
     */
    static final String ESMART = OsUtil.encodeB64("\"ESMART\"");
    static final String PIN = OsUtil.encodeB64("1234");
    /**
     * Holds non-ASCII text, so the checks also cover UTF-8 handling through the child process and
     * the signature.
     */
    public static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><item>Књига</item></order>";

    static ProcessResponse run(String... args) throws Exception {
        return OsUtil.runInProcessWithResult(List.of(args), CardVendor.ESMART);
    }

    static String decodedResult(ProcessResponse response, String tag) throws Exception {
        return OsUtil.decodeB64(OsUtil.getResultFromResponse(response.result(), tag));
    }

    static List<_SlotInfo> slots() throws Exception {
        ProcessResponse response = run("ACTION", "GET_SLOTS", "VENDOR", ESMART);
        assertEquals(0, response.status());
        // The type token keeps the element type, so the JSON decodes into _SlotInfo objects rather
        // than maps.
        return GsonProvider.getInstance().fromJson(decodedResult(response, SmartBox.RESULT_TAG_SLOT_LIST),
                new TypeToken<List<_SlotInfo>>() {
                }.getType());
    }

    /**
     * SoftHSM lists its initialized tokens first, then one free slot.
     */
    static String tokenSlot() throws Exception {
        return String.valueOf(slots().get(0).slotId());
    }

    /**
     * Checks the signature of a signed document with the public key of the certificate that it
     * carries, and that this is the card's valid certificate.
     */
    public static void assertSignatureVerifies(String signedXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(signedXml)));
        // The certificate text is Base64 that may contain line breaks, hence the MIME decoder,
        // which skips them.
        String certificateText = document.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificateText)));
        // The subject check ties the embedded certificate to the card's valid one rather than to
        // any certificate.
        assertTrue(certificate.getSubjectX500Principal().getName().contains("SmartBox valid test certificate"));
        // Validation runs on the first Signature element with the embedded certificate's public
        // key; validate checks both the reference digest and the signature value.
        DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(),
                document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        assertTrue(signedXml.contains("Књига"));
    }

    @Test
    void getVendorsListsTheInstalledMiddleware() throws Exception {
        ProcessResponse response = run("ACTION", "GET_VENDORS");
        assertEquals(0, response.status());
        // Compares exact JSON, so both the set of vendors and the order POSTA then ESMART are
        // checked.
        assertEquals("[\"POSTA\",\"ESMART\"]", decodedResult(response, SmartBox.RESULT_TAG_VENDOR_LIST));
    }

    @Test
    void getSlotsListsTheTokenSlot() throws Exception {
        _SlotInfo slot = slots().get(0);
        assertTrue(slot.slotId() > 1);
        assertTrue(slot.slotDescription().startsWith("SoftHSM slot"));
    }

    @Test
    void getCertificatesListsOnlyTheValidCertificate() throws Exception {
        // Only the alias valid passes the filtering that getValidAliases applies to the token's
        // entries.
        ProcessResponse response = run("ACTION", "GET_CERTIFICATES", "VENDOR", ESMART, "SLOT_ID", tokenSlot(), "PIN", PIN);
        assertEquals(0, response.status());
        assertEquals("[{\"alias\":\"valid\"}]", decodedResult(response, SmartBox.RESULT_TAG_CERT_LIST));
    }

    @Test
    void getCertificatesWithAWrongPinFailsWithThePkcs11Error() throws Exception {
        ProcessResponse response = run("ACTION", "GET_CERTIFICATES", "VENDOR", ESMART, "SLOT_ID", tokenSlot(),
                "PIN", OsUtil.encodeB64("0000"));
        // A failed login makes the child exit with 1, yet it still prints a result after the
        // certificate-list tag, holding the error text with the PKCS#11 error name.
        assertEquals(1, response.status());
        assertTrue(decodedResult(response, SmartBox.RESULT_TAG_CERT_LIST).contains("CKR_PIN_INCORRECT"));
    }

    @Test
    void signXmlSignsTheDocumentWithTheCardKey() throws Exception {
        ProcessResponse response = run("ACTION", "SIGN_XML", "VENDOR", ESMART, "SLOT_ID", tokenSlot(), "PIN", PIN,
                "ALIAS", OsUtil.encodeB64("valid"), "XML", OsUtil.encodeB64(XML));
        assertEquals(0, response.status());
        // The signed document is not Base64-decoded; getResultFromResponse reads it up to the end
        // of the output.
        assertSignatureVerifies(OsUtil.getResultFromResponse(response.result(), SmartBox.RESULT_TAG_SIGN_XML));
    }
}
