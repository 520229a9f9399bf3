/*
 * Keeps one WebSocket connection to a relay and exchanges JSON control messages and binary data
 * frames with it. connect opens the socket, and on open the client sends a hello. The relay's
 * hello-result marks the client connected and triggers a sub for the channel; sendTextPayload
 * accepts data only after that. OkHttp calls the socket listener off the main thread, so every
 * result reaches the Listener through a Handler on the main looper. connected, connectionId and
 * webSocket are shared by the public methods and the socket callbacks, and close or failure events
 * from any socket other than the current one are ignored.
 */
package org.misavex.networkgpstest;

import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

final class JmpRelayClient {
    /**
     * Callbacks that always run on the main thread; onConnectionIdChanged receives null when the
     * connection ends.
     */
    interface Listener {
        void onStateChanged(String message);
        void onConnectionIdChanged(String connectionId);
        void onPayloadReceived(String fromId, String toId, String payloadText);
        void onError(String message);
    }

    // Runs and tests point the relay.url property at a relay on this machine.
    static final String RELAY_URL = System.getProperty("relay.url", "wss://jmpkit.com/uws10/");

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Listener listener;

    /**
     * The current socket; onClosed and onFailure compare against it to drop events from a socket
     * that was replaced or closed.
     */
    private WebSocket webSocket;
    private String channelId = "";
    private String connectionId = "";
    private boolean connected = false;
    /**
     * Counter for request refs. connect does not reset it, so refs keep counting across
     * reconnects.
     */
    private int nextRef = 1;

    JmpRelayClient(Listener listener) {
        this.listener = listener;
    }

    boolean isConnected() {
        return connected;
    }

    String getConnectionId() {
        return connectionId;
    }

    /**
     * Closes any previous socket first, so that socket's later close or failure callbacks no
     * longer match the current one. channelId must be a decimal u64 string, because sendSub sends
     * it and sendTextPayload encodes it.
     */
    void connect(String channelId) {
        disconnect();

        this.channelId = channelId;
        postState("Relay connecting...");

        Request request = new Request.Builder()
                .url(RELAY_URL)
                .build();

        webSocket = httpClient.newWebSocket(request, new SocketListener());
    }

    /**
     * webSocket is cleared right after close, so the resulting onClosed no longer matches the
     * current socket. This method therefore posts the disconnected state itself.
     */
    void disconnect() {
        connected = false;
        connectionId = "";

        if (webSocket != null) {
            webSocket.close(1000, "client disconnect");
            webSocket = null;
        }

        postConnectionId(null);
        postState("Relay disconnected");
    }

    /**
     * Returns false before hello-result arrives or after a disconnect; otherwise returns what
     * WebSocket.send reports, which is false when the socket is closing or its outgoing queue is
     * full.
     */
    boolean sendTextPayload(String payloadText) {
        if (!connected || webSocket == null) {
            return false;
        }

        // Frame: 8-byte big-endian target channel id, then the UTF-8 payload.
        byte[] payloadBytes = payloadText.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[8 + payloadBytes.length];
        // For channel 5 this gives seven zero bytes followed by 0x05.
        byte[] channelBytes = encodeU64(channelId);

        System.arraycopy(channelBytes, 0, frame, 0, channelBytes.length);
        System.arraycopy(payloadBytes, 0, frame, 8, payloadBytes.length);

        return webSocket.send(ByteString.of(frame, 0, frame.length));
    }

    /**
     * Declares the binary layout this client uses: outgoing frames carry one u64 before the
     * payload, incoming frames carry two, and all are big-endian.
     */
    private void sendHello() {
        JSONObject hello = new JSONObject();
        JSONObject bin = new JSONObject();

        try {
            bin.put("post", "u64");
            bin.put("recv", "u64,u64");
            bin.put("endian", "be");

            hello.put("type", "hello");
            // The first hello after construction gets ref "h1", and the sub that follows gets
            // "s2".
            hello.put("ref", nextRef("h"));
            hello.put("v", 1);
            hello.put("bin", bin);
        } catch (JSONException ignored) {
        }

        sendJson(hello);
    }

    private void sendSub() {
        JSONObject sub = new JSONObject();

        try {
            sub.put("type", "sub");
            sub.put("ref", nextRef("s"));
            sub.put("ch", channelId);
        } catch (JSONException ignored) {
        }

        sendJson(sub);
    }

