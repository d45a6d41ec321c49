/*
 * Answers GET_INFO by binding the session UUID named in the request to this connection and
 * returning that session's stored selections. A new or expired session gets a fresh Data entry.
 * The reply then carries null terminal, provider and certificate until other handlers fill them
 * in.
 */
package com.welriria.smartbox.data.runtime.handler;

import com.google.gson.JsonObject;
import com.welriria.smartbox.data.GsonProvider;
import com.welriria.smartbox.data.Status;
import com.welriria.smartbox.data.request.GetInfoRequest;
import com.welriria.smartbox.data.response.error.GetInfoErrorResponse;
import com.welriria.smartbox.data.response.success.GetInfoSuccessResponse;
import com.welriria.smartbox.data.runtime.Data;
import com.welriria.smartbox.data.runtime.DataManager;

import java.util.UUID;

import org.java_websocket.WebSocket;

public class GetInfoHandler extends BaseHandler {

    public GetInfoHandler(WebSocket connection, JsonObject request) {
        super(connection, request);
    }

    @Override
    public void handle() {
        GetInfoRequest request = GsonProvider.getInstance().fromJson(this.request, GetInfoRequest.class);

        if (!isValidRequest(request)) {
            return;
        }

        // isValidRequest has already ensured that both input and sbSession are non-null.
        UUID sbSession = request.getInput().sbSession();

        handleSession(sbSession);

        DataManager.getInstance().get(sbSession)
                .map(this::buildSuccessResponse)
                .ifPresentOrElse(
                        this::sendResponse,
                        () -> sendErrorResponse(new GetInfoErrorResponse())
                );
    }


    private boolean isValidRequest(GetInfoRequest request) {
        if (request == null) {
            sendErrorResponse(new GetInfoErrorResponse(Status.GENERIC_MALFORMED_REQUEST_ERROR));
            return false;
        }

        if (request.getInput() == null) {
            sendErrorResponse(new GetInfoErrorResponse(Status.GENERIC_MISSING_FIELDS_ERROR));
            return false;
        }

        if (request.getInput().sbSession() == null) {
            sendErrorResponse(new GetInfoErrorResponse(Status.GENERIC_MISSING_FIELDS_ERROR));
            return false;
        }

        return true;
    }

    /**
     * Runs only when the UUID differs from the connection's current attachment. Repeating GET_INFO
     * with the same UUID neither rebinds the connection nor creates an entry. If that entry has
     * expired in the meantime, the reply is an error.
     */
    private void handleSession(UUID sbSession) {
        if (!sbSession.equals(connection.getAttachment())) {
            connection.setAttachment(sbSession);
            // A fresh entry is created only when the session is unknown or stale. A live entry
            // keeps its selections, so a new connection presenting the same UUID resumes them.
            if (DataManager.getInstance().get(sbSession).isEmpty()) {
                DataManager.getInstance().put(sbSession);
            }
        }
    }

    /**
     * Reads each AtomicReference once. Selections never made appear as null in the reply.
     */
    private GetInfoSuccessResponse buildSuccessResponse(Data data) {
        return new GetInfoSuccessResponse(
                new GetInfoSuccessResponse.Payload(
                        data.terminalId().get(),
                        data.providerId().get(),
                        data.certificateId().get())
        );
    }
}
