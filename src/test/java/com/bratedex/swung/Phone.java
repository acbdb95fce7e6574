package com.bratedex.swung;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bratedex.swung.network.HttpClientHolder;
import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.PreferencesManager;

import java.util.function.BooleanSupplier;

import okhttp3.ConnectionPool;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.PairedWatch;

/**
 * Base of the tests: the app in Robolectric with the backend stand-in beside it, and the system's
 * part of a phone (running the main looper, a started service, a login at the backend).
 */
public abstract class Phone {

    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0).pointAppHere();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
        PairedWatch.unpairAll();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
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
        fail("condition not met in time");
    }

    /** Waits until the app holds no response open: each connection it made is back in the pool, idle. */
    public static void waitForResponsesClosed() {
        ConnectionPool pool = HttpClientHolder.client().connectionPool();
        waitFor(() -> pool.connectionCount() == pool.idleConnectionCount());
    }

    /** Logs in at the backend stand-in the way the app does and stores the token. */
    protected AccessToken logIn() throws Exception {
        AccessToken token = new com.bratedex.swung.network.GetAccessTokenNtw("runner@example.com", "pulse-2026")
                .execute().get().getValue();
        PreferencesManager.setAccessToken(app, token);
        return token;
    }

    /** Waits for the next activity the app starts. */
    protected Intent nextActivity() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
