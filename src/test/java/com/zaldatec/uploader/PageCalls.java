/*
 * Drives MainActivity the way its web page would. start() builds the activity and idles the main
 * looper. send() posts a message JSON to the bridge's androidBridge JavaScript interface. answer()
 * polls until the bridge evaluates a window.Capacitor.fromNative(...) script carrying the same
 * callbackId, and call() is send followed by answer.
 */
package com.zaldatec.uploader;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and plays the page's part: plugin calls go in and come back through the bridge. */
final class PageCalls {
    /**
     * Static and never reset, so callback ids keep rising across tests and never repeat within one
     * run.
     */
    private static int nextCallbackId;

    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        // A WebView package is registered with the shadow before the activity is built, so setup
        // code that reads the current WebView package finds one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs tasks posted during startup so the bridge has finished loading before any call is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Calls the plugin as the page's bridge script does; returns what the bridge hands back. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(activity, send(activity, pluginId, methodName, options));
    }

    /** Sends the call; returns its callbackId. */
    static String send(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        // Pre-increment, so the first id is "1".
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
            .put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the bridge to hand back the answer to callbackId. */
    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        String prefix = "window.Capacitor.fromNative(";
        // Tries for up to 20 seconds. Each pass runs main-looper tasks and then sleeps 5 ms,
        // giving plugin work time to post its result.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recently evaluated script is checked on each pass.
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                // Cuts off the prefix and the final character, the closing parenthesis, leaving
                // the JSON argument: "window.Capacitor.fromNative({...})" becomes "{...}".
                JSONObject result = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                // Answers to other callback ids are skipped and polling continues.
                if (callbackId.equals(result.getString("callbackId"))) return result;
            }
        }
        throw new AssertionError("call " + callbackId + " never answered");
    }

    /**
     * The same as the four-argument call, with empty options.
     */
    static JSONObject call(MainActivity activity, String pluginId, String methodName) throws Exception {
        return call(activity, pluginId, methodName, new JSONObject());
    }
}
