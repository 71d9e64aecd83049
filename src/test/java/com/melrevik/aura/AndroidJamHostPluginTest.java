package com.melrevik.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The page and its buddies reach the server on loopback only, never the lanIp that it names. */
@RunWith(RobolectricTestRunner.class)
public class AndroidJamHostPluginTest {

    private static final String HOST = "AndroidJamHost";
    private static final String LOCAL = "127.0.0.1:8765";

    private Page page;

    @Before
    public void open() {
        page = new Page();
    }

    @After
    public void stop() {
        page.resolve(HOST, "stopServer", "{}");
    }

    @Test
    public void startServerAnswersItsAddressesAndTellsTheListener() throws Exception {
        String started = page.listen(HOST, "serverStarted");
        JSONObject reply = page.resolve(HOST, "startServer", "{}");
        String lanIp = reply.getString("lanIp");
        String base = "http://" + lanIp + ":8765";
        assertEquals(8765, reply.getInt("port"));
        assertEquals(base, reply.getString("baseUrl"));
        assertEquals("ws://" + lanIp + ":8765/buddy", reply.getString("buddyWsUrl"));
        assertEquals(base + "/stream", reply.getString("streamBase"));
        assertEquals(base + "/info", reply.getString("infoUrl"));
        assertEquals(lanIp, page.event(started).getString("lanIp"));

        JSONObject info = page.resolve(HOST, "getServerInfo", "{}");
        assertTrue(info.getBoolean("running"));
        assertEquals(base + "/info", info.getString("infoUrl"));
        assertEquals(0, info.getInt("buddyCount"));
    }

    @Test
    public void buddiesConnectTalkBothWaysAndAreDisconnected() throws Exception {
        String connected = page.listen(HOST, "buddyConnected");
        String message = page.listen(HOST, "buddyMessage");
        String disconnected = page.listen(HOST, "buddyDisconnected");
        page.resolve(HOST, "startServer", "{}");

        Buddy first = new Buddy();
        String firstId = page.event(connected).getString("clientId");
        Buddy second = new Buddy();
        String secondId = page.event(connected).getString("clientId");
        assertFalse(firstId.equals(secondId));
        assertEquals(2, page.resolve(HOST, "getServerInfo", "{}").getInt("buddyCount"));

        first.socket.sendText("{\"hello\":1}", true).get(10, TimeUnit.SECONDS);
        JSONObject heard = page.event(message);
        assertEquals(firstId, heard.getString("clientId"));
        assertEquals("{\"hello\":1}", heard.getString("payload"));

        page.resolve(HOST, "sendToBuddy", "{\"clientId\":\"" + secondId + "\",\"payload\":\"only you\"}");
        assertEquals("only you", second.next());
        page.resolve(HOST, "broadcastToBuddies", "{\"payload\":\"everyone\"}");
        assertEquals("everyone", first.next());
        assertEquals("everyone", second.next());

        page.resolve(HOST, "disconnectBuddy", "{\"clientId\":\"" + firstId + "\"}");
        first.closed.get(10, TimeUnit.SECONDS);
        assertEquals(firstId, page.event(disconnected).getString("clientId"));

        second.socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
        assertEquals(secondId, page.event(disconnected).getString("clientId"));
        assertEquals(0, page.resolve(HOST, "getServerInfo", "{}").getInt("buddyCount"));
    }

    @Test
    public void infoAnswersTheSessionThatWasSet() throws Exception {
        page.resolve(HOST, "startServer", "{}");
        page.resolve(HOST, "setSessionInfo", "{\"sessionId\":\"s-42\",\"code\":\"ABCD\"}");
        HttpResponse<String> info = get("/info");
        assertEquals(200, info.statusCode());
        JSONObject body = new JSONObject(info.body());
        assertEquals("s-42", body.getString("sessionId"));
        assertEquals("ABCD", body.getString("code"));
    }

    @Test
    public void streamServesAnUploadedTrack() throws Exception {
        page.resolve(HOST, "startServer", "{}");
        // "SUQzBAA=" is the base64 of the five bytes 'I' 'D' '3' 4 0.
        page.resolve(HOST, "uploadTrack", "{\"trackId\":\"t1\",\"base64data\":\"SUQzBAA=\",\"mimeType\":\"audio/mpeg\"}");
        assertServes("/stream/t1", "audio/mpeg", "ID3\u0004\u0000");
    }

    @Test
    public void streamServesARegisteredSource() throws Exception {
        File song = File.createTempFile("song", ".ogg");
        Files.writeString(song.toPath(), "OggS and more");
        page.resolve(HOST, "startServer", "{}");
        page.resolve(HOST, "registerTrackSource",
            "{\"trackId\":\"t2\",\"contentUri\":\"" + song.toURI() + "\",\"mimeType\":\"audio/ogg\"}");
        assertServes("/stream/t2", "audio/ogg", "OggS and more");
    }

