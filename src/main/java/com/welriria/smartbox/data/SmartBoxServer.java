/*
 * Serves JSON requests over WebSocket on the loopback address only. Each new connection first
 * receives an ON_OPEN_EVENT message. Each incoming text is parsed and its operation read, and a
 * new handler for that operation is built with the connection and the request and then run. A
 * request that cannot be parsed, or that lacks a handled operation, is answered with a
 * malformed-request status under whatever operation was read.
 */
package com.welriria.smartbox.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.welriria.smartbox.data.response.ErrorResponse;
import com.welriria.smartbox.data.response.success.OnOpenEventSuccessResponse;
import com.welriria.smartbox.data.runtime.handler.BaseHandler;
import com.welriria.smartbox.data.runtime.handler.GetCertificatesHandler;
import com.welriria.smartbox.data.runtime.handler.GetInfoHandler;
import com.welriria.smartbox.data.runtime.handler.GetProvidersHandler;
import com.welriria.smartbox.data.runtime.handler.GetSignedXmlHandler;
import com.welriria.smartbox.data.runtime.handler.GetTerminalsHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local WebSocket server: greets each connection and hands each request to the handler of its
 * operation.
 */
public class SmartBoxServer extends WebSocketServer {
    private static final Logger log = LoggerFactory.getLogger(SmartBoxServer.class);

    public SmartBoxServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    @Override
    public void onStart() {
        System.out.println("SmartBox listening on " + getAddress());
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        connection.send(GsonProvider.getInstance().toJson(new OnOpenEventSuccessResponse()));
    }

    /**
     * Nothing is kept per connection in this class, so closing needs no cleanup.
     */
    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        // Declared before the try so that the error reply can carry the operation once it has been
        // read.
        Operation operation = null;
        try {
            JsonObject request = JsonParser.parseString(message).getAsJsonObject();
            // A request without an operation field yields null here.
            operation = GsonProvider.getInstance().fromJson(request.get("operation"), Operation.class);
            BaseHandler handler = operation == null ? null : switch (operation) {
                case GET_INFO -> new GetInfoHandler(connection, request);
                case GET_PROVIDERS -> new GetProvidersHandler(connection, request);
                case GET_TERMINALS -> new GetTerminalsHandler(connection, request);
                case GET_CERTIFICATES -> new GetCertificatesHandler(connection, request);
                case GET_SIGNED_XML -> new GetSignedXmlHandler(connection, request);
                // ON_OPEN_EVENT has no handler, so as a request it gets the malformed reply, which
                // then echoes ON_OPEN_EVENT.
                case ON_OPEN_EVENT -> null;
            };
            if (handler == null) {
                throw new JsonParseException("No request operation in " + message);
            }
            handler.handle();
        } catch (JsonParseException | IllegalStateException e) {
            // Parse failures and non-object JSON (an IllegalStateException from getAsJsonObject)
            // arrive here, as do these same exceptions when thrown inside handle().
            log.error("Malformed request: ", e);
            connection.send(GsonProvider.getInstance().toJson(new ErrorResponse(operation, Status.GENERIC_MALFORMED_REQUEST_ERROR)));
        }
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        log.error("WebSocket error: ", e);
    }
}
