/*
 * Robolectric tests of the login screen. They cover password login, field checks, browser login
 * and its redirect back, moving on when a token is already stored, the notification-permission
 * prompt, and the footer links. Most tests grant POST_NOTIFICATIONS first so the prompt does not
 * get in the way. submit fills both fields and taps the login button. Results are read from the
 * next started activity, the latest toast, the stored token and the requests the backend received.
 */
package com.bratedex.swung.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bratedex.swung.Constants;
import com.bratedex.swung.Phone;
import com.bratedex.swung.R;
import com.bratedex.swung.activities.scan.DeviceScanActivity;
import com.bratedex.swung.util.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends Phone {

    /**
     * setup runs create, start and resume, so whatever the screen does on opening has already
     * happened when this returns.
     */
    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void grantNotifications() {
        // Granting up front keeps the permission request and its dialog out of tests about other
        // things.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void submit(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void rightPasswordStoresTheTokenAndOpensTheScanScreen() throws Exception {
        grantNotifications();
        // The same credentials Phone.logIn uses, which the backend accepts.
        submit(open(), "runner@example.com", "pulse-2026");

        assertEquals(DeviceScanActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The username field of the posted token request is the email typed in.
        assertEquals("runner@example.com", backend.received("/oauth2/token").get(0).getString("username"));
        assertNotNull(PreferencesManager.getAccessToken(app));
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndStoresNothing() throws Exception {
        grantNotifications();
        submit(open(), "runner@example.com", "wrong");

        // The toast follows the backend's answer, so it has to be waited for.
        waitFor(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one token request was made for the wrong password.
        assertEquals(1, backend.received("/oauth2/token").size());
        assertNull(PreferencesManager.getAccessToken(app));
    }

    @Test
    public void emptyFieldsGetTheirErrorsAndNothingIsSent() throws Exception {
        grantNotifications();
        LoginActivity activity = open();
        submit(activity, "", "");

        // Both fields get their error at once, so validation checks every field before it fails.
        assertEquals("enter a valid email address", ((EditText) activity.findViewById(R.id.input_email)).getError().toString());
        assertEquals("between 4 and 10 alphanumeric characters",
                ((EditText) activity.findViewById(R.id.input_password)).getError().toString());
        // A failed validation shows the toast right away, without waiting for any request.
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        // Nothing marks a request that was never sent, so the short sleep gives a wrongly sent one
        // time to arrive.
        Thread.sleep(200);
        assertTrue(backend.received("/oauth2/token").isEmpty());
    }

    @Test
    public void twitchButtonOpensTheBrowserAndTheRedirectComesBackToTheRunningLoginScreen() {
        grantNotifications();
        open().findViewById(R.id.btn_login_twitch).performClick();

        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the prefix is checked; the redirect parameter follows it.
        assertTrue(browser.getData().toString().startsWith("https://hrmonitor.example/oauth/twitch/initiate?redirect="));
        // The callback scheme must resolve to LoginActivity. singleTask makes the redirect reach
        // the running screen as a new intent rather than a new instance.
        ActivityInfo redirect = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.bratedex://callback#access_token=T")), 0).activityInfo;
        assertEquals(LoginActivity.class.getName(), redirect.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, redirect.launchMode);
    }

    @Test
    public void redirectFindsTheAccessTokenWhereverItStandsInTheFragment() {
        grantNotifications();
        // One controller is kept, so each redirect below reaches the same instance through
        // newIntent.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();

        // A fragment without access_token gives the error toast and stores nothing.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.bratedex://callback#state=S&token_type=bearer")));
        assertEquals("Failed to login. Access token not found", ShadowToast.getTextOfLatestToast());
        assertNull(PreferencesManager.getAccessToken(app));

        // access_token comes first of three parameters here.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.bratedex://callback#access_token=FIRST&token_type=bearer&state=S")));
        assertEquals("FIRST", PreferencesManager.getAccessToken(app).token);
        assertEquals(DeviceScanActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Here access_token comes last, after state; it is still found and replaces the stored
        // token.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.bratedex://callback#state=S&access_token=LATER")));
        assertEquals("LATER", PreferencesManager.getAccessToken(app).token);
    }

    @Test
    public void loggedInGoesStraightOnToTheScanScreen() throws Exception {
        grantNotifications();
        // With a token already stored, opening the screen goes straight on to scanning.
        logIn();
        open();

        assertEquals(DeviceScanActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void notificationPermissionIsAskedAtMostOnceAMonth() {
        // Nothing is granted here, so the first opening requests POST_NOTIFICATIONS.
        LoginActivity first = open();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);

        LoginActivity second = open();
        // The request time stored by the first opening keeps the second from asking again.
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void rationaleDialogAsksOnOkAndGoesOnOnNoThanks() throws Exception {
        logIn();
        // With the rationale flag set, the screen shows its dialog before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        LoginActivity activity = open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button moves on to the scan screen without requesting the permission.
        assertEquals(DeviceScanActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A month later the permit is due again.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).edit()
                .remove(app.getString(R.string.preference_notification_permission_requested_at)).commit();
        // Removing the stored request time has the same effect as a month passing, so the prompt
        // is due again.
        LoginActivity again = open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button leads to the permission request, which may only come after looper
        // work.
        waitFor(() -> shadowOf(again).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
        // The test answers the request itself, as the system would, with a grant; the screen then
        // moves on to scanning.
        again.onRequestPermissionsResult(shadowOf(again).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DeviceScanActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenTheirPagesAndTheVersionShows() {
        grantNotifications();
        LoginActivity activity = open();
        // The two arrays pair each link view with the page it must open, by index.
        int[] links = {R.id.register_link, R.id.forgot_password_link, R.id.bratedex_terms, R.id.privacy_policy};
        String[] pages = {Constants.registrationUrl, Constants.resetPasswordUrl, Constants.bratedexTerms, Constants.privacyPolicy};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            Intent browser = nextActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(pages[i], browser.getDataString());
        }
        // The version view shows the version name after the word Version.
        assertEquals("Version 9.50", ((android.widget.TextView) activity.findViewById(R.id.version)).getText().toString());
    }
}
