/*
 * The start: Robolectric runs the app as a phone would. The host's part first, then
 * FenveLioApplication and MainActivity from the manifest's launcher intent. It prints the page
 * MainActivity loaded and every reply and event the app sends to the page, and hands each line of
 * standard input (one JSON request such as {"method":"load"}) to FenveLioNative.request with the
 * next numeric id. At the end of input the activity finishes.
 */
package ru.fenvelio.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class Phone {
    private int printed;

    @Test
    public void run() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup();
        WebView web = Page.web(controller.get().getWindow().getDecorView());
        System.out.println("page: " + ((ShadowWebView) Shadow.extract(web)).getLastLoadedUrl());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int id = 0;
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            String next = String.valueOf(++id);
            System.out.println("request " + next + ": " + line);
            Page.request(web, next, line);
            if (Page.reply(next, 30_000) == null) System.out.println("no reply to " + next);
            print();
        }
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        print();
    }

    private void print() throws Exception {
        synchronized (Page.scripts) {
            for (; printed < Page.scripts.size(); printed++) {
                String script = Page.scripts.get(printed);
                JSONObject reply = Page.reply(script);
                String event = Page.event(script);
                System.out.println(reply != null ? "reply: " + reply : event != null ? "event: " + event : "script: " + script);
            }
        }
    }
}
