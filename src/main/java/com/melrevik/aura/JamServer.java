/*
 * Runs one NanoWSD server that answers HTTP and WebSocket requests on the same port. Server sends
 * /buddy to the WebSocket upgrade and every other path to serveHttp, which reads the volatile
 * session fields for /info and the tracks map for /stream/<id>. Each WebSocket becomes a Buddy
 * that adds itself to the buddies map on open and removes itself on close, and the send,
 * broadcast, disconnect and count methods all work on that map. setListener must come before
 * start, since the listener is used without a null check; getPort also needs start first.
 */
package com.melrevik.aura;

import android.content.Context;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

/**
 * JamServer
 * ---------
 * The LAN server behind AndroidJamHostPlugin: HTTP and WebSocket on one port (NanoWSD).
 *
 *   /buddy             WebSocket; each connection is a buddy with its own clientId
 *   GET /info          { sessionId, code } as last given to setSessionInfo
 *   GET /stream/<id>   the track's bytes (storeTrack) or content (registerTrackSource)
 */
public class JamServer {

    /**
     * onStarted runs on the thread that called start, while buddy callbacks run on the threads
     * that serve connections, so a listener may be called from several threads.
     */
    public interface Listener {
        void onStarted(String lanIp, int port);
        void onBuddyConnected(String clientId);
        void onBuddyDisconnected(String clientId);
        void onBuddyMessage(String clientId, String message);
        void onError(String error);
    }

    /**
     * Only one of data and contentUri is set: storeTrack fills data, registerTrackSource fills
     * contentUri, and serveHttp tests data first.
     */
    private static final class Track {
        final byte[] data;
        final String contentUri;
        final String mimeType;

        Track(byte[] data, String contentUri, String mimeType) {
            this.data = data;
            this.contentUri = contentUri;
            this.mimeType = mimeType;
        }
    }

    private final Map<String, Buddy> buddies = new ConcurrentHashMap<>();
    private final Map<String, Track> tracks = new ConcurrentHashMap<>();
    /**
     * Never reset, so within one JamServer each connection gets a new id: buddy-1, buddy-2 and so
     * on.
     */
    private final AtomicInteger clientCount = new AtomicInteger();
    private volatile String sessionId = "";
    private volatile String code = "";
    private Listener listener;
    private Context context;
    private Server server;
    /**
     * Set by stop and never cleared, so once stopped this object cannot start again.
     */
    private boolean stopped;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────────

    /** Listens on all interfaces; throws when the port cannot be bound or stop came first. */
    public synchronized void start(Context context, int port) throws IOException {
        // Checked under the same lock as stop, so a stop that lands first makes this start fail
        // instead of binding the port.
        if (stopped) throw new IOException("stopped before it started");
        this.context = context;
        server = new Server(port);
        // No read timeout, so an idle buddy stays connected.
        server.start(0, true);
        // The port is read from the bound socket, so a requested port of 0 reports the port the
        // system chose.
        listener.onStarted(getLanIp(), getPort());
    }

    /** Closes the listening socket and every connection, buddies included, before it returns. */
    public synchronized void stop() {
        stopped = true;
        if (server != null) server.stop();
    }

    public boolean isRunning() {
        // False before start and after stop; Buddy.onException relies on this to drop errors from
        // sockets that stop closed.
        return server != null && server.isAlive();
    }

    public int getPort() {
        return server.getListeningPort();
    }

    /** The first IPv4 address of an interface that is up and not loopback, else the loopback one. */
    public String getLanIp() {
        try {
            // Interfaces are tried in the order the system lists them, and the first IPv4 address
            // wins; IPv6 addresses are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (IOException e) {
            listener.onError("getLanIp failed: " + e.getMessage());
        }
        return "127.0.0.1";
    }

    // ─── Session and tracks ────────────────────────────────────────────────────

    public void setSessionInfo(String sessionId, String code) {
        this.sessionId = sessionId;
        this.code = code;
    }

    public void storeTrack(String trackId, byte[] data, String mimeType) {
        // A later call with the same trackId replaces the entry, whether it held bytes or a
        // content URI.
        tracks.put(trackId, new Track(data, null, mimeType));
    }

