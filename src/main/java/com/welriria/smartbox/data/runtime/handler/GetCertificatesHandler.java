/*
 * Answers a GET_CERTIFICATES request by listing the certificates in a smart card slot. It first
 * checks the request and the session UUID attached to the connection. It then records the
 * requested terminal in the session's Data and reads the provider chosen earlier. Next it runs a
 * child process with the vendor, slot and PIN, parses the Base64 JSON alias list from its output,
 * and replies. Failures become error replies, with separate statuses for a wrong PIN and a locked
 * PIN.
 */
package com.welriria.smartbox.data.runtime.handler;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welriria.os.OsUtil;
import com.welriria.os.model.ProcessResponse;
import com.welriria.pkcs11.CKRValue;
import com.welriria.pkcs11.SmartCardUtil;
import com.welriria.pkcs11.sc.CardVendor;
import com.welriria.pkcs11.sc._Alias;
import com.welriria.smartbox.SmartBox;
import com.welriria.smartbox.data.GsonProvider;
import com.welriria.smartbox.data.Status;
import com.welriria.smartbox.data.request.GetCertificatesRequest;
import com.welriria.smartbox.data.response.error.GetCertificatesErrorResponse;
import com.welriria.smartbox.data.response.success.GetCertificatesSuccessResponse;
import com.welriria.smartbox.data.runtime.Data;
import com.welriria.smartbox.data.runtime.DataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCertificatesHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(GetCertificatesHandler.class);


    public GetCertificatesHandler(WebSocket connection, JsonObject request) {
        super(connection, request);
    }

    @Override
    public void handle() {
        GetCertificatesRequest request = GsonProvider.getInstance().fromJson(this.request, GetCertificatesRequest.class);

        if (!isValidRequest(request)) {
            return;
        }

        // GetInfoHandler sets this attachment when a GET_INFO request names a session. Without an
        // attachment the reply is a missing-session error.
        UUID sbSession = connection.getAttachment();
        if (!isValidSbSession(sbSession)) {
            return;
        }

        int terminalId = request.getInput().terminalId();
        String pin = request.getInput().pin();
        // The terminal is stored before the provider check, so it is kept even if the request
        // fails afterwards. The boolean result is ignored; a missing or stale entry makes the
        // lookup below fail instead.
        DataManager.getInstance().updateTerminalId(sbSession, terminalId);

        int providerId;

        // get returns empty for an entry older than a day, so an expired session also ends in the
        // error branch.
        Data data = DataManager.getInstance().get(sbSession).orElse(null);
        if (data != null && data.providerId().get() != null) {
            providerId = data.providerId().get();

        } else {
            sendErrorResponse(new GetCertificatesErrorResponse());
            return;
        }

        try {
            // CardVendor.fromCode maps the stored provider number to a vendor, and the terminal id
            // goes to the child process as its slot ID.
            List<_Alias> names = getCertificatesFromProcess(CardVendor.fromCode(providerId), terminalId, pin);
            sendResponse(buildSuccessResponse(names));
        } catch (IOException e) {
            log.error("IOException: ", e);
            sendErrorResponse(new GetCertificatesErrorResponse());
        } catch (InterruptedException e) {
            log.error("InterruptedException: ", e);
            sendErrorResponse(new GetCertificatesErrorResponse());
        } catch (RuntimeException e) {
            log.error("RuntimeException: ", e);

            if (SmartCardUtil.containsMessage(e, CKRValue.CKR_PIN_INCORRECT.getValue())) {
                sendErrorResponse(new GetCertificatesErrorResponse(Status.GET_CERTIFICATES_ERROR_1440_PIN_INCORRECT_ERROR));
            } else if (SmartCardUtil.containsMessage(e, CKRValue.CKR_PIN_LOCKED.getValue())) {
                sendErrorResponse(new GetCertificatesErrorResponse(Status.GET_CERTIFICATES_ERROR_1441_CKR_PIN_LOCKED_ERROR));
            } else {
                sendErrorResponse(new GetCertificatesErrorResponse());
            }
        }
    }

    /**
     * The arguments are name/value pairs. The vendor JSON and the PIN are Base64-encoded, which
     * keeps each one a single argument free of spaces and quotes.
     */
    private List<_Alias> getCertificatesFromProcess(CardVendor vendor, int slotID, String pin) throws IOException, InterruptedException {

        List<String> args = new ArrayList<>();
        args.add(SmartBox.ARGUMENTS.ACTION.name());
        args.add(SmartBox.PROCESS_ACTIONS.GET_CERTIFICATES.name());
        args.add(SmartBox.ARGUMENTS.VENDOR.name());
        args.add(OsUtil.encodeB64(GsonProvider.getInstance().toJson(vendor)));
        args.add(SmartBox.ARGUMENTS.SLOT_ID.name());
        args.add(String.valueOf(slotID));
        args.add(SmartBox.ARGUMENTS.PIN.name());
        args.add(OsUtil.encodeB64(pin));

        ProcessResponse response = OsUtil.runInProcessWithResult(args, vendor);

        // In both branches the payload is read from the output section tagged RESULT_TAG_CERT_LIST
        // and Base64-decoded. Status 0 means that payload is the alias list.
        if (response.status() == 0) {
            return GsonProvider.getInstance()
                    .fromJson(OsUtil.decodeB64(
                            OsUtil.getResultFromResponse(response.result(), SmartBox.RESULT_TAG_CERT_LIST)), new TypeToken<List<_Alias>>() {
                    }.getType());
        } else {
            // On a nonzero status the decoded text becomes the exception message, and handle then
            // scans that message for PIN error codes.
            throw new RuntimeException(OsUtil.decodeB64(OsUtil.getResultFromResponse(response.result(), SmartBox.RESULT_TAG_CERT_LIST)));
        }
    }

    /**
     * Each failed check sends its own error status and returns false, so handle only has to
     * return. Example: a request with no input gets GENERIC_MISSING_FIELDS_ERROR before the pin is
     * ever checked.
     */
    private boolean isValidRequest(GetCertificatesRequest request) {
        if (request == null) {
            sendErrorResponse(new GetCertificatesErrorResponse(Status.GENERIC_MALFORMED_REQUEST_ERROR));
            return false;
        }

        if (request.getInput() == null) {
            sendErrorResponse(new GetCertificatesErrorResponse(Status.GENERIC_MISSING_FIELDS_ERROR));
            return false;
        }

        if (request.getInput().pin() == null) {
            sendErrorResponse(new GetCertificatesErrorResponse(Status.GENERIC_MISSING_FIELDS_ERROR));
            return false;
        }

        // Only negative ids are rejected, so 0 passes as a valid slot.
        if (request.getInput().terminalId() < 0) {
            sendErrorResponse(new GetCertificatesErrorResponse(Status.GENERIC_UNAVAILABLE_TERMINAL_ID));
            return false;
        }

        return true;
    }

    private boolean isValidSbSession(UUID sbSession) {
        if (sbSession == null) {
            sendErrorResponse(new GetCertificatesErrorResponse(Status.GENERIC_MISSING_SB_SESSION));
            return false;

        }
        return true;
    }

    private GetCertificatesSuccessResponse buildSuccessResponse(List<_Alias> aliases) {
        GetCertificatesSuccessResponse.Payload payload = new GetCertificatesSuccessResponse.Payload(aliases);
        return new GetCertificatesSuccessResponse(payload);
    }
}
