package com.melrevik.aura;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The web page's side of Capacitor's bridge: it opens MainActivity, posts calls to the WebView's
 * androidBridge as the page does, and reads each window.Capacitor.fromNative(...) that comes back.
 */
final class Page {

    final MainActivity activity;
    private final Bridge bridge;
    private final ShadowWebView webView;
    private final MessageHandler androidBridge;
    private final List<JSONObject> received = new ArrayList<>();
    private String lastScript;
    private int callbackCount;

    Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        webView = shadowOf(bridge.getWebView());
        androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** The plugin object that the bridge created. */
    Object plugin(String pluginId) {
        return bridge.getPlugin(pluginId).getInstance();
    }

    /** Calls a plugin method and returns the whole reply: success, data or error. */
    JSONObject call(String pluginId, String method, String options) {
        return await(post(pluginId, method, options));
    }

    /** Calls a plugin method and returns the data of its reply, which must be a success. */
    JSONObject resolve(String pluginId, String method, String options) {
        JSONObject reply = call(pluginId, method, options);
        assertTrue(reply.toString(), reply.optBoolean("success"));
        return reply.optJSONObject("data");
    }

    /** Adds a listener as the page does; returns its callbackId, under which its events come. */
    String listen(String pluginId, String eventName) {
        String id = post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        settle();
        return id;
    }

    /** The data of the next event that reaches the listener. */
    JSONObject event(String listenerId) {
        return await(listenerId).optJSONObject("data");
    }

    /** Asserts that no event reached the listener once the plugin thread and main looper settle. */
    void assertNoEvent(String listenerId) {
        settle();
        pump();
        for (JSONObject message : received) {
            assertTrue("unexpected event " + message, !listenerId.equals(message.optString("callbackId")));
        }
    }

    /** Waits until the plugin thread has run what was posted to it before. */
    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts a call without waiting; returns its callbackId. */
    String post(String pluginId, String method, String options) {
        String id = "cb" + (++callbackCount);
        String message = "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
        androidBridge.postMessage(message);
        return id;
    }

    /** The next reply or event under the callbackId. */
    JSONObject await(String callbackId) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (Iterator<JSONObject> it = received.iterator(); it.hasNext(); ) {
                JSONObject message = it.next();
                if (callbackId.equals(message.optString("callbackId"))) {
                    it.remove();
                    return message;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("nothing came back for " + callbackId + "; received " + received);
    }

    /** Runs the main looper task by task, keeping every script that the bridge evaluated. */
    private void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                String prefix = "window.Capacitor.fromNative(";
                assertTrue(script, script.startsWith(prefix));
                try {
                    received.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
