/*
 * Test helpers that drive the app under Robolectric by hand. startStub launches the local TMDb
 * server from TmdbStub once per JVM and publishes its address and a key through the system
 * properties tmdb.api.base, tmdb.image.base and tmdb.api.key, so a test calls it before building
 * any activity. runServices and settle then pump the main looper and run each started
 * IntentService in turn, and texts gathers the visible text of a view tree for printing or checks.
 */
package com.garrirel.popularmovies;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tmdb.TmdbStub;

/**
 * The host's part of running the app under Robolectric: runs each service the app starts, as
 * Android would, and lets the main looper run.
 */
class Host {

    private static HttpServer stub;

    /** Starts the TMDb stand-in on a free port of 127.0.0.1 and points the app's settings at it. */
    static void startStub() throws Exception {
        // The server lives in a static field and is started only once, so later calls in the same
        // JVM reuse its port and only reset the properties.
        if (stub == null) {
            stub = TmdbStub.start(0);
        }
        String base = "http://127.0.0.1:" + stub.getAddress().getPort() + "/";
        System.setProperty("tmdb.api.base", base + "3/");
        System.setProperty("tmdb.image.base", base);
        // The server accepts any non-empty api_key and answers an empty one with 401.
        System.setProperty("tmdb.api.key", "stand-in");
    }

    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        Intent intent;
        // Idling first lets work already posted to the main thread start its services before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A service run can start more services, so the loop goes on until none are left;
        // getNextStartedService consumes the intent it returns.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent runs the service's work on this thread, so it is finished before the
            // looper is idled again.
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs services and the main looper until done or for at most the time given, so background
     * work such as Glide and AsyncTask lands.
     */
    static void settle(long millis, BooleanSupplier done) throws Exception {
        // At least one pass always runs, even with millis 0; the 20 ms sleep lets other threads
        // post results between passes.
        long end = System.currentTimeMillis() + millis;
        do {
            runServices();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /**
     * Walks the tree depth first in child order; a TextView that is not shown is skipped.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
