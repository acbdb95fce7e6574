/*
 * Robolectric tests of the heart-rate path, from a Bluetooth monitor through BleService to the
 * screens, the notification and the backend; the file also tests the measurement parser and the
 * queue that carries readings. open logs in, grants the Bluetooth permissions and builds a
 * HeartRateMonitor. It then starts BleDeviceActivity with the intent a scanned device gives, runs
 * the BleService that the activity asked for, and waits for the GATT link. Tests then push
 * readings with monitor.beat or drop the link with linkLost. They poll the views, the notification
 * text and backend.received until the expected state shows.
 */
package com.bratedex.swung;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bratedex.swung.activities.device.BleDeviceActivity;
import com.bratedex.swung.activities.device.FullScreenHearRateActivity;
import com.bratedex.swung.activities.login.LoginActivity;
import com.bratedex.swung.adapters.BleScannedDevice;
import com.bratedex.swung.network.HeartData;
import com.bratedex.swung.network.RemoteLogsNtw;
import com.bratedex.swung.network.RevokeTokenNtw;
import com.bratedex.swung.util.BleHeartRateSensorUtils;
import com.bratedex.swung.util.CleaningQueueExecutor;
import com.bratedex.swung.util.PreferencesManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.HeartRateMonitor;

@RunWith(RobolectricTestRunner.class)
public class HeartRateRelayTest extends Phone {

    /**
     * Set anew by open in every test that calls it; the helpers text and notificationText rely on
     * screen being set.
     */
    private HeartRateMonitor monitor;
    private ActivityController<BleDeviceActivity> screen;
    private ServiceController<BleService> service;

    /** Opens the monitor's screen as the scan screen does and runs the service it starts. */
    private BleDeviceActivity open(String name, boolean heartRateService) throws Exception {
        // Logs in first, since readings are posted and checked against the stored token.
        logIn();
        // Both Bluetooth permissions are granted before the screen opens, so scanning and
        // connecting are not held up by a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The last argument is the battery level the monitor reports; batteryLevelIsShownAndStored
        // expects 87 back.
        monitor = new HeartRateMonitor(name, "00:11:22:33:44:55", heartRateService, 87);
        screen = Robolectric.buildActivity(BleDeviceActivity.class,
                new BleScannedDevice(monitor.device, -60, true).getActivity(app)).setup();
        // The activity only asks for the service and Robolectric does not run it. So the test
        // builds it from the next started-service intent, then calls create and startCommand
        // itself.
        service = Robolectric.buildService(BleService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // gatt() can still be null before the service connects, so it is checked before the
        // connection state is read.
        waitFor(() -> monitor.gatt() != null && shadowOf(monitor.gatt()).isConnected());
        return screen.get();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** The service's ongoing notification as the status bar shows it now. */
    private String notificationText() {
        // Reads the first notification the manager holds; these tests take it to be the service's
        // ongoing one.
        return shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0))
                .getContentText().toString();
    }

