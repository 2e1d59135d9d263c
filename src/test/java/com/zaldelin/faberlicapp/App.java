package com.zaldelin.faberlicapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldelin.faberlicapp.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: the app started as Android starts it, and what the stand-ins saw. */
public final class App {
    static final Path FORMS = Paths.get("target", "forms.jsonl");

    /** Stores a setting as the app keeps it, before the app starts. */
    static void setting(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    /** Starts MainActivity and waits until the catalogue server's data is loaded. */
    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.flags_ly).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Builds and starts the activity that the app asked to start last, checking its class. */
    static <T extends android.app.Activity> T started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The title of the alert dialog shown last. */
    static String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Presses a dialog's button and lets its handler run. */
    static void press(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for background work of at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The forms that the form server stand-in has recorded so far. */
    static List<String> forms() throws Exception {
        return Files.exists(FORMS) ? Files.readAllLines(FORMS, StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    /** Waits for the form server stand-in to record one more form, and gives it. */
    static JSONObject nextForm(int recorded) throws Exception {
        waitFor(() -> {
            try {
                return forms().size() > recorded;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return new JSONObject(forms().get(recorded));
    }

    /** Whether a view under root shows the text, as a Snackbar's does. */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the steps while the app's connections go through the proxy. */
    static void via(Proxy proxy, Runnable steps) {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            steps.run();
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /** Runs the steps while the catalogue server answers with the xml in place of its data file. */
    static void serving(String xml, Runnable steps) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            via(new Proxy(Proxy.Type.HTTP, server.getAddress()), steps);
        } finally {
            server.stop(0);
        }
    }
}