    @Test
    public void stopServerFreesThePort() throws Exception {
        page.resolve(HOST, "startServer", "{}");
        page.resolve(HOST, "stopServer", "{}");
        new ServerSocket(8765).close();
        JSONObject info = page.resolve(HOST, "getServerInfo", "{}");
        assertFalse(info.getBoolean("running"));
        assertTrue(info.isNull("lanIp"));
        assertEquals(0, info.getInt("port"));
    }

    @Test
    public void aSourceThatCannotBeOpenedGivesServerError() throws Exception {
        String errors = page.listen(HOST, "serverError");
        page.resolve(HOST, "startServer", "{}");
        page.resolve(HOST, "registerTrackSource", "{\"trackId\":\"gone\",\"contentUri\":\"file:///no/such/song.mp3\"}");
        assertEquals(500, get("/stream/gone").statusCode());
        assertTrue(page.event(errors).getString("error").contains("/no/such/song.mp3"));
    }

    @Test
    public void unknownTracksAndPathsAnswer404() throws Exception {
        page.resolve(HOST, "startServer", "{}");
        assertEquals(404, get("/stream/none").statusCode());
        assertEquals(404, get("/other").statusCode());
    }

    @Test
    public void aSecondStartReplacesTheFirst() throws Exception {
        String disconnected = page.listen(HOST, "buddyDisconnected");
        page.resolve(HOST, "startServer", "{}");
        Buddy buddy = new Buddy();
        page.resolve(HOST, "setSessionInfo", "{\"sessionId\":\"old\",\"code\":\"1\"}");
        page.resolve(HOST, "startServer", "{}");
        buddy.closed.get(10, TimeUnit.SECONDS);
        page.event(disconnected);
        assertEquals("", new JSONObject(get("/info").body()).getString("sessionId"));
    }

    @Test
    public void aStartReplacedBeforeItsThreadRunsLeavesOneServerToStop() throws Exception {
        String first = page.post(HOST, "startServer", "{}");
        String second = page.post(HOST, "startServer", "{}");
        page.settle();
        assertFalse(page.await(first).optBoolean("success"));
        assertTrue(page.await(second).optBoolean("success"));
        page.resolve(HOST, "stopServer", "{}");
        new ServerSocket(8765).close();
    }

    @Test
    public void badArgumentsRejectAndCallsWithNoServerResolve() {
        assertRejects("registerTrackSource", "{\"contentUri\":\"file:///a.mp3\"}", "registerTrackSource: trackId is required");
        assertRejects("registerTrackSource", "{\"trackId\":\"t\"}", "registerTrackSource: contentUri is required");
        assertRejects("uploadTrack", "{\"base64data\":\"AAAA\"}", "uploadTrack: trackId and base64data are required");
        assertRejects("uploadTrack", "{\"trackId\":\"t\"}", "uploadTrack: trackId and base64data are required");
        assertTrue(page.call(HOST, "uploadTrack", "{\"trackId\":\"t\",\"base64data\":\"A\"}")
            .optJSONObject("error").optString("message").startsWith("uploadTrack failed: "));

        page.resolve(HOST, "registerTrackSource", "{\"trackId\":\"t\",\"contentUri\":\"file:///a.mp3\"}");
        page.resolve(HOST, "uploadTrack", "{\"trackId\":\"t\",\"base64data\":\"AAAA\"}");
        page.resolve(HOST, "setSessionInfo", "{\"sessionId\":\"s\",\"code\":\"c\"}");
        page.resolve(HOST, "sendToBuddy", "{\"clientId\":\"buddy-1\",\"payload\":\"x\"}");
        page.resolve(HOST, "broadcastToBuddies", "{\"payload\":\"x\"}");
        page.resolve(HOST, "disconnectBuddy", "{\"clientId\":\"buddy-1\"}");
    }

    private void assertRejects(String method, String options, String message) {
        JSONObject reply = page.call(HOST, method, options);
        assertFalse(reply.optBoolean("success"));
        assertEquals(message, reply.optJSONObject("error").optString("message"));
    }

    private static void assertServes(String path, String mimeType, String body) throws Exception {
        HttpResponse<String> response = get(path);
        assertEquals(200, response.statusCode());
        assertEquals(mimeType, response.headers().firstValue("Content-Type").get());
        assertEquals(body, response.body());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + LOCAL + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** A buddy on loopback, as the JDK's WebSocket client. */
    private static final class Buddy implements WebSocket.Listener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        final WebSocket socket;

        Buddy() throws Exception {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://" + LOCAL + "/buddy"), this).get(10, TimeUnit.SECONDS);
        }

        String next() throws InterruptedException {
            return received.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            received.add(data.toString());
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed.completeExceptionally(error);
        }
    }
}
