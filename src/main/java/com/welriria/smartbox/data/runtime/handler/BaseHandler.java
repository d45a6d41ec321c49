/*
 * Base class for the per-operation WebSocket handlers. Each subclass receives the connection and
 * the parsed JSON request and implements handle. It replies by serializing a response object with
 * the shared Gson instance.
 */
package com.welriria.smartbox.data.runtime.handler;

import com.google.gson.JsonObject;
import com.welriria.smartbox.data.GsonProvider;

import org.java_websocket.WebSocket;

public abstract class BaseHandler {


    protected final WebSocket connection;
    protected final JsonObject request;


    public BaseHandler(WebSocket connection, JsonObject request) {
        this.connection = connection;
        this.request = request;
    }

    /**
     * Also prints the JSON to standard output before sending it. Error replies are sent without
     * being printed.
     */
    protected <T> void sendResponse(T successResponse) {
        String json = GsonProvider.getInstance().toJson(successResponse);
        System.out.println(json);
        connection.send(json);
    }

    protected <T> void sendErrorResponse(T errorResponse) {
        connection.send(GsonProvider.getInstance().toJson(errorResponse));
    }

    public abstract void handle();
}
