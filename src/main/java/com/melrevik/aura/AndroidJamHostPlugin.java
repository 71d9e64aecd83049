/*
 * Exposes a native JamServer to JavaScript as a Capacitor plugin. Each plugin method forwards its
 * arguments to the single server held in _server, and the plugin registers itself as that server's
 * listener, so server callbacks come back to JS as events. startServer replaces any existing
 * instance and starts the new one on a worker thread, then resolves with URLs built from the LAN
 * address and port. stopServer and plugin destruction stop the server and clear the field. Without
 * a server, most other methods do nothing and still resolve, so JS should start the server first.
 */
package com.melrevik.aura;

import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * AndroidJamHostPlugin
 * --------------------
 * Capacitor plugin bridging JS to the native JamServer.
 *
 * Methods (JS → Native)
 * ---------------------
 *   startServer()       → { lanIp, port, baseUrl, buddyWsUrl, streamBase, infoUrl }
 *   stopServer()        → void
 *   getServerInfo()     → { running, lanIp, port, baseUrl, ... }
 *   setSessionInfo(p)   → void  { sessionId, code }
 *   sendToBuddy(p)      → void  { clientId, payload }
 *   broadcastToBuddies(p) → void  { payload }
 *   registerTrackSource(p) → void  { trackId, contentUri, mimeType }
 *   uploadTrack(p)      → void  { trackId, base64data, mimeType }
 *   disconnectBuddy(p)  → void  { clientId }
 *
 * Events (Native → JS)   via notifyListeners()
 * ---------------------
 *   buddyConnected      { clientId }
 *   buddyDisconnected   { clientId }
 *   buddyMessage        { clientId, payload }
 *   serverStarted       { lanIp, port }
 *   serverError         { error }
 */
@CapacitorPlugin(name = "AndroidJamHost")
public class AndroidJamHostPlugin extends Plugin implements JamServer.Listener {

    private static final String TAG = "AndroidJamHostPlugin";

    /**
     * The one live server. It is null before startServer, after stopServer and after the plugin is
     * destroyed, and every method that uses it checks for null first.
     */
    private JamServer _server = null;

