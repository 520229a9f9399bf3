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
 * Stand-in for the relay and for the internet, for runs and tests on this machine: one
 * MockWebServer on 127.0.0.1. A WebSocket upgrade is a relay client; any other request is the
 * internet probe and gets 204. As the relay: hello gets hello-result with a fresh decimal
 * connection id, sub gets sub-result, and a binary frame (8-byte big-endian channel, then payload)
 * goes to every other subscriber of that channel as sender id, channel, payload. Anything else
 * gets an err frame.
 */
final class RelayStandIn extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Starts the server and points relay.url and internet.check.url at it.
     */
    static RelayStandIn start() throws IOException {
        RelayStandIn standIn = new RelayStandIn();
        standIn.server.setDispatcher(standIn);
        standIn.server.start(InetAddress.getByName("127.0.0.1"), 0);
        String address = "127.0.0.1:" + standIn.server.getPort();
        System.setProperty("relay.url", "ws://" + address + "/uws10/");
        System.setProperty("internet.check.url", "http://" + address + "/generate_204");
        return standIn;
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
            JSONObject reply = new JSONObject();
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                reply.put("ref", message.opt("ref"));
                if ("hello".equals(type)) {
                    reply.put("type", "hello-result").put("id", Long.toUnsignedString(id));
                } else if ("sub".equals(type)) {
                    String ch = message.getString("ch");
                    channel = Long.parseUnsignedLong(ch);
                    reply.put("type", "sub-result").put("ch", ch);
                } else {
                    reply = error("bad_type", "unknown type " + type);
                }
            } catch (JSONException e) {
                reply = error("bad_json", e.getMessage());
            } catch (NumberFormatException e) {
                reply = error("bad_channel", "channel is not a u64");
            }
            webSocket.send(reply.toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (bytes.size() < 8) {
                webSocket.send(error("bad_frame", "frame shorter than 8 bytes").toString());
                return;
            }
            long target = bytes.asByteBuffer().getLong();
            ByteString frame = new Buffer().writeLong(id).writeLong(target).write(bytes.substring(8)).readByteString();
            sessions.forEach((socket, session) -> {
                if (session != this && session.channel != null && session.channel == target) {
                    socket.send(frame);
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sessions.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            sessions.remove(webSocket);
        }
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("type", "err").put("code", code).put("msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
