/*
 * Lists the card terminals for a provider chosen by the client. handle validates the request and
 * the connection's session UUID, then stores the provider id for that session in DataManager,
 * where GetSignedXmlHandler later reads it. It asks a separate process for the vendor's slots,
 * which come back as Base64-encoded JSON. These are parsed into _SlotInfo values and mapped to
 * terminal entries for the success response. Validation failures send their own status, while
 * failures during the query are logged and answered with a plain GetTerminalsErrorResponse.
 */
package com.welriria.smartbox.data.runtime.handler;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welriria.os.model.ProcessResponse;
import com.welriria.pkcs11.sc.CardVendor;
import com.welriria.pkcs11.sc._SlotInfo;
import com.welriria.smartbox.data.GsonProvider;
import com.welriria.smartbox.data.request.GetTerminalsRequest;
import com.welriria.smartbox.data.response.error.GetTerminalsErrorResponse;
import com.welriria.smartbox.data.response.success.GetTerminalsSuccessResponse;
import com.welriria.smartbox.data.runtime.DataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.welriria.os.OsUtil.decodeB64;
import static com.welriria.os.OsUtil.encodeB64;
import static com.welriria.os.OsUtil.getResultFromResponse;
import static com.welriria.os.OsUtil.runInProcessWithResult;
import static com.welriria.smartbox.SmartBox.ARGUMENTS.ACTION;
import static com.welriria.smartbox.SmartBox.ARGUMENTS.VENDOR;
import static com.welriria.smartbox.SmartBox.PROCESS_ACTIONS.GET_SLOTS;
import static com.welriria.smartbox.SmartBox.RESULT_TAG_SLOT_LIST;
import static com.welriria.smartbox.data.Status.GENERIC_MALFORMED_REQUEST_ERROR;
import static com.welriria.smartbox.data.Status.GENERIC_MISSING_FIELDS_ERROR;
import static com.welriria.smartbox.data.Status.GENERIC_MISSING_SB_SESSION;
import static com.welriria.smartbox.data.Status.GENERIC_UNAVAILABLE_PROVIDER_ID;

public class GetTerminalsHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(GetTerminalsHandler.class);

    public GetTerminalsHandler(final WebSocket connection, final JsonObject request) {
        super(connection, request);
    }

    @Override
    public void handle() {
        final GetTerminalsRequest request = GsonProvider.getInstance().fromJson(this.request, GetTerminalsRequest.class);
        if (!isValidRequest(request)) return;
        final UUID sbSession = connection.getAttachment();
        if (!isValidSbSession(sbSession)) return;

        final int providerId = request.getInput().providerId();

        // The provider id is stored before the slot query, so it remains set even when the query
        // fails.
        DataManager.getInstance().updateProviderId(sbSession, providerId);

        try {
            List<_SlotInfo> slots = getSlotsFromProcess(CardVendor.fromCode(providerId));
            sendResponse(buildSuccessResponse(slots));
        } catch (IOException e) {
            log.error("IOException: ", e);
            sendErrorResponse(new GetTerminalsErrorResponse());
        } catch (InterruptedException e) {
            log.error("InterruptedException: ", e);
            sendErrorResponse(new GetTerminalsErrorResponse());
        } catch (RuntimeException e) {
            log.error("RuntimeException: ", e);
            sendErrorResponse(new GetTerminalsErrorResponse());
        }

    }

    /**
     * Sends ACTION, GET_SLOTS, VENDOR and the vendor's Gson JSON in Base64 as four arguments. With
     * status zero, the text under RESULT_TAG_SLOT_LIST is Base64-decoded and parsed as a JSON
     * array of slots. Any other status decodes the same tag and throws it as a RuntimeException,
     * which handle logs.
     */
    private List<_SlotInfo> getSlotsFromProcess(CardVendor vendor) throws IOException, InterruptedException, RuntimeException {
        List<String> args = new ArrayList<>();
        args.add(ACTION.name());
        args.add(GET_SLOTS.name());
        args.add(VENDOR.name());
        args.add(encodeB64(GsonProvider.getInstance().toJson(vendor)));

        ProcessResponse response = runInProcessWithResult(args, vendor);

        if (response.status() == 0) {
            // The anonymous TypeToken subclass keeps the element type List<_SlotInfo>, which
            // erasure would otherwise lose, so Gson binds each array entry as a _SlotInfo.
            return GsonProvider.getInstance().fromJson(
                    decodeB64(getResultFromResponse(response.result(), RESULT_TAG_SLOT_LIST)),
                    new TypeToken<List<_SlotInfo>>() {
                    }.getType()
            );
        } else {
            throw new RuntimeException(decodeB64(getResultFromResponse(response.result(), RESULT_TAG_SLOT_LIST)));
        }
    }

    private boolean isValidRequest(final GetTerminalsRequest request) {
        if (request == null) {
            sendErrorResponse(new GetTerminalsErrorResponse(GENERIC_MALFORMED_REQUEST_ERROR));
            return false;
        }
        if (request.getInput() == null) {
            sendErrorResponse(new GetTerminalsErrorResponse(GENERIC_MISSING_FIELDS_ERROR));
            return false;
        }
        // Only a negative id is refused; zero passes.
        if (request.getInput().providerId() < 0) {
            sendErrorResponse(new GetTerminalsErrorResponse(GENERIC_UNAVAILABLE_PROVIDER_ID));
            return false;
        }

        return true;
    }

    private boolean isValidSbSession(final UUID sbSession) {
        if (sbSession == null) {
            sendErrorResponse(new GetTerminalsErrorResponse(GENERIC_MISSING_SB_SESSION));
            return false;
        }
        return true;
    }

    private GetTerminalsSuccessResponse buildSuccessResponse(final List<_SlotInfo> slots) {
        final List<GetTerminalsSuccessResponse.Terminal> terminals = mapSlotsToTerminals(slots);
        final GetTerminalsSuccessResponse.Payload payload = new GetTerminalsSuccessResponse.Payload(terminals);
        return new GetTerminalsSuccessResponse(payload);
    }

    /**
     * Order is kept, with one terminal per slot, and an empty list yields no terminals; the cast
     * narrows each slot id to int.
     */
    private List<GetTerminalsSuccessResponse.Terminal> mapSlotsToTerminals(final List<_SlotInfo> slotInfoList) {
        return slotInfoList.stream()
                .map(slot -> new GetTerminalsSuccessResponse.Terminal((int) slot.slotId(), slot.slotDescription()))
                .collect(Collectors.toList());
    }
}
