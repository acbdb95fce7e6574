/*
 * Scans for nearby Bluetooth LE devices and connected wearable nodes, lists them, and opens a
 * device screen when one is picked. onResume creates the list adapter via init and, once
 * permissions and Bluetooth are ready, calls startScan. startScan posts a delayed stopScan and
 * records the mode in ScanningStatus, whose delegate switches between the scanning, not-found and
 * list layouts. The LE callback and the node-query listeners all add to the one shared adapter. A
 * result whose address matches the last connected monitor bypasses the list and opens that device
 * at once. onPause stops scanning and empties the list.
 */
package com.bratedex.swung.activities.scan;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import com.bratedex.swung.BuildConfig;
import com.bratedex.swung.Constants;
import com.bratedex.swung.R;
import com.bratedex.swung.UUIDConstants;
import com.bratedex.swung.activities.device.TroubleshootingActivity;
import com.bratedex.swung.adapters.BleScannedDevice;
import com.bratedex.swung.adapters.ConnectedNodeScannedDevice;
import com.bratedex.swung.adapters.NodeWithApplicationScannedDevice;
import com.bratedex.swung.adapters.ScannedDevice;
import com.bratedex.swung.adapters.ScannedDevices;
import com.bratedex.swung.notifications.FcmManager;
import com.bratedex.swung.util.ActionBarListActivity;
import com.bratedex.swung.util.LogoutUtils;
import com.bratedex.swung.util.PreferencesManager;
import com.bratedex.swung.wear.WearCommunication;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceScanActivity extends ActionBarListActivity {

    /**
     * Request code for the Bluetooth-enable screen, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the runtime permission dialog, matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1234;
    // Stops scanning after 5 seconds.
    private static final long SCAN_PERIOD = 5000;

    /**
     * Stays null when the LE feature or adapter is absent; startScan reaches it only after
     * notFulfilledPermissions returned false, which requires it to be non-null.
     */
    private BluetoothAdapter bluetooth;
    /**
     * Created once by init from onResume and reused across resumes; the scan, stop and menu paths
     * use it without a null check, so they rely on onResume having run.
     */
    private ScannedDevices leDeviceListAdapter;
    /**
     * Carries only the delayed stop posted by startScan; stopScan removes everything queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Last scan mode; the LE callback reads it to drop late results and the menu reads it to
     * enable or disable items.
     */
    private ScanningStatus mScanning;
    private NodeClient nodeClient;

    private ConstraintLayout noFoundLayout;
    private ConstraintLayout scanningLayout;
    private ConstraintLayout devicesListLayout;

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Hops to the UI thread so that the adapter and mScanning are only touched there, the same
        // thread that stopScan runs on.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(() -> {
                // Results still queued when the scan stopped are dropped.
                if (!mScanning.isScanning()) {
                    return;
                }
                // The address is compared with the stored last monitor address, so a known monitor
                // is opened directly; startDeviceActivity stops the scan first.
                if (device.getAddress() != null && device.getAddress().equals(PreferencesManager.getLastConnectedMonitorAddress(DeviceScanActivity.this))) {
                    // The heart-rate flag tells the list entry whether it came from the
                    // service-filtered scan.
                    startDeviceActivity(new BleScannedDevice(device, rssi, mScanning.isHeartRateServiceScan()));
                } else {
                    leDeviceListAdapter.addDevice(new BleScannedDevice(device, rssi, mScanning.isHeartRateServiceScan()));
                }
            });
        }
    };

    /**
     * Layouts are looked up before mScanning exists, and mScanning is created last, because its
     * delegate switches those layouts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("DeviceScanActivity", "ON_CREATE");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_beta);

        noFoundLayout = findViewById(R.id.no_found_layout);
        scanningLayout = findViewById(R.id.scanning_layout);
        devicesListLayout = findViewById(R.id.devices_list_layout);

        initDevicesList();

        initTroubleshootingLink();
        initComaptibleLink();

        initToolbar();

        initBluetooth();

        initScanAllBleDevicesLabel();

        nodeClient = Wearable.getNodeClient(this);

        // Maps ScanningStatus events onto layout switches: a scan start shows progress, and a scan
        // that ends empty shows the not-found layout.
        mScanning = new ScanningStatus(new FullScannerDelegate() {
            @Override
            public void noFoundDevices() {
                showNoFoundDevicesLayout();
            }

            @Override
            public void showScanningProgress() {
                setScanningProgress();
            }
        });

        FcmManager.getInstance().syncToken(this);
    }

    /**
     * Starts a full scan on tap; unlike the menu's full scan, it does not clear the current list
     * first.
     */
    private void initScanAllBleDevicesLabel() {
        TextView tv = findViewById(R.id.scan_all_ble_text);
        tv.setClickable(true);
        tv.setOnClickListener(v -> DeviceScanActivity.this.startScan(true));
    }

    /**
     * Shows only the not-found layout and hides the other two.
     */
    private void showNoFoundDevicesLayout() {
        noFoundLayout.setVisibility(View.VISIBLE);
        scanningLayout.setVisibility(View.GONE);
        devicesListLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("DeviceScanActivity", "ON_DESTROY");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Leaves bluetooth null when the LE feature is missing; a toast is shown in that case and also
     * when the manager returns no adapter.
     */
    private void initBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetooth = bluetoothManager.getAdapter();

        if (bluetooth == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the troubleshooting text into two clickable spans: one opens TroubleshootingActivity,
     * the other opens Constants.contactUrl with ACTION_VIEW.
     */
    private void initDevicesList() {
        TextView troubelshootingText = findViewById(R.id.troubleshooting_text);
        troubelshootingText.setClickable(true);

        createLink(troubelshootingText, "Read troubleshooting or contact us",
                "troubleshooting", new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Intent intent = new Intent(textView.getContext(), TroubleshootingActivity.class);
                        startActivity(intent);
                    }
                },
                "contact us",
                new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Uri source = Uri.parse(Constants.contactUrl);

                        Intent goToWebsite = new Intent(Intent.ACTION_VIEW, source);
                        startActivity(goToWebsite);
                    }
                }
        );
    }

    /**
     * A click anywhere on this view opens TroubleshootingActivity.
     */
    private void initTroubleshootingLink() {
        TextView findCompatibleDeviceText = findViewById(R.id.troubleshooting_link);
        findCompatibleDeviceText.setClickable(true);
        findCompatibleDeviceText.setMovementMethod(LinkMovementMethod.getInstance());
        findCompatibleDeviceText.setOnClickListener(
                v -> startActivity(new Intent(DeviceScanActivity.this, TroubleshootingActivity.class)));
    }

    /**
     * A click anywhere on this view opens Constants.compatibleDevice with ACTION_VIEW.
     */
    private void initComaptibleLink() {
        TextView findCompatibleDeviceText = findViewById(R.id.get_device_text);
        findCompatibleDeviceText.setClickable(true);
        findCompatibleDeviceText.setMovementMethod(LinkMovementMethod.getInstance());
        findCompatibleDeviceText.setOnClickListener(
                v -> {
                    Uri source = Uri.parse(Constants.compatibleDevice);

                    Intent goToWebsite = new Intent(Intent.ACTION_VIEW, source);
                    startActivity(goToWebsite);
                });
    }

    /**
     * Uses the layout's toolbar as the action bar with an empty title.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
    }

    /**
     * Rebuilt on each invalidateOptionsMenu call. While a scan runs only Stop is enabled;
     * otherwise only the two scan items are enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_scan_menu, menu);

        MenuItem versionItem = menu.findItem(R.id.menu_version);
        // Shows the app version as a disabled menu entry.
        versionItem.setTitle("Version " + BuildConfig.VERSION_NAME);
        versionItem.setEnabled(false);

        if (!mScanning.isScanning()) {
            menu.findItem(R.id.menu_stop).setEnabled(false);
            menu.findItem(R.id.menu_scan).setEnabled(true);
            menu.findItem(R.id.menu_full_scan).setEnabled(true);
        } else {
            menu.findItem(R.id.menu_stop).setEnabled(true);
            menu.findItem(R.id.menu_scan).setEnabled(false);
            menu.findItem(R.id.menu_full_scan).setEnabled(false);
        }
        return true;
    }

    /**
     * Both scan items clear the list before scanning. Stop passes true, which skips
     * ScanningStatus's not-found callback, but showSuccessfulDevicesList still picks the layout
     * from the device count.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                leDeviceListAdapter.clear();
                startScan(false);
                break;
            case R.id.menu_full_scan:
                leDeviceListAdapter.clear();
                startScan(true);
                break;
            case R.id.menu_stop:
                stopScan(true);
                break;
            case R.id.logout:
                LogoutUtils.logout(this);
                break;
        }
        return true;
    }

    /**
     * Every resume makes sure the adapter exists and then starts a heart-rate-service scan, unless
     * a permission dialog or Bluetooth-enable request has to come first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        init();

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!notFulfilledPermissions()) {
            startScan(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Bluetooth enable request was not cancelled.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_CANCELED) {
            // Only refreshes the adapter and menu; the scan itself starts from the following
            // onResume.
            init();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops without the not-found report and empties the list, so a later resume starts a fresh
     * list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopScan(false);

        if (leDeviceListAdapter != null) {
            leDeviceListAdapter.clear();
            leDeviceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null device is ignored. A running scan is stopped first so that the callback cannot add or
     * open further devices; the device itself builds the intent for its screen.
     */
    void startDeviceActivity(final ScannedDevice device) {
        if (null == device) {
            return;
        }

        if (mScanning.isScanning()) {
            stopScan(false);
        }

        startActivity(device.getActivity(this));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Maps the tapped row to its entry in the shared adapter.
        final ScannedDevice device = leDeviceListAdapter.getDevice(position);
        startDeviceActivity(device);
    }

    /**
     * Creates the adapter only on the first call; each call refreshes the menu's enabled items.
     */
    private void init() {
        // Initializes list view adapter.
        if (leDeviceListAdapter == null) {
            leDeviceListAdapter = new ScannedDevices(getBaseContext());
            setListAdapter(leDeviceListAdapter);
        }
        invalidateOptionsMenu();
    }

    /**
     * Shows only the scanning layout and hides the other two.
     */
    private void setScanningProgress() {
        scanningLayout.setVisibility(View.VISIBLE);
        noFoundLayout.setVisibility(View.GONE);
        devicesListLayout.setVisibility(View.GONE);
    }

    /**
     * Picks the list layout when at least one device was found; otherwise it shows the not-found
     * layout.
     */
    private void showSuccessfulDevicesList() {
        if (leDeviceListAdapter.getCount() > 0) {
            scanningLayout.setVisibility(View.GONE);
            noFoundLayout.setVisibility(View.GONE);
            devicesListLayout.setVisibility(View.VISIBLE);
        } else {
            showNoFoundDevicesLayout();
        }
    }

    /**
     * Order matters: readiness is checked first, then the stop is scheduled, and the status is set
     * before any result arrives so that the callback accepts results. A scan started at 0 ms is
     * stopped by the posted task at 5000 ms unless stopScan runs earlier and clears it. Both modes
     * add connected wearable nodes, and their task listeners fill the list asynchronously.
     */
    void startScan(final Boolean fullScan) {
        if (notFulfilledPermissions()) {
            return;
        }

        // Stops scanning after a pre-defined scan period.
        handler.postDelayed(() -> {
            stopScan(false);
            invalidateOptionsMenu();
        }, SCAN_PERIOD);
        // For a scanning action the device count is ignored, and the delegate switches to the
        // progress layout.
        mScanning.setScanning(fullScan ? ScanningAction.FULL_SCAN : ScanningAction.HEART_RATE_SERVICE_SCAN, leDeviceListAdapter.getCount(), false);

        if (fullScan) {
            Log.i("StartScan", "going to scan");
            nodeClient.getConnectedNodes().addOnSuccessListener(nodes -> {
                Log.i("StartScan", "callback invoked");
                for (Node node : nodes) {
                    leDeviceListAdapter.addDevice(new ConnectedNodeScannedDevice(node));
                }
            });
            // A full scan passes no filter, so every advertising LE device reaches the callback.
            bluetooth.startLeScan(mLeScanCallback);
        } else {

            nodeClient.getConnectedNodes().addOnSuccessListener(nodes -> {
                Log.i("StartScan", "callback invoked");
                for (Node node : nodes) {
                    leDeviceListAdapter.addDevice(new ConnectedNodeScannedDevice(node));
                }
            });
            // The heart-rate scan also lists nodes that WearCommunication reports as running the
            // app.
            var wearCommunication = new WearCommunication();
            var nodesWithApplicationTask = wearCommunication.nodesWithBratedexApplication(this);
            nodesWithApplicationTask.addOnSuccessListener(capabilityInfo -> {
                for (final var node : capabilityInfo.getNodes()) {
                    leDeviceListAdapter.addDevice(new NodeWithApplicationScannedDevice(node));
                }
                Log.i("DeviceScanActivityCa", capabilityInfo.toString());
            });
            // Restricts the LE scan to devices that advertise the heart-rate service UUID.
            UUID[] serviceToFindList = {UUIDConstants.heartRateServiceId};
            bluetooth.startLeScan(serviceToFindList, mLeScanCallback);
        }
        // Refreshes the list for entries that are already present when a scan starts without
        // clearing.
        leDeviceListAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * The status is set first, so any results still queued on the UI thread see a stopped state
     * and are dropped. With showFound false and an empty list, a scan that was running fires the
     * not-found callback. The null check covers calls from onPause when no adapter exists.
     */
    private void stopScan(boolean showFound) {
        mScanning.setScanning(ScanningAction.STOPPED, leDeviceListAdapter.getCount(), showFound);
        // A stop still pending from this scan would end the next one early.
        handler.removeCallbacksAndMessages(null);
        showSuccessfulDevicesList();
        if (bluetooth != null) {
            bluetooth.stopLeScan(mLeScanCallback);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                // The map is seeded with fine location as granted, so a request that did not
                // include it, such as one with only the Bluetooth permissions, raises no toast.
                // Only a denied fine location is reported, and no scan is started from here.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission was denied. Bratedex won't be able to scan BLE devices.", Toast.LENGTH_SHORT).show();
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }
    }

    /**
     * Returns true when the scan must wait: a permission dialog was shown, a Bluetooth-enable
     * request was launched, or there is no adapter. Returns false when ready or when the enable
     * request threw.
     */
    private boolean notFulfilledPermissions() {
        List<String> permissions = new ArrayList<>();
        String message;
        // Fine location is a runtime permission from Android M onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // From Android S both Bluetooth permissions are requested together if either one is
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (this.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }

        // Returns true whether the user picks OK or Cancel. OK opens the system request, and
        // Cancel only closes the dialog.
        if (!permissions.isEmpty()) {
            message = "To scan for BLE devices with Bratedex app, you need to grant a permission to access your location. Bratedex doesn't use or collect your location data.";
            showMessageOKCancel(
                    message,
                    (dialog, which) -> requestPermissions(permissions.toArray(new String[0]),
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS));
            return true;
        }
        // Bluetooth being off launches the enable screen; its result comes back in
        // onActivityResult.
        if (bluetooth != null) {
            if (!bluetooth.isEnabled()) {
                // ... if not then ask user for permission to enable them.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                try {
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    return true;
                } catch (RuntimeException e) {
                    // The cause decides which message is reported to Sentry and which toast the
                    // user sees.
                    if (e.getCause() instanceof SecurityException) {
                        Sentry.captureException(new RuntimeException("Security exception while requesting to enable BT.", e));
                        Toast.makeText(this, "Scanning is not started. Please enable Bluetooth.", Toast.LENGTH_LONG).show();
                    } else {
                        Sentry.captureException(new RuntimeException("Unknown error while requesting to enable BT.", e));
                        Toast.makeText(this, "Unknown error while requesting to enable BT.", Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            }
            return false;
        }
        // Reached only when bluetooth is null, so the scan never starts on a device without an
        // adapter.
        Toast.makeText(this, "Bluetooth is no supported.", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Cancel has no listener and only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(DeviceScanActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Each span runs from the first occurrence of its link text to the end of the last one. For
     * "Read troubleshooting or contact us", "troubleshooting" spans 5 to 20 and "contact us" spans
     * 24 to 34. A link text that does not occur gives a start of -1.
     */
    public static TextView createLink(TextView textView, String text,
                                      String linkText, ClickableSpan clickable,
                                      String linkText2, ClickableSpan clickable2) {
        SpannableString result = new SpannableString(text);

        int start = text.indexOf(linkText);
        int end = text.lastIndexOf(linkText) + linkText.length();

        int start2 = text.indexOf(linkText2);
        int end2 = text.lastIndexOf(linkText2) + linkText2.length();

        result.setSpan(clickable, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        result.setSpan(clickable2, start2, end2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        textView.setText(result);

        // ClickableSpans only respond to taps when the view uses a LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return textView;
    }

    /**
     * Points the base list activity at the entryList view.
     */
    @Override
    protected int getListViewId() {
        return R.id.entryList;
    }

    /**
     * The empty body does not call super, so Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
