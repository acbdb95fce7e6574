/*
 * Robolectric tests of the phone's side of watch login. A paired watch that asks for the access
 * token gets it, or gets an invalidation notice once the stored login is removed. Opening the
 * screen of a watch with the app pushes the token to that watch, and logging out from the scan
 * screen notifies watches with the app. PairedWatch records in received each message the phone
 * sends it, and the tests decode those messages as UTF-8 JSON.
 */
package com.bratedex.swung.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bratedex.swung.Phone;
import com.bratedex.swung.R;
import com.bratedex.swung.activities.device.BleDeviceActivity;
import com.bratedex.swung.activities.device.NodeWithApplicationActivity;
import com.bratedex.swung.activities.scan.DeviceScanActivity;
import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.PreferencesManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PairedWatch;

@RunWith(RobolectricTestRunner.class)
public class WatchLoginTest extends Phone {

    private static JSONObject body(PairedWatch.Message message) throws Exception {
        return new JSONObject(new String(message.data, StandardCharsets.UTF_8));
    }

    @Test
    public void watchRequestGetsTheTokenOrTheInvalidationNotice() throws Exception {
        PairedWatch watch = PairedWatch.pair("node-2", "Galaxy Watch", true);
        AccessToken token = logIn();
        watch.send(WearCommunication.ACCESS_TOKEN_FROM_WEARABLE_REQUEST, new byte[0]);
        // A path the phone does not handle gets no reply, which is why only one message is
        // received.
        watch.send("SOMETHING_ELSE", new byte[0]);

        assertEquals(1, watch.received.size());
        assertEquals(WearCommunication.ACCESS_TOKEN_FROM_WEARABLE_RESPONSE, watch.received.get(0).path);
        assertEquals("1", body(watch.received.get(0)).getString("version"));
        assertEquals(token.token, body(watch.received.get(0)).getString("access_token"));

        // After the stored login is removed, the same request is answered on the invalidation path
        // with an empty JSON object.
        PreferencesManager.remove(app);
        watch.send(WearCommunication.ACCESS_TOKEN_FROM_WEARABLE_REQUEST, new byte[0]);
        assertEquals(WearCommunication.ACCESS_TOKEN_FROM_HANDHELD_INVALIDATED_NOTIFICATION, watch.received.get(1).path);
        assertEquals(0, body(watch.received.get(1)).length());
    }

    @Test
    public void openingAWatchWithTheAppSendsItTheToken() throws Exception {
        PairedWatch withApp = PairedWatch.pair("node-2", "Galaxy Watch", true);
        PairedWatch without = PairedWatch.pair("node-1", "Pixel Watch", false);
        AccessToken token = logIn();
        // The intent carries only the device name; the test expects the token to reach the watch
        // paired under that name and not the other watch.
        Robolectric.buildActivity(NodeWithApplicationActivity.class, new Intent(app, NodeWithApplicationActivity.class)
                .putExtra(BleDeviceActivity.EXTRAS_DEVICE_NAME, "Galaxy Watch")).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WearCommunication.ACCESS_TOKEN_FROM_WEARABLE_RESPONSE, withApp.received.get(0).path);
        assertEquals(token.token, body(withApp.received.get(0)).getString("access_token"));
        assertTrue(without.received.isEmpty());
    }

    @Test
    public void logoutTellsEveryWatchWithTheApp() throws Exception {
        PairedWatch withApp = PairedWatch.pair("node-2", "Galaxy Watch", true);
        PairedWatch without = PairedWatch.pair("node-1", "Pixel Watch", false);
        logIn();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        shadowOf(scan).clickMenuItem(R.id.logout);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one message goes to the watch with the app, and none to the watch without it.
        assertEquals(1, withApp.received.size());
        assertEquals(WearCommunication.ACCESS_TOKEN_FROM_HANDHELD_INVALIDATED_NOTIFICATION, withApp.received.get(0).path);
        assertTrue(without.received.isEmpty());
    }
}
