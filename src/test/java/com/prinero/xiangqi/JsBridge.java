package com.prinero.xiangqi;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app and calls YiJianLan the way the web game does: through the WebView's
 * androidBridge, reading the reply that comes back as window.Capacitor.fromNative(...).
 */
final class JsBridge {
    final ActivityController<MainActivity> controller;
    final WebView webView;
    private int nextCallbackId = 0;

    JsBridge() {
        // Robolectric has no WebView package, which Capacitor's bridge asks for.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
    }

    /** Returns the fromNative message: success with data, or success false with error. */
    JSONObject call(String method, String options) throws Exception {
        // Ids start at 1 and grow with each call, so a reply left over from an earlier call on
        // this WebView is never taken for this one.
        String callbackId = String.valueOf(++nextCallbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Method and options are spliced in unescaped, so options must already be the text of a
        // JSON object, such as "{}".
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"YiJianLan\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        String prefix = "window.Capacitor.fromNative(";
        // The reply may be posted from another thread, so the main looper is idled repeatedly: 500
        // rounds with at least 10 ms sleep each, about 5 s, before giving up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last script is seen, so a reply overwritten by a later evaluation before
            // this look is missed.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // Drops the prefix and the final ")", leaving the JSON text passed to fromNative.
                JSONObject message = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (message.getString("callbackId").equals(callbackId)) return message;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + method);
    }

    /** Returns the data of a call that must succeed. */
    JSONObject data(String method, String options) throws Exception {
        JSONObject message = call(method, options);
        if (!message.getBoolean("success")) throw new AssertionError(method + " failed: " + message);
        return message.getJSONObject("data");
    }
}
