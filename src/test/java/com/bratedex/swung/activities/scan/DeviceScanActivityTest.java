/*
 * Robolectric tests of the device scan screen and of the list and status classes behind it. The
 * helpers set the phone's BLE feature, Bluetooth state and permissions before building
 * DeviceScanActivity. They then feed scan results by calling each LE scan callback the shadow
 * adapter holds, and idle the main looper after each step so that work the activity posts has run
 * before the views are checked. Tests read the visible layout, the list rows, the toolbar menu and
 * the intents started, through the inherited nextActivity. The last two tests use ScannedDevices
 * and ScanningStatus directly, with no activity.
 */
package com.bratedex.swung.activities.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bratedex.swung.Constants;
import com.bratedex.swung.Phone;
import com.bratedex.swung.R;
import com.bratedex.swung.activities.device.BleDeviceActivity;
import com.bratedex.swung.activities.device.ConnectedNodeActivity;
import com.bratedex.swung.activities.device.NodeWithApplicationActivity;
import com.bratedex.swung.activities.device.TroubleshootingActivity;
import com.bratedex.swung.adapters.BleScannedDevice;
import com.bratedex.swung.adapters.ConnectedNodeScannedDevice;
import com.bratedex.swung.adapters.NodeWithApplicationScannedDevice;
import com.bratedex.swung.adapters.ScannedDevices;
import com.bratedex.swung.util.PreferencesManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import standin.HeartRateMonitor;
import standin.PairedWatch;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest extends Phone {

    /**
     * Set by open and read by list, row, tap and visible, so open must run before any of those
     * helpers; a second open replaces it with a new activity.
     */
    private DeviceScanActivity scan;

    /** A phone with BLE, Bluetooth on and the scan permissions granted, then the scan screen. */
    private DeviceScanActivity open(boolean permissions, boolean bluetoothOn) {
        // Set before the activity is built so that its start-up sees BLE as present; the no-BLE
        // case turns the flag off later and builds a fresh activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With false, the activity is expected to ask for Bluetooth to be turned on with
        // ACTION_REQUEST_ENABLE instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // When false nothing is granted, which is what makes the activity show its explanation
        // dialog first.
        if (permissions) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        }
        // setup() runs the lifecycle through resume, so any scan started on resume has already
        // registered its callback when this returns.
        scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return scan;
    }

    /** The Bluetooth stack reports the device to every running LE scan. */
    private void found(BluetoothDevice device) {
        // Iterates over a copy because a callback may stop the scan while it handles the device,
        // which changes the adapter's callback collection during the loop; with no scan running
        // the loop does nothing and the device is dropped.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // Every result carries RSSI -50 and an empty scan record, so only the device itself
            // differs between calls.
            callback.onLeScan(device, -50, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return scan.findViewById(R.id.entryList);
    }

    private String row(int position) {
        // Builds a fresh row view through the adapter with no view to reuse and reads its name
        // label, so it gives the text shown on screen, e.g. "Unknown device" for a device without
        // a name, not the name stored on the item.
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(R.id.device_name)).getText().toString();
    }

    private Intent tap(int position) {
        // Clicks with no row view and uses the position as the id too; the result is the intent of
        // the next activity that click started.
        list().performItemClick(null, position, position);
        return nextActivity();
    }

    private boolean visible(int id) {
        // Throws if the id is not in the activity's layout, since findViewById then gives null.
        return scan.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void resumeScansForMonitorsAndWatchesThenShowsTheList() {
        // The third argument marks which paired watch has the app; both watches are expected in
        // the list although no scan result is fed for them.
        PairedWatch.pair("node-1", "Pixel Watch", false);
        PairedWatch.pair("node-2", "Galaxy Watch", true);
        open(true, true);
        assertTrue(visible(R.id.scanning_layout));
        // The same monitor is reported again below and must still give a single row.
        found(new HeartRateMonitor("Polar H10", "00:11:22:33:44:55", true, 90).device);
        // An address with no name set, which becomes the fourth row.
        found(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        found(new HeartRateMonitor("Polar H10", "00:11:22:33:44:55", true, 90).device);
        // Advances the clock 5 seconds, past the end of the scan, which swaps the scanning layout
        // for the list and unregisters the callback checked last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(visible(R.id.devices_list_layout));
        assertFalse(visible(R.id.scanning_layout));
        assertEquals(4, list().getAdapter().getCount());
        // Rows go by name, so the two watches and the monitor sort alphabetically and the nameless
        // device comes last.
        assertEquals("Galaxy Watch", row(0));
        assertEquals("Pixel Watch", row(1));
        assertEquals("Polar H10", row(2));
        assertEquals("Unknown device", row(3));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void menuScansStopsShowsTheVersionAndEnablesByState() {
        open(true, true);
        Menu menu = ((Toolbar) scan.findViewById(R.id.my_toolbar)).getMenu();
        assertEquals("Version 9.50", menu.findItem(R.id.menu_version).getTitle().toString());
        // While the scan started on resume is running, only stop is enabled.
        assertTrue(menu.findItem(R.id.menu_stop).isEnabled());
        assertFalse(menu.findItem(R.id.menu_scan).isEnabled());

        shadowOf(scan).clickMenuItem(R.id.menu_stop);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping with nothing found removes the callback and shows the no-devices layout; scan
        // and full scan become enabled.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(visible(R.id.no_found_layout));
        assertFalse(menu.findItem(R.id.menu_stop).isEnabled());
        assertTrue(menu.findItem(R.id.menu_scan).isEnabled() && menu.findItem(R.id.menu_full_scan).isEnabled());

        // Reported after the stop, so no callback receives it and it never reaches the list.
        found(ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"));
        PairedWatch.pair("node-1", "Pixel Watch", false);
        // The watch paired after the first scan shows up once the full scan starts, next to the
        // device that scan finds: 2 rows, the watch first and the unnamed device second with the
        // plain Bluetooth logo.
        shadowOf(scan).clickMenuItem(R.id.menu_full_scan);
        found(ShadowBluetoothDevice.newInstance("00:11:22:33:44:88"));
        ScannedDevices devices = (ScannedDevices) list().getAdapter();
        assertEquals(2, devices.getCount());
        assertEquals(R.drawable.blt_sq, (int) devices.getDevice(1).getLogoId(false));

        // Clicking the scan-all text during the full scan keeps both rows.
        scan.findViewById(R.id.scan_all_ble_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, devices.getCount());
        // Starting a normal scan from the menu empties the list at once, checked here before the
        // looper runs.
        shadowOf(scan).clickMenuItem(R.id.menu_scan);
        assertEquals(0, devices.getCount());
    }

    @Test
    public void missingPermissionsAreExplainedThenAskedBluetoothOffIsEnabledAndNoBleIsSaid() {
        open(false, true);
        // Without permissions the explanation dialog is shown first; the permission request
        // follows only after its positive button is pressed.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.getMessage().toString().startsWith("To scan for BLE devices"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(scan).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The result is handed in directly, with fine location denied and the other two granted; a
        // denial of the first permission is expected to give the toast.
        scan.onRequestPermissionsResult(1234, asked, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertEquals("Permission was denied. Bratedex won't be able to scan BLE devices.", ShadowToast.getTextOfLatestToast());

        // A second activity, with permissions granted but Bluetooth off, which replaces the one in
        // scan.
        open(true, false);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scan).getNextStartedActivityForResult().intent.getAction());

        // A phone without BLE: the screen says so, and neither resume nor pause scans.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Built and paused with BLE absent; the expected toast is read straight afterwards.
        Robolectric.buildActivity(DeviceScanActivity.class).setup().pause();
        assertEquals("Bluetooth is no supported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowOpensTheDevicesScreen() {
        PairedWatch.pair("node-1", "Pixel Watch", false);
        PairedWatch.pair("node-2", "Galaxy Watch", true);
        open(true, true);
        found(new HeartRateMonitor("Polar H10", "00:11:22:33:44:55", true, 90).device);

        // Rows follow the sorted order set up above: the watch with the app, the watch without it,
        // then the monitor; each tap is read off as the next started intent.
        Intent watchWithApp = tap(0);
        assertEquals(NodeWithApplicationActivity.class.getName(), watchWithApp.getComponent().getClassName());
        // Only the watch with the app is checked for the node id extra.
        assertEquals("node-2", watchWithApp.getStringExtra(BleDeviceActivity.EXTRAS_NODE_ID));
        assertEquals(ConnectedNodeActivity.class.getName(), tap(1).getComponent().getClassName());
        Intent monitor = tap(2);
        assertEquals(BleDeviceActivity.class.getName(), monitor.getComponent().getClassName());
        assertEquals("Polar H10", monitor.getStringExtra(BleDeviceActivity.EXTRAS_DEVICE_NAME));
        assertEquals("00:11:22:33:44:55", monitor.getStringExtra(BleDeviceActivity.EXTRAS_DEVICE_ADDRESS));
    }

    @Test
    public void lastConnectedMonitorOpensByItselfAndStopsTheScan() {
        // Storing this address before the screen opens makes a matching scan result open the
        // device screen without a tap.
        PreferencesManager.setLastConnectedMonitorAddress(app, "00:11:22:33:44:55");
        open(true, true);
        found(new HeartRateMonitor("Polar H10", "00:11:22:33:44:55", true, 90).device);

        assertEquals("00:11:22:33:44:55", nextActivity().getStringExtra(BleDeviceActivity.EXTRAS_DEVICE_ADDRESS));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The matching monitor is not added to the list, so the list stays empty after the scan
        // stops.
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void linksOpenTroubleshootingContactAndCompatibleDevices() {
        open(true, true);
        scan.findViewById(R.id.troubleshooting_link).performClick();
        assertEquals(TroubleshootingActivity.class.getName(), nextActivity().getComponent().getClassName());
        scan.findViewById(R.id.get_device_text).performClick();
        assertEquals(Constants.compatibleDevice, nextActivity().getDataString());
        TextView text = scan.findViewById(R.id.troubleshooting_text);
        // The test relies on the first span returned by getSpans leading to troubleshooting and
        // the second to the contact page.
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        spans[0].onClick(text);
        assertEquals(TroubleshootingActivity.class.getName(), nextActivity().getComponent().getClassName());
        spans[1].onClick(text);
        assertEquals(Constants.contactUrl, nextActivity().getDataString());
    }

    @Test
    public void listIsSortedByNameWithoutDuplicatesAndAWatchWithTheAppReplacesTheConnectedOne() {
        // Used without an activity, so rows are checked through getDevice instead of views.
        ScannedDevices devices = new ScannedDevices(app);
        BluetoothDevice hrm = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
        shadowOf(hrm).setName("hrm");
        BluetoothDevice band = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
        shadowOf(band).setName("Band");
        PairedWatch watch = PairedWatch.pair("node-1", "Watch", true);

        // An address with no name set, so it sorts last with a null name.
        devices.addDevice(new BleScannedDevice(ShadowBluetoothDevice.newInstance("00:00:00:00:00:03"), -40, true));
        devices.addDevice(new BleScannedDevice(hrm, -40, true));
        // The same device again with a weaker RSSI; it must not make a second row.
        devices.addDevice(new BleScannedDevice(hrm, -70, true));
        // The third argument differs here; the logo checks below show that true gives the heart
        // logo and false the plain Bluetooth one.
        devices.addDevice(new BleScannedDevice(band, -40, false));
        devices.addDevice(new ConnectedNodeScannedDevice(watch));
        // A with-app entry for the same watch replaces the connected one, and the connected entry
        // added after it does not take the row back.
        devices.addDevice(new NodeWithApplicationScannedDevice(watch));
        devices.addDevice(new ConnectedNodeScannedDevice(watch));

        List<String> names = new ArrayList<>();
        for (int i = 0; i < devices.getCount(); i++) {
            names.add(devices.getDevice(i).getName());
        }
        // Ordering ignores case: in plain char order "Watch" would come before "hrm", since 'W' is
        // 87 and 'h' is 104, yet hrm is second here; the nameless device is last.
        assertEquals(Arrays.asList("Band", "hrm", "Watch", null), names);
        assertTrue(devices.getDevice(2) instanceof NodeWithApplicationScannedDevice);
        // getLogoId(true) gives the white variant of a logo.
        assertEquals(R.drawable.blt_sq_white, (int) devices.getDevice(0).getLogoId(true));
        assertEquals(R.drawable.heart_sq, (int) devices.getDevice(1).getLogoId(false));
        assertEquals(R.drawable.watch_sq_white, (int) devices.getDevice(2).getLogoId(true));
    }

    @Test
    public void scanningStatusReportsProgressAndNoDevicesOnlyWhenAScanEndsEmpty() {
        List<String> calls = new ArrayList<>();
        ScanningStatus status = new ScanningStatus(new FullScannerDelegate() {
            @Override
            public void noFoundDevices() {
                calls.add("none");
            }

            @Override
            public void showScanningProgress() {
                calls.add("progress");
            }
        });
        // Stopping when nothing was scanning calls neither delegate method.
        status.setScanning(ScanningAction.STOPPED, 0, false);
        assertFalse(status.isScanning());
        // A scan starting reports progress.
        status.setScanning(ScanningAction.HEART_RATE_SERVICE_SCAN, 0, false);
        assertTrue(status.isScanning() && status.isHeartRateServiceScan());
        // A scan ending with 0 devices reports "none".
        status.setScanning(ScanningAction.STOPPED, 0, false);
        status.setScanning(ScanningAction.FULL_SCAN, 0, false);
        assertFalse(status.isHeartRateServiceScan());
        // Ending with 2 devices reports nothing.
        status.setScanning(ScanningAction.STOPPED, 2, false);
        status.setScanning(ScanningAction.FULL_SCAN, 0, false);
        // With the last argument true an empty stop reports nothing either, so only progress calls
        // follow the single "none".
        status.setScanning(ScanningAction.STOPPED, 0, true);

        assertEquals(Arrays.asList("progress", "none", "progress", "progress"), calls);
    }
}
