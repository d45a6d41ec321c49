/*
 * Signs an XML document for a websocket client with a smart-card certificate. handle parses the
 * JSON request and checks its fields and the session UUID attached to the connection. It then
 * reads the provider and terminal ids that DataManager must already hold for that session;
 * GetTerminalsHandler stores the provider id. Next it records the requested certificate alias,
 * hands the signing to a separate process through signXmlInProcess, and sends the result as a
 * success payload. Validation failures send their own status and stop, while failures during
 * signing are logged and answered with a plain GetSignedXmlErrorResponse.
 */
package com.welriria.smartbox.data.runtime.handler;

import com.google.gson.JsonObject;
import com.welriria.os.model.ProcessResponse;
import com.welriria.pkcs11.sc.CardVendor;
import com.welriria.smartbox.data.GsonProvider;
import com.welriria.smartbox.data.Status;
import com.welriria.smartbox.data.request.GetSignedXmlRequest;
import com.welriria.smartbox.data.response.error.GetSignedXmlErrorResponse;
import com.welriria.smartbox.data.response.success.GetSignedXmlSuccessResponse;
import com.welriria.smartbox.data.runtime.Data;
import com.welriria.smartbox.data.runtime.DataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.welriria.os.OsUtil.decodeB64;
import static com.welriria.os.OsUtil.encodeB64;
import static com.welriria.os.OsUtil.getResultFromResponse;
import static com.welriria.os.OsUtil.runInProcessWithResult;
import static com.welriria.smartbox.SmartBox.ARGUMENTS.ACTION;
import static com.welriria.smartbox.SmartBox.ARGUMENTS.ALIAS;
import static com.welriria.smartbox.SmartBox.ARGUMENTS.PIN;
import static com.welriria.smartbox.SmartBox.ARGUMENTS.SLOT_ID;
import static com.welriria.smartbox.SmartBox.ARGUMENTS.VENDOR;
import static com.welriria.smartbox.SmartBox.ARGUMENTS.XML;
import static com.welriria.smartbox.SmartBox.PROCESS_ACTIONS.SIGN_XML;
import static com.welriria.smartbox.SmartBox.RESULT_TAG_SIGN_XML;

public class GetSignedXmlHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(GetSignedXmlHandler.class);

    public GetSignedXmlHandler(final WebSocket connection, final JsonObject request) {
        super(connection, request);
    }

    @Override
    public void handle() {
        // A null result here is reported by isValidRequest as a malformed request.
        final GetSignedXmlRequest request = GsonProvider.getInstance().fromJson(this.request, GetSignedXmlRequest.class);
        if (!isValidRequest(request)) return;
        // The session id is whatever UUID was attached to the connection; null means none was set,
        // and the request is refused.
        final UUID sbSession = connection.getAttachment();
        if (!isValidSbSession(sbSession)) return;
        int providerId, terminalId;
        // Both ids must already be stored for the session; a missing one gets the error response.
        final Data data = DataManager.getInstance().get(sbSession).orElse(null);
        if (data != null && data.providerId().get() != null && data.terminalId().get() != null) {
            providerId = data.providerId().get();
            terminalId = data.terminalId().get();
        } else {
            sendErrorResponse(new GetSignedXmlErrorResponse());
            return;
        }

        final String alias = request.getInput().certificate().getAlias();
        final String pin = request.getInput().pin();
        final String xml = request.getInput().xml();

        // The alias is stored before signing starts, so it stays recorded for the session even
        // when signing fails.
        DataManager.getInstance().updateCertificateId(sbSession, alias);

        try {
            // The stored provider id selects the CardVendor, and the terminal id is passed on as
            // the slot id.
            String signedXml = signXmlInProcess(pin, CardVendor.fromCode(providerId), terminalId, alias, xml);
            sendResponse(buildSuccessResponse(signedXml));
        } catch (IOException e) {
            log.error("IOException: ", e);
            sendErrorResponse(new GetSignedXmlErrorResponse());
        } catch (InterruptedException e) {
            log.error("InterruptedException: ", e);
            sendErrorResponse(new GetSignedXmlErrorResponse());
        } catch (RuntimeException e) {
            log.error("RuntimeException: ", e);
            sendErrorResponse(new GetSignedXmlErrorResponse());
        }
    }

    /**
     * Builds the arguments as name and value pairs, each name taken from its enum constant's
     * name(). The vendor goes in as its Gson JSON encoded in Base64, the PIN and alias as Base64,
     * the slot id as decimal text and the XML as given, so for slot 2 the list starts ACTION,
     * SIGN_XML, VENDOR, the encoded vendor, SLOT_ID, 2. A ProcessResponse status of zero returns
     * the text under RESULT_TAG_SIGN_XML; any other status turns that text into an exception.
     */
    private String signXmlInProcess(String pin, CardVendor vendor, int slotID, String alias, String xml)
            throws IOException, InterruptedException {
        List<String> args = new ArrayList<>();
        args.add(ACTION.name());
        args.add(SIGN_XML.name());
        args.add(VENDOR.name());
        args.add(encodeB64(GsonProvider.getInstance().toJson(vendor)));
        args.add(SLOT_ID.name());
        args.add(String.valueOf(slotID));
        args.add(PIN.name());
        args.add(encodeB64(pin));
        args.add(ALIAS.name());
        args.add(encodeB64(alias));
        args.add(XML.name());
        args.add(xml);

        ProcessResponse response = runInProcessWithResult(args, vendor);

        if (response.status() == 0) {

            // On success the tagged text is returned without Base64 decoding and becomes the
            // payload unchanged.
            return getResultFromResponse(response.result(), RESULT_TAG_SIGN_XML);
        } else {
            System.out.println(decodeB64(getResultFromResponse(response.result(), RESULT_TAG_SIGN_XML)));
            // The failure text is Base64-decoded into the exception message, which handle logs;
            // the client sees only the generic error.
            throw new RuntimeException(decodeB64(getResultFromResponse(response.result(), RESULT_TAG_SIGN_XML)));
        }
    }

    /**
     * Checks run in this order, and the first failure sends its status; only null counts as
     * missing, so empty strings pass.
     */
    private boolean isValidRequest(final GetSignedXmlRequest request) {
        if (request == null) {
            sendErrorResponse(new GetSignedXmlErrorResponse(Status.GENERIC_MALFORMED_REQUEST_ERROR));
            return false;
        }
        if (request.getInput() == null) {
            sendErrorResponse(new GetSignedXmlErrorResponse(Status.GENERIC_MISSING_FIELDS_ERROR));
            return false;
        }
        if (request.getInput().pin() == null) {
            sendErrorResponse(new GetSignedXmlErrorResponse(Status.GENERIC_MISSING_FIELDS_ERROR));
            return false;
        }
        if (request.getInput().xml() == null) {
            sendErrorResponse(new GetSignedXmlErrorResponse(Status.GENERIC_MISSING_FIELDS_ERROR));
            return false;
        }
        if (request.getInput().certificate() == null) {
            sendErrorResponse(new GetSignedXmlErrorResponse(Status.GENERIC_UNAVAILABLE_CERTIFICATE_ID));
            return false;
        }

        return true;
    }

    private boolean isValidSbSession(final UUID sbSession) {
        if (sbSession == null) {
            sendErrorResponse(new GetSignedXmlErrorResponse(Status.GENERIC_MISSING_SB_SESSION));
            return false;
        }
        return true;
    }

    private GetSignedXmlSuccessResponse buildSuccessResponse(final String signedXml) {
        return new GetSignedXmlSuccessResponse(new GetSignedXmlSuccessResponse.Payload(signedXml));
    }
}