    // ─── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void handleOnDestroy() {
        // Stops the server when the plugin is torn down, before the base class runs its own
        // cleanup.
        if (_server != null) {
            _server.stop();
            _server = null;
        }
        super.handleOnDestroy();
    }

    // ─── startServer ────────────────────────────────────────────────────────────

    @PluginMethod
    public void startServer(PluginCall call) {
        // Stop any existing server
        if (_server != null) {
            // Only one server exists at a time. A repeated startServer stops the old instance
            // before creating a fresh one, so JS can call it again to restart.
            _server.stop();
            _server = null;
        }

        _server = new JamServer();
        // The listener is set before start is called, so callbacks this instance makes while
        // starting already reach JS.
        _server.setListener(this);

        // With keep-alive off, the call settles once, through the resolve or reject made on the
        // worker thread.
        call.setKeepAlive(false);

        // The thread starts this server, even when a later call has replaced or stopped it by then.
        final JamServer server = _server;

        // Start the server on a background thread, launched from the UI thread
        getActivity().runOnUiThread(() -> {
            // start runs on its own named thread so binding the port does not block the UI thread.
            // The result or the error is delivered to JS from that thread.
            new Thread(() -> {
                try {
                    // Asks for port 8765, but the result reports getPort and getLanIp from the
                    // server, so JS should use the returned values rather than assume that port.
                    server.start(getContext(), 8765);

                    String lanIp  = server.getLanIp();
                    int    port   = server.getPort();
                    // baseUrl joins the http scheme, lanIp and port. buddyWsUrl uses the ws scheme
                    // with the /buddy path, and streamBase and infoUrl append /stream and /info to
                    // baseUrl. getServerInfo builds the same shape.
                    String base   = "http://" + lanIp + ":" + port;

                    JSObject result = new JSObject();
                    result.put("lanIp",      lanIp);
                    result.put("port",       port);
                    result.put("baseUrl",    base);
                    result.put("buddyWsUrl", "ws://" + lanIp + ":" + port + "/buddy");
                    result.put("streamBase", base + "/stream");
                    result.put("infoUrl",    base + "/info");
                    call.resolve(result);

                } catch (Exception e) {
                    // Any exception from start, getLanIp or getPort rejects the call and passes on
                    // the exception's message.
                    Log.e(TAG, "startServer failed: " + e.getMessage());
                    call.reject("startServer failed: " + e.getMessage());
                }
            }, "JamServer-start").start();
        });
    }

    // ─── stopServer ─────────────────────────────────────────────────────────────

    @PluginMethod
    public void stopServer(PluginCall call) {
        // With no server this only resolves, and it never rejects.
        if (_server != null) {
            _server.stop();
            _server = null;
            Log.i(TAG, "Server stopped by JS call");
        }
        call.resolve();
    }

    // ─── getServerInfo ──────────────────────────────────────────────────────────

    @PluginMethod
    public void getServerInfo(PluginCall call) {
        JSObject result = new JSObject();
        // A server object that exists but is not running reports the same empty shape as no
        // server: running false, null URLs, port 0 and buddyCount 0. JS therefore sees the same
        // keys in both cases.
        if (_server == null || !_server.isRunning()) {
            result.put("running", false);
            result.put("lanIp",      null);
            result.put("port",       0);
            result.put("baseUrl",    null);
            result.put("buddyWsUrl", null);
            result.put("streamBase", null);
            result.put("infoUrl",    null);
            result.put("buddyCount", 0);
        } else {
            String lanIp = _server.getLanIp();
            int    port  = _server.getPort();
            String base  = "http://" + lanIp + ":" + port;
            result.put("running",    true);
            result.put("lanIp",      lanIp);
            result.put("port",       port);
            result.put("baseUrl",    base);
            result.put("buddyWsUrl", "ws://" + lanIp + ":" + port + "/buddy");
            result.put("streamBase", base + "/stream");
            result.put("infoUrl",    base + "/info");
            // buddyCount is read from the server at the moment of the call.
            result.put("buddyCount", _server.buddyCount());
        }
        call.resolve(result);
    }

    // ─── setSessionInfo ─────────────────────────────────────────────────────────

    @PluginMethod
    public void setSessionInfo(PluginCall call) {
        // Missing keys default to empty strings. Without a server the values are dropped and the
        // call still resolves, so session info has to be set after startServer.
        String sessionId = call.getString("sessionId", "");
        String code      = call.getString("code",      "");
        if (_server != null) {
            _server.setSessionInfo(sessionId, code);
            Log.i(TAG, "Session info set: id=" + sessionId + " code=" + code);
        }
        call.resolve();
    }

    // ─── sendToBuddy ────────────────────────────────────────────────────────────

    @PluginMethod
    public void sendToBuddy(PluginCall call) {
        String clientId = call.getString("clientId", "");
        String payload  = call.getString("payload",  "");
        // An empty or null clientId skips the send. The call resolves either way, so JS gets no
        // signal that nothing was sent.
        if (_server != null && clientId != null && !clientId.isEmpty()) {
            _server.sendToClient(clientId, payload);
        }
        call.resolve();
    }

    // ─── broadcastToBuddies ─────────────────────────────────────────────────────

    @PluginMethod
    public void broadcastToBuddies(PluginCall call) {
        // An absent payload is broadcast as an empty string.
        String payload = call.getString("payload", "");
        if (_server != null) {
            _server.broadcast(payload);
        }
        call.resolve();
    }

    // ─── registerTrackSource ────────────────────────────────────────────────────

    @PluginMethod
    public void registerTrackSource(PluginCall call) {
        String trackId    = call.getString("trackId",    "");
        String contentUri = call.getString("contentUri", "");
        // mimeType falls back to audio/mpeg when JS omits it.
        String mimeType   = call.getString("mimeType",   "audio/mpeg");

        // Both required fields are checked before the server, so missing input rejects even when
        // no server is running.
        if (trackId == null || trackId.isEmpty()) {
            call.reject("registerTrackSource: trackId is required");
            return;
        }
        if (contentUri == null || contentUri.isEmpty()) {
            call.reject("registerTrackSource: contentUri is required");
            return;
        }

        // Without a server the request is only logged as a warning and the call still resolves, so
        // the source is not kept for a server started later.
        if (_server != null) {
            _server.registerTrackSource(trackId, contentUri, mimeType);
            Log.i(TAG, "Track source registered: " + trackId + " → " + contentUri);
        } else {
            Log.w(TAG, "registerTrackSource called but server is not running");
        }
        call.resolve();
    }

    // ─── uploadTrack ────────────────────────────────────────────────────────────
    // JS sends the audio data as base64

    @PluginMethod
    public void uploadTrack(PluginCall call) {
        String trackId  = call.getString("trackId",    "");
        String b64      = call.getString("base64data", "");
        String mimeType = call.getString("mimeType",   "audio/mpeg");

        // Both checks reject with the same message, so JS cannot tell which field was missing.
        if (trackId == null || trackId.isEmpty()) {
            call.reject("uploadTrack: trackId and base64data are required");
            return;
        }
        if (b64 == null || b64.isEmpty()) {
            call.reject("uploadTrack: trackId and base64data are required");
            return;
        }

        call.setKeepAlive(false);

        // Decoding runs on a worker thread so a large base64 string does not hold up the thread
        // that delivered the call.
        new Thread(() -> {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, and the catch
                // turns that into a rejection.
                byte[] audioData = Base64.decode(b64, Base64.DEFAULT);
                // _server is read once into a local, so a stopServer between the null check and
                // storeTrack cannot null the reference in use.
                JamServer server = _server;
                if (server != null) {
                    server.storeTrack(trackId, audioData, mimeType);
                    Log.i(TAG, "Track uploaded: " + trackId + " (" + audioData.length + " bytes)");
                }
                // Resolves even when there was no server, in which case the decoded bytes were
                // discarded.
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG, "uploadTrack decode error: " + e.getMessage());
                call.reject("uploadTrack failed: " + e.getMessage());
            }
        }, "JamServer-uploadTrack").start();
    }

    // ─── disconnectBuddy ────────────────────────────────────────────────────────

    @PluginMethod
    public void disconnectBuddy(PluginCall call) {
        String clientId = call.getString("clientId", "");
        if (_server != null && clientId != null && !clientId.isEmpty()) {
            _server.disconnectClient(clientId);
        }
        call.resolve();
    }

    // ─── JamServer.Listener → JS events ─────────────────────────────────────────

    @Override
    public void onStarted(String lanIp, int port) {
        // Each listener callback wraps its arguments in a JSObject and hands it to
        // notifyListeners, which delivers it to the JS listeners registered for that event name.
        JSObject evt = new JSObject();
        evt.put("lanIp", lanIp);
        evt.put("port",  port);
        notifyListeners("serverStarted", evt);
    }

    @Override
    public void onBuddyConnected(String clientId) {
        JSObject evt = new JSObject();
        evt.put("clientId", clientId);
        notifyListeners("buddyConnected", evt);
    }

    @Override
    public void onBuddyDisconnected(String clientId) {
        JSObject evt = new JSObject();
        evt.put("clientId", clientId);
        notifyListeners("buddyDisconnected", evt);
    }

    @Override
    public void onBuddyMessage(String clientId, String message) {
        JSObject evt = new JSObject();
        evt.put("clientId", clientId);
        // The message is sent as payload, the same key that sendToBuddy and broadcastToBuddies
        // read from JS.
        evt.put("payload",  message);
        notifyListeners("buddyMessage", evt);
    }

    @Override
    public void onError(String error) {
        // Errors the server reports through the listener arrive as serverError. Exceptions thrown
        // by start instead reach JS as the startServer rejection.
        JSObject evt = new JSObject();
        evt.put("error", error);
        notifyListeners("serverError", evt);
    }
}