    public void registerTrackSource(String trackId, String contentUri, String mimeType) {
        // The URI is not opened here but on each /stream request, and a failure then gives a 500.
        tracks.put(trackId, new Track(null, contentUri, mimeType));
    }

    // ─── Buddies ───────────────────────────────────────────────────────────────

    public int buddyCount() {
        return buddies.size();
    }

    public void sendToClient(String clientId, String payload) {
        Buddy buddy = buddies.get(clientId);
        // An unknown or already closed clientId is ignored without an error.
        if (buddy != null) buddy.sendText(payload);
    }

    public void broadcast(String payload) {
        // Buddies that join or leave during the loop may or may not be reached.
        for (Buddy buddy : buddies.values()) buddy.sendText(payload);
    }

    public void disconnectClient(String clientId) {
        Buddy buddy = buddies.get(clientId);
        if (buddy == null) return;
        try {
            // The buddy's answering close frame ends the connection, and onClose reports it.
            buddy.close(CloseCode.NormalClosure, "disconnected by host", false);
        } catch (IOException e) {
            listener.onError("disconnect " + clientId + " failed: " + e.getMessage());
        }
    }

    // ─── HTTP and WebSocket ────────────────────────────────────────────────────

    private final class Server extends NanoWSD {

        Server(int port) {
            super(port);
        }

        /**
         * NanoWSD.serve itself falls back to serveHttp when a request has no upgrade headers, so a
         * plain GET /buddy gets the 404.
         */
        @Override
        public Response serve(IHTTPSession session) {
            // Only /buddy upgrades to a WebSocket.
            return "/buddy".equals(session.getUri()) ? super.serve(session) : serveHttp(session);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            // A fresh Buddy per handshake; its clientId is taken from the counter here, before the
            // connection opens.
            return new Buddy(handshake);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            String uri = session.getUri();
            if ("/info".equals(uri)) {
                JSObject info = new JSObject().put("sessionId", sessionId).put("code", code);
                return newFixedLengthResponse(Response.Status.OK, "application/json", info.toString());
            }
            // The id is whatever follows the prefix, so /stream/t1 looks up t1; any other path
            // gives null and the 404.
            Track track = uri.startsWith("/stream/") ? tracks.get(uri.substring("/stream/".length())) : null;
            if (track == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            if (track.data != null) {
                return newFixedLengthResponse(Response.Status.OK, track.mimeType,
                    new ByteArrayInputStream(track.data), track.data.length);
            }
            try {
                // The content is opened anew for each request and sent chunked, as its length is
                // not known here.
                InputStream in = context.getContentResolver().openInputStream(Uri.parse(track.contentUri));
                return newChunkedResponse(Response.Status.OK, track.mimeType, in);
            } catch (IOException e) {
                listener.onError("stream " + track.contentUri + " failed: " + e.getMessage());
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
        }
    }

    private final class Buddy extends NanoWSD.WebSocket {

        private final String clientId = "buddy-" + clientCount.incrementAndGet();
        Buddy(NanoWSD.IHTTPSession handshake) {
            super(handshake);
        }

        void sendText(String payload) {
            try {
                // A failure is reported to the listener and not rethrown, so one broken buddy does
                // not interrupt broadcast.
                send(payload);
            } catch (IOException e) {
                listener.onError("send to " + clientId + " failed: " + e.getMessage());
            }
        }

        @Override
        protected void onOpen() {
            // Registered before the listener hears of it, so the listener can answer with
            // sendToClient at once.
            buddies.put(clientId, this);
            listener.onBuddyConnected(clientId);
        }

        @Override
        protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
            // remove returns null when this buddy was already removed, so onBuddyDisconnected
            // fires at most once per clientId.
            if (buddies.remove(clientId) != null) listener.onBuddyDisconnected(clientId);
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
            listener.onBuddyMessage(clientId, message.getTextPayload());
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            // Once the server is stopped, its closed sockets are no error.
            if (isRunning()) listener.onError("buddy " + clientId + ": " + exception.getMessage());
        }
    }
}
