/*
 * Stand-in for the page's script inside Robolectric's WebView, which runs no JavaScript: it calls
 * the FenveLioNative bridge as the page does and keeps every script the app evaluates in the page,
 * so replies (window.__fenvelioReply) and events (fenvelio-native) can be read back.
 */
package ru.fenvelio.host;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Page extends ShadowWebView {
    private static final String REPLY = "window.__fenvelioReply && window.__fenvelioReply(";
    private static final String EVENT = "window.dispatchEvent(new CustomEvent('fenvelio-native',{detail:";
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The activity's WebView, the page's window. */
    public static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                WebView found = web(((ViewGroup) view).getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Calls FenveLioNative.request(id, json) as the page's script does. */
    public static void request(WebView web, String id, String json) throws Exception {
        Object bridge = ((ShadowWebView) Shadow.extract(web)).getJavascriptInterface("FenveLioNative");
        Method request = bridge.getClass().getMethod("request", String.class, String.class);
        request.setAccessible(true);
        request.invoke(bridge, id, json);
    }

    /** Runs the main looper until the reply to id arrives; null after timeoutMs. */
    public static JSONObject reply(String id, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            ShadowLooper.idleMainLooper();
            synchronized (scripts) {
                for (String script : scripts) {
                    JSONObject reply = reply(script);
                    if (reply != null && id.equals(reply.optString("id"))) return reply;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The reply a script carries, or null. */
    public static JSONObject reply(String script) throws Exception {
        return script.startsWith(REPLY) ? new JSONObject(script.substring(REPLY.length(), script.length() - 1)) : null;
    }

    /** The native event a script dispatches, or null. */
    public static String event(String script) throws Exception {
        return script.startsWith(EVENT) ? new JSONObject("{\"e\":" + script.substring(EVENT.length(), script.length() - 3) + "}").getString("e") : null;
    }
}
