/*
 * Robolectric tests of app jobs that call the backend, each run against the backend that Phone
 * starts before every test. Each test logs in first, drives an activity or a network class, then
 * polls backend.received(path) for the JSON bodies the app posted. It waits with waitFor, so both
 * main-looper work and background requests can finish. The jobs covered are logout, the news
 * footer on the watch screen, remote logging that the server's configuration switches on and off,
 * and the Sentry user that follows the stored token.
 */
package com.bratedex.swung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bratedex.swung.activities.device.BleDeviceActivity;
import com.bratedex.swung.activities.device.ConnectedNodeActivity;
import com.bratedex.swung.activities.login.LoginActivity;
import com.bratedex.swung.activities.scan.DeviceScanActivity;
import com.bratedex.swung.network.RemoteLogsNtw;
import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.PreferencesManager;

import io.sentry.Sentry;
import io.sentry.protocol.User;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs that rest on the backend: logout, the news footer, remote logs, the error-report user. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest extends Phone {

    @Test
    public void logoutRevokesRemovesSyncsThePushTokenAgainAndShowsLogin() throws Exception {
        AccessToken token = logIn();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // The scan screen syncs the push token once when it starts. Waiting for that sync fixes it
        // as body 0, the one carrying the access token, before logout adds a second.
        waitFor(() -> backend.received("/api/v1/internal/push-notification-tokens").size() == 1);
        shadowOf(scan).clickMenuItem(R.id.logout);

        // Logout starts the login screen, clears the stored token and finishes the scan screen
        // straight away. The revoke and the second sync run in the background and are awaited on
        // the next lines.
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertNull(PreferencesManager.getAccessToken(app));
        assertTrue(scan.isFinishing());
        waitFor(() -> backend.received("/oauth2/revoke").size() == 1 && backend.received("/api/v1/internal/push-notification-tokens").size() == 2);
        // The revoke body names the token that was stored at login.
        assertEquals(token.token, backend.received("/oauth2/revoke").get(0).getString("token"));
        List<JSONObject> syncs = backend.received("/api/v1/internal/push-notification-tokens");
        assertEquals(token.token, syncs.get(0).getString("access_token"));
        // The sync after logout goes out with no access_token field, since the stored token is
        // gone by then.
        assertFalse(syncs.get(1).has("access_token"));
    }

    @Test
    public void newsFooterShowsTheLatestItemAndOpensItsLink() throws Exception {
        logIn();
        ConnectedNodeActivity activity = Robolectric.buildActivity(ConnectedNodeActivity.class,
                new Intent(app, ConnectedNodeActivity.class).putExtra(BleDeviceActivity.EXTRAS_DEVICE_NAME, "Pixel Watch")).setup().get();
        // Waiting for the footer to show gives the background news request time to answer before
        // its title is read.
        waitFor(() -> activity.findViewById(R.id.footer).getVisibility() == View.VISIBLE);

        assertEquals("Wear OS watches are supported", ((TextView) activity.findViewById(R.id.read_more_title)).getText().toString());
        activity.findViewById(R.id.read_more_button).performClick();
        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://heartlink.example/news/wear-os", browser.getDataString());
    }

    @Test
    public void remoteLogsReachTheServerOnlyWhileItTurnsThemOn() throws Exception {
        AccessToken token = logIn();
        // Each report fetches debug/configuration first, which is why the second report makes the
        // second fetch. It posts to debug/log only while mobile logging is on.
        backend.setMobileLogging(true);
        new RemoteLogsNtw(token).report("kept");
        waitFor(() -> backend.received("/api/v1/internal/debug/log").size() == 1);

        backend.setMobileLogging(false);
        new RemoteLogsNtw(token).report("dropped");
        waitFor(() -> backend.received("/api/v1/internal/debug/configuration").size() == 2);
        // Nothing marks a log that was dropped. After the second configuration fetch, the short
        // sleep gives a wrongly sent post time to arrive before the count.
        Thread.sleep(300);
        List<JSONObject> logs = backend.received("/api/v1/internal/debug/log");
        assertEquals(1, logs.size());
        assertEquals("kept", logs.get(0).getString("message"));
        // Every connection must be back in the pool and idle, which shows the app closed the
        // responses its reports received.
        waitForResponsesClosed();
    }

    @Test
    public void errorReportUserFollowsTheStoredToken() throws Exception {
        // As sentry-android sets it up on a phone: one set of scopes for every thread.
        Sentry.init(options -> options.setDsn("http://public@localhost:9/1"), true);
        try {
            logIn();
            // The Sentry user is set from the profile fetched with the stored token, and
            // profile-1001 is the id this login gets.
            waitFor(() -> user() != null && "profile-1001".equals(user().getId()));
            // Removing the stored login through PreferencesManager alone must clear the user
            // again, with no logout screen involved.
            PreferencesManager.remove(app);
            waitFor(() -> user() == null);
        } finally {
            // Closing in finally keeps the global Sentry setup out of later tests, even when a
            // wait fails.
            Sentry.close();
        }
    }

    /**
     * Reads the current scope's user through configureScope, with the one-element array carrying
     * it out of the lambda. Returns null when no user is set.
     */
    private static User user() {
        User[] user = new User[1];
        Sentry.configureScope(scope -> user[0] = scope.getUser());
        return user[0];
    }
}