    @Test
    public void serviceRunsInTheForegroundConnectsAndEnablesNotifications() throws Exception {
        open("Polar H10", true);

        assertEquals("Connected to BLE device.", notificationText());
        // Notifications are on once the heart-rate characteristic's configuration descriptor holds
        // ENABLE_NOTIFICATION_VALUE.
        BluetoothGattDescriptor configuration = monitor.gatt().getService(UUIDConstants.heartRateServiceId)
                .getCharacteristic(UUIDConstants.heartRateCharacteristicId)
                .getDescriptor(UUIDConstants.characteristicsConfigurationDescriptor);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, configuration.getValue());
    }

    @Test
    public void eachReadingIsSentShownAndNotifiedAndTheMonitorIsReportedOnce() throws Exception {
        open("Polar H10", true);
        monitor.beat(72);
        // Waiting on both the view and the notification avoids asserting while the notification
        // still shows older text.
        waitFor(() -> "72".equals(text(R.id.heartrate_value)) && "Beats per minute - 72".equals(notificationText()));
        monitor.beat(75);
        waitFor(() -> "75".equals(text(R.id.heartrate_value)));

        assertEquals("Connected", text(R.id.network_state));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.heartrate_value).getVisibility());
        // Body 0 is the first post, so it carries the first reading, 72, in data.heart_rate.
        assertEquals(72, backend.received("/api/v1/data").get(0).getJSONObject("data").getInt("heart_rate"));
        // Two readings but one bi event: the monitor_connected report goes once, not once per
        // reading.
        assertEquals(1, backend.received("/api/v1/internal/bi").size());
        assertEquals("Polar H10", backend.received("/api/v1/internal/bi").get(0)
                .getJSONObject("monitor_connected").getString("name"));
        // Each data post's response must be closed; this is checked through the shared client's
        // connection pool.
        waitForResponsesClosed();
    }

    @Test
    public void batteryLevelIsShownAndStored() throws Exception {
        open("Polar H10", true);
        // The battery view shows the level given to the monitor in open, followed by a percent
        // sign.
        waitFor(() -> "87 %".equals(text(R.id.battery_value)));

        // A default of -1 tells a missing preference apart from a stored level.
        assertEquals(87, app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.preference_battery_level), -1));
    }

    @Test
    public void monitorWithoutTheHeartRateServiceSaysSo() throws Exception {
        open("Thermometer", false);

        // Without the heart-rate service, the connection-state text explains this instead of a
        // value appearing.
        waitFor(() -> app.getString(R.string.no_heart_rate_service_support).equals(text(R.id.connection_state)));
    }

    @Test
    public void disconnectShowsItHidesTheValueAndConnectsAgain() throws Exception {
        open("Polar H10", true);
        monitor.beat(70);
        waitFor(() -> "70".equals(text(R.id.heartrate_value)));
        // Kept so that, after the drop, the test can check that reconnecting makes a new GATT
        // object rather than reusing this one.
        BluetoothGatt first = monitor.gatt();
        monitor.linkLost();
        String disconnected = app.getString(R.string.disconnected);
        // The disconnect shows before the new connection comes up: one main-looper task at a time.
        while (!shadowOf(monitor.gatt()).isConnected() && !disconnected.equals(text(R.id.connection_state))) {
            // One task per step lets the loop stop as soon as either state appears. A full idle
            // could also run the reconnect and pass over the disconnected text.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        // If the loop ended because the link came back first, the disconnected text would be
        // missing and this assert fails.
        assertEquals(disconnected, text(R.id.connection_state));
        // The value view is GONE while the monitor is disconnected.
        assertEquals(View.GONE, screen.get().findViewById(R.id.heartrate_value).getVisibility());
        // The new GATT object shows the link was made again rather than resumed.
        assertNotSame(first, monitor.gatt());
        waitFor(() -> app.getString(R.string.connected).equals(text(R.id.connection_state)));
        monitor.beat(71);
        waitFor(() -> "71".equals(text(R.id.heartrate_value)));
    }

    @Test
    public void miBandGoesThroughThePollingFlow() throws Exception {
        open("Mi Smart Band 6", true);
        // The Mi band gets its own connecting text, and the slow-connection note and the advice
        // text become visible.
        waitFor(() -> app.getString(R.string.connecting_mi_band).equals(text(R.id.connection_state)));

        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.mi_band_slow_connection_info).getVisibility());
        assertTrue(text(R.id.mi_band_is_shit_heart_rate_monitor).contains("recommended heart rate monitors"));
        monitor.beat(64);
        waitFor(() -> "64".equals(text(R.id.heartrate_value)));

        // A new connection goes through the polling flow again, though data came on the last one.
        long polls = miBandPolls();
        monitor.linkLost();
        waitFor(() -> miBandPolls() > polls);
        monitor.beat(66);
        waitFor(() -> "66".equals(text(R.id.heartrate_value)));
    }

    /**
     * Counts every ACTION_GATT_MI_BAND_CONNECTING broadcast sent so far. The shadow keeps all
     * broadcast intents, so this count only grows.
     */
    private long miBandPolls() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> BleService.ACTION_GATT_MI_BAND_CONNECTING.equals(intent.getAction())).count();
    }

    @Test
    public void revokedTokenLogsTheUserOut() throws Exception {
        open("Polar H10", true);
        // Revokes the stored token at the backend and waits for that, so the next reading is
        // posted with a token the backend refuses.
        new RevokeTokenNtw(PreferencesManager.getAccessToken(app)).execute().get();
        // The refused post logs the user out: the login screen starts and the stored token is
        // cleared.
        monitor.beat(80);

        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertNull(PreferencesManager.getAccessToken(app));
    }

    @Test
    public void leavingStopsTheServiceAndBackForgetsTheMonitor() throws Exception {
        open("Polar H10", true);
        // Waits until the address is stored, so its removal below comes from leaving the screen
        // and not from timing.
        waitFor(() -> app.getString(R.string.connected).equals(text(R.id.connection_state))
                && monitor.device.getAddress().equals(PreferencesManager.getLastConnectedMonitorAddress(app)));

        // Back, then the rest of the lifecycle. Back clears the last monitor address, and leaving
        // the screen stops the service.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        assertNull(PreferencesManager.getLastConnectedMonitorAddress(app));
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Taken before destroy, so the GATT the service closes can still be checked afterwards.
        BluetoothGatt gatt = monitor.gatt();
        service.destroy();
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void fullScreenShowsEachValueTheReconnectingStateAndClosesOnTap() throws Exception {
        // The tap starts the full-screen activity, but Robolectric does not launch it, so the test
        // builds it from the started intent.
        open("Polar H10", true).findViewById(R.id.full_screen_entry).performClick();
        Intent fullScreen = nextActivity();
        FullScreenHearRateActivity activity = Robolectric.buildActivity(FullScreenHearRateActivity.class, fullScreen).setup().get();
        TextView value = activity.findViewById(R.id.heartrate_value);
        monitor.beat(90);
        waitFor(() -> "90".equals(value.getText().toString()));
        // getCreatedFromResId shows which drawable the heart image holds: the connected image
        // while readings come in.
        assertEquals(R.drawable.fsheartconnected,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.heartrate_image)).getDrawable()).getCreatedFromResId());

        monitor.linkLost();
        // After the link drops, the reconnecting label shows, the value turns INVISIBLE rather
        // than GONE, and the image changes.
        waitFor(() -> activity.findViewById(R.id.reconnectingLabel).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, value.getVisibility());
        assertEquals(R.drawable.fsheartreconnecting,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.heartrate_image)).getDrawable()).getCreatedFromResId());
        // A tap anywhere on the exit layout finishes the full-screen activity.
        activity.findViewById(R.id.exitFsLayout).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readingsQueuedBehindASlowSendGiveWayToTheLatest() throws Exception {
        CleaningQueueExecutor queue = new CleaningQueueExecutor(RemoteLogsNtw.getInstance(app), "test");
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch sent = new CountDownLatch(1);
        List<Integer> handled = new CopyOnWriteArrayList<>();
        // The first task blocks until sent is counted down; 71 and 72 are queued while it runs.
        queue.execute(() -> {
            sending.countDown();
            try {
                sent.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            handled.add(70);
        });
        // Waits until the first task is running, so the next two queue up behind it.
        sending.await();
        queue.execute(() -> handled.add(71));
        queue.execute(() -> handled.add(72));
        sent.countDown();
        // Two entries only: 70 from the running task and 72, the latest queued one, while 71 gives
        // way and never runs.
        waitFor(() -> handled.size() == 2);

        assertEquals(List.of(70, 72), handled);
    }

    @Test
    public void measurementFormat() {
        // Flags 0x00: 8-bit rate 72 and no RR field, so the interval is 0.
        assertReading(72, 0, 0x00, 72);
        // Flags 0x01: 16-bit little-endian rate, 0x2c + 0x01 * 256 = 300.
        assertReading(300, 0, 0x01, 0x2c, 0x01);
        // Flags 0x10: rate 60, then RR 0x0400 = 1024 units of 1/1024 s, which is 1024 * 1000 /
        // 1024 = 1000 ms.
        assertReading(60, 1000, 0x10, 60, 0x00, 0x04);
        // 16-bit heart rate, energy expended, then RR intervals: the first RR interval counts.
        assertReading(256, 500, 0x19, 0x00, 0x01, 0x10, 0x00, 0x00, 0x02, 0x00, 0x04);
    }

    /**
     * Puts the bytes into a notify characteristic, parses it and compares both fields exactly,
     * with a delta of 0. For 0x19 (bits 0, 3 and 4) the rate is 0x0100 = 256 and two energy bytes
     * are skipped. The first RR is 0x0200 = 512 units, or 500 ms, and the second RR is ignored.
     */
    private static void assertReading(double heartRate, double interval, int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUIDConstants.heartRateCharacteristicId,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so int values up to 0xff give the intended byte.
            value[i] = (byte) bytes[i];
        }
        characteristic.setValue(value);
        HeartData data = BleHeartRateSensorUtils.get(characteristic);
        assertEquals(heartRate, data.heartRate, 0);
        assertEquals(interval, data.interval, 0);
    }
}
