package ru.fenvelio.mobile;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ru.fenvelio.host.Host;
import ru.fenvelio.host.Page;

/** The app as the host starts it: the host's part, then MainActivity from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public abstract class AppCase {
    static final String TOKEN = "ab".repeat(32);
    static final String CONTACT = "c0".repeat(16);
    final Application context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    private int ids;

    @Before
    public void host() throws Exception {
        Host.start();
        ServerClock.reload();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        activity = controller.get();
        web = Page.web(activity.getWindow().getDecorView());
        return activity;
    }

    /** Sends one bridge request as the page does and waits for its reply. */
    JSONObject call(String json) throws Exception {
        return reply(ask(json));
    }

    /** Sends one bridge request as the page does; its reply comes later, see reply. */
    String ask(String json) throws Exception {
        String id = String.valueOf(++ids);
        Page.request(web, id, json);
        return id;
    }

    JSONObject reply(String id) throws Exception {
        JSONObject reply = Page.reply(id, 15_000);
        assertNotNull("no reply to request " + id, reply);
        return reply;
    }

    /** Signs in profile id with TOKEN, as the page's save does. */
    void signIn(String id) throws Exception {
        call("{\"method\":\"save\",\"data\":{\"identity\":{\"id\":\"" + id + "\",\"token\":\"" + TOKEN + "\"}}}");
    }

    /** Lets the push IO pool finish its queued work. */
    static void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        // Both threads of the pool meet here only once all earlier work has finished.
        CountDownLatch both = new CountDownLatch(2);
        Callable<Boolean> meet = () -> {
            both.countDown();
            return both.await(10, TimeUnit.SECONDS);
        };
        Future<Boolean> first = PushManager.IO.submit(meet);
        Future<Boolean> second = PushManager.IO.submit(meet);
        first.get();
        second.get();
        ShadowLooper.idleMainLooper();
    }

    static boolean sent(String event) {
        synchronized (Page.scripts) {
            return Page.scripts.stream().anyMatch(script -> {
                try {
                    return event.equals(Page.event(script));
                } catch (Exception error) {
                    return false;
                }
            });
        }
    }
}
