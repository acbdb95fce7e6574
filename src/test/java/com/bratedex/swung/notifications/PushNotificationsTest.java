/*
 * Robolectric tests of push messaging. They cover syncing the push token to the backend, the rules
 * in FcmPreferences that decide when a sync is due, the notifications shown for data messages, and
 * what PushNotificationActivity does when one of them is tapped. Backend calls run off the test
 * thread, so tests poll the inherited backend's recorded bodies with waitFor. A notification is
 * produced by handing a data map to PushMessaging.deliver and is read back from the shadow
 * NotificationManager. A tap sends the notification's content intent and builds the activity from
 * the intent that this starts.
 */
package com.bratedex.swung.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.bratedex.swung.Phone;
import com.bratedex.swung.R;
import com.bratedex.swung.util.AccessToken;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PushMessaging;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest extends Phone {

    /**
     * Path whose request bodies are counted; each sync posts one body here.
     */
    private static final String TOKENS = "/api/v1/internal/push-notification-tokens";

    /**
     * A complete data message: action decides what a tap does, and notificationType is what the
     * opening report carries; tests change single fields on the returned map.
     */
    private Map<String, String> message(String action) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "New widget");
        data.put("body", "Show your heart rate on stream");
        data.put("androidChannelId", app.getString(R.string.bratedex_news_notification_channel_id));
        data.put("action", action);
        data.put("link", "https://heartlink.example/news/widgets");
        data.put("notificationType", "feature");
        return data;
    }

    /** The notification the message showed, tapped: its content intent opens the activity. */
    private ActivityController<PushNotificationActivity> tap(Notification notification) throws Exception {
        // Sending the pending intent records the started activity, and nextActivity then gives
        // that intent to build PushNotificationActivity through resume.
        notification.contentIntent.send();
        return Robolectric.buildActivity(PushNotificationActivity.class, nextActivity()).setup();
    }

    /** Delivers the data message and gives the notification it showed. */
    private Notification show(Map<String, String> data) {
        // Clears earlier notifications so that the first one left is the one this message shows;
        // this assumes a message shows exactly one notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        PushMessaging.deliver(data);
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    @Test
    public void syncSendsThePushTokenTheAccessTokenAndTheMetadata() throws Exception {
        AccessToken token = logIn();
        FcmManager.getInstance().syncToken(app);
        // The request is sent asynchronously, so the test waits for its body instead of reading it
        // at once.
        waitFor(() -> backend.received(TOKENS).size() == 1);

        JSONObject sync = backend.received(TOKENS).get(0);
        assertEquals(PushMessaging.token(), sync.getString("fcm_token"));
        assertEquals(token.token, sync.getString("access_token"));
        assertEquals("android", sync.getJSONObject("metadata").getString("platform"));
        assertEquals("1950", sync.getJSONObject("metadata").getString("bratedex_app_version"));
    }

    @Test
    public void storedSyncStateSkipsARepeatAndALoginSyncsAgain() throws Exception {
        // Two syncs with no login: the second finds the stored state unchanged and sends nothing.
        FcmManager.getInstance().syncToken(app);
        FcmManager.getInstance().syncToken(app);
        // Logging in changes the access token, so the next sync is due again.
        logIn();
        FcmManager.getInstance().syncToken(app);
        waitFor(() -> backend.received(TOKENS).size() == 2);
        // Gives any extra request time to arrive before the count is checked.
        Thread.sleep(200);

        assertEquals(2, backend.received(TOKENS).size());
        assertFalse(backend.received(TOKENS).get(0).has("access_token"));
        assertTrue(backend.received(TOKENS).get(1).has("access_token"));
    }

    @Test
    public void syncThatNeverReachedTheBackendIsNotReportedDone() {
        // With the server stopped the request cannot succeed, and syncFcmToken is expected to
        // return false.
        backend.stop();

        assertFalse(new FcmNetworkClient().syncFcmToken(new FcmPreferences(PushMessaging.token(), null, 0L)));
    }

    @Test
    public void dataMessageShowsANotificationOnItsChannelWithOrWithoutAnImage() {
        Notification plain = show(message("open_link"));
        assertEquals(app.getString(R.string.bratedex_news_notification_channel_id), plain.getChannelId());
        assertEquals("New widget", shadowOf(plain).getContentTitle().toString());
        assertEquals("Show your heart rate on stream", shadowOf(plain).getContentText().toString());
        assertNull(plain.getLargeIcon());

        Map<String, String> withImage = message("open_link");
        // A file URI to an image in the source tree, resolved against the directory the tests run
        // in; with it the notification gets a large icon and the big-picture style.
        withImage.put("image", new File("src/main/res/drawable/fsheartconnected.png").toURI().toString());
        Notification pictured = show(withImage);
        assertEquals("New widget", shadowOf(pictured).getContentTitle().toString());
        assertNotNull(pictured.getLargeIcon());
        assertEquals(Notification.BigPictureStyle.class.getName(), pictured.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void tapOpensTheLinkAndReportsTheOpening() throws Exception {
        logIn();
        ActivityController<PushNotificationActivity> opened = tap(show(message("open_link")));

        // The activity finishes itself after starting a browser view of the message's link.
        assertTrue(opened.get().isFinishing());
        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://heartlink.example/news/widgets", browser.getDataString());
        waitFor(() -> backend.received("/api/v1/internal/bi").size() == 1);
        // The opening report is posted to the bi path under push_notification_opened and carries
        // the message's notificationType.
        JSONObject report = backend.received("/api/v1/internal/bi").get(0).getJSONObject("push_notification_opened");
        assertEquals("feature", report.getString("notification_type"));

        // An action other than open_link still finishes the activity but starts nothing.
        assertTrue(tap(show(message("unknown"))).get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void twoNotificationsEachOpenTheirOwnLink() throws Exception {
        Map<String, String> older = message("open_link");
        older.put("title", "Older");
        Map<String, String> newer = message("open_link");
        newer.put("link", "https://heartlink.example/news/wear-os");
        show(older);
        PushMessaging.deliver(newer);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The order of the shown notifications is not assumed, so the older one is picked by its
        // title.
        Notification first = "Older".equals(shadowOf(shown.get(0)).getContentTitle().toString()) ? shown.get(0) : shown.get(1);

        // Each tap must open its own message's link, so neither content intent may carry the
        // other's link.
        tap(first);
        assertEquals("https://heartlink.example/news/widgets", nextActivity().getDataString());
        tap(first == shown.get(0) ? shown.get(1) : shown.get(0));
        assertEquals("https://heartlink.example/news/wear-os", nextActivity().getDataString());
    }

    @Test
    public void shouldSyncRules() {
        AccessToken token = new AccessToken("a");
        // One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
        long week = 7L * 24 * 60 * 60 * 1000;
        FcmPreferences now = new FcmPreferences("fcm", token, week);

        assertTrue(now.shouldSync(null));
        // Access tokens compare by value here, and a stored time exactly one week away
        // (604,800,000 − 0) is not yet due.
        assertFalse(now.shouldSync(new FcmPreferences("fcm", new AccessToken("a"), 0L)));
        // A state read back from its own JSON matches, so no sync is due.
        assertFalse(now.shouldSync(FcmPreferences.of(now.toJson())));
        assertTrue(now.shouldSync(new FcmPreferences("other", token, week)));
        assertTrue(now.shouldSync(new FcmPreferences("fcm", new AccessToken("b"), week)));
        assertTrue(now.shouldSync(new FcmPreferences("fcm", null, week)));
        // A stored time of -1 is 604,800,001 ms away, one past a week, so a sync is due.
        assertTrue(now.shouldSync(new FcmPreferences("fcm", token, -1L)));
        // 2·week+1 is also 604,800,001 ms away, on the later side, so a gap of more than a week is
        // due in either direction.
        assertTrue(now.shouldSync(new FcmPreferences("fcm", token, 2 * week + 1)));
    }
}
