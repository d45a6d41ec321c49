/*
 * Starts one SmartBoxServer for the class on a free loopback port and drives it with WebSocket
 * clients whose received messages queue up for the test thread. One test runs a page's full flow
 * of session, providers, terminals, certificates and signing, then reconnects to find the stored
 * choices. Another checks the error status of each bad request, and the last reads a plain map
 * through GsonProvider. Each connection first receives the greeting, which the tests consume
 * before asking anything.
 */
package com.welriria.smartbox.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welriria.os.OsUtil;
import com.welriria.pkcs11.sc.CardVendor;
import com.welriria.smartbox.CardActionsTest;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The five requests through SmartBoxServer and a WebSocket client, with the card of stubs/card.sh.
 */
class SmartBoxServerTest {
    /**
     * Shared by every test in the class; started once before them and stopped after them.
     */
    private static SmartBoxServer server;
    private static int port;

    /**
     * Serves on a port outside Constants.PORTS, so the connections that the server closes leave
     * none of the program's own ports waiting after the test.
     */
    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the OS choose a free port; this probe socket is closed right away so that
        // the server can bind the port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new SmartBoxServer(port);
        server.start();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.stop();
    }

    /**
     * A client that hands over the server's messages one by one.
     */
    static class Client extends WebSocketClient {
        /**
         * Filled by onMessage on the client library's thread and drained by the test thread, hence
         * a blocking queue.
         */
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Client() throws InterruptedException {
            super(URI.create("ws://127.0.0.1:" + port));
            // Fails the test if the handshake has not completed within ten seconds.
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        JsonObject next() throws InterruptedException {
            // poll returns null after 60 seconds without a message, which assertNotNull turns into
            // a failure instead of a hang.
            String message = messages.poll(60, TimeUnit.SECONDS);
            assertNotNull(message);
            return JsonParser.parseString(message).getAsJsonObject();
        }

        /**
         * Assumes that each request gets exactly one reply, taken in arrival order.
         */
        JsonObject ask(String request) throws InterruptedException {
            send(request);
            return next();
        }

        /**
         * Sends GET_INFO with a new session, as a page starts, and returns the answer.
         */
        JsonObject openSession() throws InterruptedException {
            // Consumes the ON_OPEN_EVENT greeting first, so that the next message is the GET_INFO
            // reply.
            next();
            return ask("{\"operation\":\"GET_INFO\",\"input\":{\"sbSession\":\"" + UUID.randomUUID() + "\"}}");
        }

        int status(String request) throws InterruptedException {
            return ask(request).get("status").getAsInt();
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    @Test
    void aPageListsProvidersTerminalsCertificatesAndSignsXml() throws Exception {
        Client client = new Client();
        JsonObject open = client.next();
        assertEquals("ON_OPEN_EVENT", open.get("operation").getAsString());
        assertEquals("SmartBox", open.getAsJsonObject("payload").get("appName").getAsString());
        assertEquals("2.0.0", open.getAsJsonObject("payload").get("appVersion").getAsString());
        assertEquals(System.getProperty("os.name"), open.getAsJsonObject("payload").get("osName").getAsString());

        String session = UUID.randomUUID().toString();
        JsonObject info = client.ask("{\"operation\":\"GET_INFO\",\"input\":{\"sbSession\":\"" + session + "\"}}");
        assertEquals(0, info.get("status").getAsInt());
        // A session seen for the first time has no stored choices, so the payload object is empty.
        assertEquals(0, info.getAsJsonObject("payload").size());

        JsonArray providers = client.ask("{\"operation\":\"GET_PROVIDERS\"}").getAsJsonObject("payload").getAsJsonArray("providers");
        assertEquals(2, providers.size());
        // Provider ids count from 1 in the order the vendors are listed, so ESMART is provider 2.
        assertEquals(1, providers.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(CardVendor.getPrettyName(CardVendor.POSTA), providers.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(2, providers.get(1).getAsJsonObject().get("id").getAsInt());
        assertEquals(CardVendor.getPrettyName(CardVendor.ESMART), providers.get(1).getAsJsonObject().get("name").getAsString());

        JsonObject terminal = client.ask("{\"operation\":\"GET_TERMINALS\",\"input\":{\"providerId\":2}}")
                .getAsJsonObject("payload").getAsJsonArray("terminals").get(0).getAsJsonObject();
        assertTrue(terminal.get("name").getAsString().startsWith("SoftHSM slot"));
        info = client.ask("{\"operation\":\"GET_INFO\",\"input\":{\"sbSession\":\"" + session + "\"}}");
        // After GET_TERMINALS the session already remembers provider 2.
        assertEquals(2, info.getAsJsonObject("payload").get("providerId").getAsInt());

        // The terminal id is the one GET_TERMINALS just returned; over WebSocket the PIN travels
        // as plain JSON text.
        JsonObject certificates = client.ask("{\"operation\":\"GET_CERTIFICATES\",\"input\":{\"terminalId\":"
                + terminal.get("id").getAsInt() + ",\"pin\":\"1234\"}}");
        assertEquals("[{\"alias\":\"valid\"}]", certificates.getAsJsonObject("payload").get("certificates").toString());

        // Only the document is Base64-encoded in the request, while the reply's xml field holds
        // the signed text itself.
        JsonObject signed = client.ask("{\"operation\":\"GET_SIGNED_XML\",\"input\":{\"certificate\":{\"alias\":\"valid\"},"
                + "\"pin\":\"1234\",\"xml\":\"" + OsUtil.encodeB64(CardActionsTest.XML) + "\"}}");
        assertEquals(0, signed.get("status").getAsInt());
        CardActionsTest.assertSignatureVerifies(signed.getAsJsonObject("payload").get("xml").getAsString());
        client.closeBlocking();

        // The page comes back on a new connection with its session, and finds its choices.
        client = new Client();
        client.next();
        // The same session UUID on a new connection gets back all three stored choices, compared
        // as exact JSON in the order terminalId, providerId, certificateId.
        info = client.ask("{\"operation\":\"GET_INFO\",\"input\":{\"sbSession\":\"" + session + "\"}}");
        assertEquals("{\"terminalId\":" + terminal.get("id") + ",\"providerId\":2,\"certificateId\":\"valid\"}",
                info.getAsJsonObject("payload").toString());
        client.closeBlocking();
    }

    @Test
    void badRequestsGetTheirErrorStatus() throws Exception {
        Client client = new Client();
        client.next();
        // There has been no GET_INFO on this connection yet, so the server has no session and
        // answers 1003.
        assertEquals(1003, client.status("{\"operation\":\"GET_PROVIDERS\"}"));
        // The input object is present but sbSession is not, which gives 1002 rather than a parse
        // error.
        assertEquals(1002, client.status("{\"operation\":\"GET_INFO\",\"input\":{}}"));
        // Text that is not a JSON object gets 1001.
        assertEquals(1001, client.status("not json"));
        // Leaving out providerId, which is not optional, makes reading the request fail, so the
        // reply is 1001 yet still names GET_TERMINALS.
        JsonObject missingProvider = client.ask("{\"operation\":\"GET_TERMINALS\",\"input\":{}}");
        assertEquals("GET_TERMINALS", missingProvider.get("operation").getAsString());
        assertEquals(1001, missingProvider.get("status").getAsInt());
        client.closeBlocking();

        client = new Client();
        assertEquals(0, client.openSession().get("status").getAsInt());
        // Provider -1 gives 1004 for an unavailable provider id, while provider 0 gives the
        // operation's generic 1300.
        assertEquals(1004, client.status("{\"operation\":\"GET_TERMINALS\",\"input\":{\"providerId\":-1}}"));
        assertEquals(1300, client.status("{\"operation\":\"GET_TERMINALS\",\"input\":{\"providerId\":0}}"));
        // A provider is stored, but no terminal yet.
        assertEquals(1500, client.status("{\"operation\":\"GET_SIGNED_XML\",\"input\":{\"certificate\":{\"alias\":\"valid\"},"
                + "\"pin\":\"1234\",\"xml\":\"" + OsUtil.encodeB64(CardActionsTest.XML) + "\"}}"));
        JsonObject terminals = client.ask("{\"operation\":\"GET_TERMINALS\",\"input\":{\"providerId\":2}}");
        int terminalId = terminals.getAsJsonObject("payload").getAsJsonArray("terminals").get(0).getAsJsonObject().get("id").getAsInt();
        // A wrong PIN while listing certificates gives the specific code 1440.
        assertEquals(1440, client.status("{\"operation\":\"GET_CERTIFICATES\",\"input\":{\"terminalId\":" + terminalId + ",\"pin\":\"0000\"}}"));
        // Without xml the request is still read, since xml is optional, and the handler answers
        // 1002.
        assertEquals(1002, client.status("{\"operation\":\"GET_SIGNED_XML\",\"input\":{\"certificate\":{\"alias\":\"valid\"},\"pin\":\"1234\"}}"));
        // A wrong PIN while signing gives the operation's generic 1500, not 1440.
        assertEquals(1500, client.status("{\"operation\":\"GET_SIGNED_XML\",\"input\":{\"certificate\":{\"alias\":\"valid\"},"
                + "\"pin\":\"0000\",\"xml\":\"" + OsUtil.encodeB64(CardActionsTest.XML) + "\"}}"));
        client.closeBlocking();

        client = new Client();
        client.openSession();
        // No provider is stored yet.
        assertEquals(1400, client.status("{\"operation\":\"GET_CERTIFICATES\",\"input\":{\"terminalId\":0,\"pin\":\"1234\"}}"));
        client.closeBlocking();
    }

    /**
     * Requests are read with GsonProvider, whose required fields are those of the model classes.
     */
    @Test
    void aMapIsReadWithoutItsClassFieldsAsRequiredKeys() {
        // Gson reads the object into a HashMap of strings; the required-field rule does not turn
        // HashMap's own fields into keys the JSON must have.
        assertEquals(Map.of("a", "b"), GsonProvider.getInstance().fromJson("{\"a\":\"b\"}", HashMap.class));
    }
}
