/*
 * Binds a MockWebServer to an ephemeral loopback port, and the system properties naming that port
 * exist only after start() runs. Sessions join the shared map when opened and leave it on closing
 * or failure. A binary frame's first eight bytes are read as the target channel. The frame is then
 * rebuilt as sender id, channel and rest, and sent to every other session whose last sub named
 * that channel.
 */
package org.misavex.networkgpstest;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the relay and the internet probe (204) on 127.0.0.1: hello gets hello-result with a
 * fresh id, sub gets sub-result, a frame (channel, payload) goes to the channel's other subscribers
 * as sender id, channel, payload; else an err.
 */
final class RelayStandIn extends Dispatcher {
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();

    // Starts the server and points relay.url and internet.check.url at it.
    static void start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new RelayStandIn());
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("relay.url", "ws://127.0.0.1:" + server.getPort() + "/uws10/");
        System.setProperty("internet.check.url", "http://127.0.0.1:" + server.getPort() + "/generate_204");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Session());
        }
        return new MockResponse().setResponseCode(204);
    }

    private final class Session extends WebSocketListener {
        private final long id = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        private volatile Long channel;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sessions.put(webSocket, this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Map<String, Object> reply;
            try {
                JSONObject message = new JSONObject(text);
                String type = message.getString("type");
                if (type.equals("hello")) {
                    reply = Map.of("type", "hello-result", "ref", message.get("ref"), "id", Long.toUnsignedString(id));
                } else if (type.equals("sub")) {
                    channel = Long.parseUnsignedLong(message.getString("ch"));
                    reply = Map.of("type", "sub-result", "ref", message.get("ref"), "ch", message.get("ch"));
                } else {
                    reply = error("bad_type", "unknown type " + type);
                }
            } catch (JSONException | NumberFormatException e) {
                reply = error("bad_request", e.getMessage());
            }
            webSocket.send(new JSONObject(reply).toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            long target = bytes.asByteBuffer().getLong();
            ByteString frame = new Buffer().writeLong(id).writeLong(target).write(bytes.substring(8)).readByteString();
            sessions.forEach((socket, session) -> {
                if (session != this && Long.valueOf(target).equals(session.channel)) {
                    socket.send(frame);
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sessions.remove(webSocket);
            webSocket.close(code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            sessions.remove(webSocket);
        }
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("type", "err", "code", code, "msg", String.valueOf(message));
    }
}