    /**
     * Text frames carry control JSON, and binary frames carry data.
     */
    private void sendJson(JSONObject jsonObject) {
        if (webSocket == null) {
            return;
        }

        webSocket.send(jsonObject.toString());
    }

    /**
     * The post helpers hand each listener call to the main thread, because socket callbacks arrive
     * on OkHttp's threads.
     */
    private void postState(String message) {
        mainHandler.post(() -> listener.onStateChanged(message));
    }

    private void postError(String message) {
        mainHandler.post(() -> listener.onError(message));
    }

    private void postConnectionId(String connectionId) {
        mainHandler.post(() -> listener.onConnectionIdChanged(connectionId));
    }

    private void postPayload(String fromId, String toId, String payloadText) {
        mainHandler.post(() -> listener.onPayloadReceived(fromId, toId, payloadText));
    }

    private String nextRef(String prefix) {
        String value = prefix + nextRef;
        nextRef++;
        return value;
    }

    /**
     * Dispatches on the type field and ignores unknown types. hello-result is the point where the
     * client counts as connected and subscribes to channelId.
     */
    private void handleTextMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String type = json.optString("type", "");

            if ("hello-result".equals(type)) {
                connected = true;
                connectionId = json.optString("id", "");
                postConnectionId(connectionId);
                postState("Relay connected");
                sendSub();
                return;
            }

            if ("sub-result".equals(type)) {
                postState("Relay subscribed to channel " + channelId);
                return;
            }

            if ("pong".equals(type)) {
                postState("Relay connected");
                return;
            }

            if ("err".equals(type)) {
                // Missing fields fall back to generic defaults, so the error text is never empty.
                String code = json.optString("code", "relay_error");
                String msg = json.optString("msg", "unknown relay error");
                postError("Relay error: " + code + " - " + msg);
            }
        } catch (JSONException e) {
            // Text that isn't a JSON object is reported as bad_json instead of throwing on
            // OkHttp's thread.
            postError("Relay error: bad_json");
        }
    }

    private void handleBinaryMessage(ByteString bytes) {
        // Frame: 8-byte sender id, 8-byte target id, then the UTF-8 payload.
        byte[] data = bytes.toByteArray();
        // Shorter frames are dropped without notice; a frame of exactly 16 bytes yields an empty
        // payload.
        if (data.length < 16) {
            return;
        }

        String fromId = decodeU64(data, 0);
        String toId = decodeU64(data, 8);
        String payloadText = new String(data, 16, data.length - 16, StandardCharsets.UTF_8);
        postPayload(fromId, toId, payloadText);
    }

    /**
     * new BigInteger throws NumberFormatException for non-decimal input. toByteArray can add a
     * leading sign byte: 2^64-1 becomes nine bytes, 0x00 then eight 0xFF, and copying only the
     * last eight drops it. A short value such as 5 (one byte) is right-aligned and padded with
     * zeros.
     */
    private static byte[] encodeU64(String decimal) {
        BigInteger value = new BigInteger(decimal);
        if (value.signum() < 0 || value.bitLength() > 64) {
            throw new IllegalArgumentException("u64 out of range");
        }

        byte[] raw = value.toByteArray();
        byte[] out = new byte[8];
        int copyLength = Math.min(raw.length, out.length);
        System.arraycopy(raw, raw.length - copyLength, out, out.length - copyLength, copyLength);
        return out;
    }

    /**
     * Signum 1 reads the eight bytes as unsigned, so eight 0xFF bytes give 18446744073709551615
     * rather than -1.
     */
    private static String decodeU64(byte[] data, int offset) {
        byte[] raw = new byte[8];
        System.arraycopy(data, offset, raw, 0, raw.length);
        return new BigInteger(1, raw).toString();
    }

    private final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sendHello();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleTextMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            handleBinaryMessage(bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the relay's close with the same code so the close handshake completes and
            // onClosed follows.
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // Only the current socket's end clears the flags.
            if (webSocket != JmpRelayClient.this.webSocket) {
                return;
            }
            connected = false;
            connectionId = "";
            postConnectionId(null);
            postState("Relay disconnected");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            if (webSocket != JmpRelayClient.this.webSocket) {
                return;
            }
            connected = false;
            connectionId = "";
            postConnectionId(null);
            // Reports only the exception's class name.
            postError("Relay failed: " + throwable.getClass().getSimpleName());
        }
    }
}
