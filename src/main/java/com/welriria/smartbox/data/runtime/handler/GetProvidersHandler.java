/*
 * Answers GET_PROVIDERS by listing the card vendors available on the machine. It checks the
 * request and that the connection carries a session UUID. It then runs a child process with the
 * GET_VENDORS action, decodes the Base64 JSON vendor list from its output, and replies with one
 * entry per vendor. A launch or I/O failure, an interruption, or a nonzero status becomes a
 * generic error reply.
 */
package com.welriria.smartbox.data.runtime.handler;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welriria.os.OsUtil;
import com.welriria.os.model.ProcessResponse;
import com.welriria.pkcs11.sc.CardVendor;
import com.welriria.smartbox.SmartBox;
import com.welriria.smartbox.data.GsonProvider;
import com.welriria.smartbox.data.Status;
import com.welriria.smartbox.data.request.GetProvidersRequest;
import com.welriria.smartbox.data.response.error.GetProvidersErrorResponse;
import com.welriria.smartbox.data.response.success.GetProvidersSuccessResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetProvidersHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(GetProvidersHandler.class);


    public GetProvidersHandler(WebSocket connection, JsonObject request) {
        super(connection, request);
    }

    @Override
    public void handle() {
        GetProvidersRequest request = GsonProvider.getInstance().fromJson(this.request, GetProvidersRequest.class);

        if (!isValidRequest(request)) {
            return;
        }
        // The session must already be attached by a GET_INFO request, even though the vendor
        // lookup itself does not use it.
        UUID sbSession = connection.getAttachment();
        if (!isValidSbSession(sbSession)) {
            return;
        }
        // Only IOException and InterruptedException are caught here, so runtime exceptions such as
        // a Gson JSON syntax error propagate to the caller.
        try {
            List<CardVendor> availableMiddlewares = getVendorsFromProcess();
            sendResponse(buildSuccessResponse(availableMiddlewares));
        } catch (IOException | InterruptedException e) {
            log.error("ProvidersGetError: ", e);
            sendErrorResponse(new GetProvidersErrorResponse());

        }

    }

    private List<CardVendor> getVendorsFromProcess() throws IOException, InterruptedException {
        // Prepare arguments for the process
        List<String> args = new ArrayList<>();
        args.add(SmartBox.ARGUMENTS.ACTION.name());
        args.add(SmartBox.PROCESS_ACTIONS.GET_VENDORS.name());

        // Launch the process
        ProcessResponse response = OsUtil.runInProcessWithResult(args, null);
        // A nonzero status is turned into an IOException, so it takes the same error path in
        // handle as a failure to launch the process.
        if (response.status() != 0) {
            throw new IOException("The vendor list process exited with status " + response.status());
        }

        // The section tagged RESULT_TAG_VENDOR_LIST is Base64-decoded into JSON and parsed as a
        // list of CardVendor constants.
        return GsonProvider.getInstance().fromJson(
                OsUtil.decodeB64(OsUtil.getResultFromResponse(response.result(), SmartBox.RESULT_TAG_VENDOR_LIST)),
                new TypeToken<List<CardVendor>>() {
                }.getType()
        );

    }

    /**
     * Only an unparseable request is rejected; no input fields are required for this operation.
     */
    private boolean isValidRequest(GetProvidersRequest request) {
        if (request == null) {
            sendErrorResponse(new GetProvidersErrorResponse(Status.GENERIC_MALFORMED_REQUEST_ERROR));
            return false;
        }
        return true;
    }

    private boolean isValidSbSession(UUID sbSession) {
        if (sbSession == null) {
            sendErrorResponse(new GetProvidersErrorResponse(Status.GENERIC_MISSING_SB_SESSION));
            return false;
        }
        return true;
    }

    private GetProvidersSuccessResponse buildSuccessResponse(List<CardVendor> availableMiddlewares) {
        List<GetProvidersSuccessResponse.Provider> providers = mapMiddlewaresToProviders(availableMiddlewares);
        GetProvidersSuccessResponse.Payload payload = new GetProvidersSuccessResponse.Payload(providers);
        return new GetProvidersSuccessResponse(payload);
    }

    /**
     * Each vendor's id is its enum ordinal and its name comes from CardVendor.getPrettyName, in
     * the order the process listed them. Example: the vendor declared third in CardVendor gets id
     * 2.
     */
    private List<GetProvidersSuccessResponse.Provider> mapMiddlewaresToProviders(List<CardVendor> availableMiddlewares) {
        return availableMiddlewares.stream()
                .map(middleware -> new GetProvidersSuccessResponse.Provider(
                        middleware.ordinal(),
                        CardVendor.getPrettyName(middleware)))
                .collect(Collectors.toList());
    }
}
