/*
 * Screen for one heart-rate monitor: it starts BleService for the address in the launching intent
 * and shows what that service broadcasts. onCreate reads the name and address extras, puts the
 * views into a waiting state, starts the service (as a foreground service on Android 8.0 and
 * later) and wires the links, the Samsung hint, the full-screen button and the Footer. While
 * resumed, gattUpdateReceiver turns each broadcast into connection text, heart rate, battery and
 * network status. Back clears the remembered monitor address and onDestroy stops the service.
 */
package com.bratedex.swung.activities.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bratedex.swung.BleService;
import com.bratedex.swung.Constants;
import com.bratedex.swung.R;
import com.bratedex.swung.network.RemoteLogsNtw;
import com.bratedex.swung.util.LogoutUtils;
import com.bratedex.swung.util.PreferencesManager;

public class BleDeviceActivity extends AppCompatActivity {

    private final static String TAG = "BleDeviceActivity";

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_NODE_ID = "NODE_ID";


    /**
     * Stays null until onCreate reads it from the intent; each connected broadcast saves it as the
     * last connected monitor.
     */
    private String deviceAddress = null;

    private TextView connectionState;
    private TextView heartRateField;

    private TextView heartRateIcon;
    private TextView batteryRateField;

    private TextView networkState;

    private Footer footer;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while this screen is paused
     * are never seen here; each broadcast matches at most one branch.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BleService.ACTION_GATT_CONNECTED.equals(action)) {
                updateConnectionState(R.string.connected);
                invalidateOptionsMenu();
                PreferencesManager.setLastConnectedMonitorAddress(BleDeviceActivity.this, deviceAddress);
            } else if (BleService.ACTION_GATT_CONNECTED_BUT_NO_HEART_RATE_SERCVICE.equals(action)) {
                updateConnectionState(R.string.no_heart_rate_service_support);
            } else if (BleService.ACTION_GATT_MI_BAND_CONNECTING.equals(action)) {
                updateConnectionState(R.string.connecting_mi_band);
                // Runs on every such broadcast; it only shows views and sets their text, so
                // repeats reach the same state again.
                initMiBandInfo();
            } else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
                updateConnectionState(R.string.disconnected);
                displayEmptyData();
                invalidateOptionsMenu();
            } else if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {
                updateConnectionState(R.string.connected);
                displayData(intent.getStringExtra(BleService.EXTRA_TEXT));
                // NETWORK_DATA_AVAILABLE is in the filter but matches no branch, so network text
                // changes only with heart rate data.
                networkState.setText(intent.getStringExtra(BleService.NETWORK_STATUS));
            } else if (BleService.BRATEDEX_FORBIDDEN_RECEVIED.equals(action)) {
                LogoutUtils.logout(BleDeviceActivity.this);
            } else if (BleService.BATTERY_LEVEL_AVAILABLE.equals(action)) {
                // -1 is used when the extra is absent, which shows as "-1 %".
                int batteryRate = intent.getIntExtra(BleService.EXTRA_TEXT, -1);
                batteryRateField.setText("" + batteryRate + " %");
            }
        }
    };


    /**
     * Makes two phrases of one sentence tappable: "troubleshooting" opens TroubleshootingActivity
     * and "contact us" opens Constants.contactUrl with ACTION_VIEW.
     */
    private void initContactUsLink() {
        TextView troubleshootingLink = findViewById(R.id.troubleshooting_text);
        troubleshootingLink.setClickable(true);

        createLink(
                troubleshootingLink,
                "Read troubleshooting or contact us",
                "troubleshooting",
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Intent moveToTroubleshootingActivity = new Intent(view.getContext(), TroubleshootingActivity.class);
                        startActivity(moveToTroubleshootingActivity);
                    }
                },
                "contact us",
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Uri webpage = Uri.parse(Constants.contactUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(intent);
                    }
                }
        );
    }

    /**
     * Reads the hidden SEM_PLATFORM_INT field by reflection, subtracts 90000, then takes major =
     * value / 10000 and minor = value % 10000 / 100; for example 150100 gives 60100, so "6.1". It
     * returns "" when the field is below 90000 and null when the field cannot be read, since every
     * Throwable is swallowed.
     */
    public String getOneUiVersion() {

        String version = null;

        try {
            int sem_platform_int = Build.VERSION.class.getDeclaredField("SEM_PLATFORM_INT").getInt(null) - 90000;
            if (sem_platform_int < 0) return "";

            version = sem_platform_int / 10000 + "." + sem_platform_int % 10000 / 100;

        } catch (Throwable e) {}

        return version;
    }


    /**
     * Shows the battery-restriction hint only when BRAND is exactly "samsung", the API is 28 or
     * higher and the version string is exactly "5.1"; any exception just leaves the hint hidden.
     */
    private void initSamsungInfo() {

        try {

            String manufacturer = Build.BRAND;

            if (manufacturer.equals("samsung")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getOneUiVersion() != null) {
                    if ("5.1".equals(getOneUiVersion())) {
                        findViewById(R.id.oneui_disable_battery_restriction).setVisibility(View.VISIBLE);
                    }
                }
            }


        } catch (Throwable e){}




    }

    /**
     * The HTML anchors in Constants.MiBandInfo become tappable because LinkMovementMethod is set
     * on the view.
     */
    private void initMiBandInfo() {
        findViewById(R.id.mi_band_slow_connection_info).setVisibility(View.VISIBLE);
        final TextView isShit = findViewById(R.id.mi_band_is_shit_heart_rate_monitor);
        isShit.setVisibility(View.VISIBLE);
        isShit.setClickable(true);
        isShit.setMovementMethod(LinkMovementMethod.getInstance());

        isShit.setText(Html.fromHtml(Constants.MiBandInfo));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "ON_CREATE");

        setContentView(R.layout.activity_device_beta);

        final Intent intent = getIntent();
        String deviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        deviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        TextView deviceNameTextView = findViewById(R.id.device_name);
        deviceNameTextView.setText(deviceName);

        // The view fields are assigned here, before onResume registers the receiver that writes to
        // them.
        setupUIReferences();

        Intent gattServiceIntent = new Intent(getApplicationContext(), BleService.class);
        gattServiceIntent.putExtra(BleService.BLUETOOTH_ADDRESS, deviceAddress);

        // A service started with startForegroundService must call startForeground soon afterwards,
        // or the platform stops it with an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RemoteLogsNtw.getInstance(this).report("using start foreground version");
            startForegroundService(gattServiceIntent);
        } else {
            RemoteLogsNtw.getInstance(this).report("using start service version");
            startService(gattServiceIntent);
        }

        initContactUsLink();
        initSamsungInfo();
        initFullScreenAction();


        // The footer fetches the latest update on its own and shows itself once that arrives.
        this.footer = new Footer(this);


    }

    private void initFullScreenAction() {
        TextView fullScreen = findViewById(R.id.full_screen_entry);
        fullScreen.setOnClickListener(v -> {
            startActivity(new Intent(this, FullScreenHearRateActivity.class));
        });
    }

    /**
     * Sets the waiting state: both status texts read "Connecting...", the heart rate is hidden,
     * the no-beats hint is shown and the last-update layout stays hidden until the first reading.
     */
    private void setupUIReferences() {
        connectionState = findViewById(R.id.connection_state);
        connectionState.setText("Connecting...");

        heartRateField = findViewById(R.id.heartrate_value);
        heartRateIcon = findViewById(R.id.heartrate_icon);

        heartRateField.setVisibility(View.GONE);
        heartRateIcon.setVisibility(View.GONE);
        findViewById(R.id.no_beats_info).setVisibility(View.VISIBLE);

        batteryRateField = findViewById(R.id.battery_value);

        networkState = findViewById(R.id.network_state);
        networkState.setText("Connecting...");

        findViewById(R.id.layout_last_update).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Only the back button clears the saved address; leaving in any other way keeps it.
        PreferencesManager.removeLastConnectedMonitorAddress(this);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; this registration must stay
        // paired with the unregister in onPause.
        ContextCompat.registerReceiver(this, gattUpdateReceiver,
                makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Sent after registering, so any broadcast it prompts can already be received.
        sendBroadcast(new Intent(BleService.STATUS));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(gattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        // The service is stopped whenever this activity instance is destroyed, not only when the
        // user leaves the screen.
        stopService(new Intent(getApplicationContext(), BleService.class));
        super.onDestroy();
    }

    private void updateConnectionState(final int resourceId) {

        // Broadcast callbacks already run on the main thread, where runOnUiThread runs the update
        // at once.
        runOnUiThread(() -> connectionState.setText(resourceId));
    }

    /**
     * The last-update layout is revealed here and displayEmptyData never hides it again, so it
     * stays visible after the first reading.
     */
    private void displayData(String text) {
        heartRateField.setText(text);
        heartRateIcon.setVisibility(View.VISIBLE);
        heartRateField.setVisibility(View.VISIBLE);
        findViewById(R.id.no_beats_info).setVisibility(View.GONE);
        findViewById(R.id.layout_last_update).setVisibility(View.VISIBLE);
    }

    private void displayEmptyData() {
        heartRateIcon.setVisibility(View.GONE);
        heartRateField.setVisibility(View.GONE);
        findViewById(R.id.no_beats_info).setVisibility(View.VISIBLE);
    }

    /**
     * Each action the receiver handles must be listed here or its broadcasts never reach it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_CONNECTED_BUT_NO_HEART_RATE_SERCVICE);
        intentFilter.addAction(BleService.ACTION_GATT_MI_BAND_CONNECTING);
        intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BleService.BATTERY_LEVEL_AVAILABLE);
        intentFilter.addAction(BleService.NETWORK_DATA_AVAILABLE);
        intentFilter.addAction(BleService.BRATEDEX_FORBIDDEN_RECEVIED);
        return intentFilter;
    }

    /**
     * The span runs from the first occurrence of a phrase to the end of its last occurrence; for
     * "Read troubleshooting or contact us", "troubleshooting" spans 5 to 20 and "contact us" spans
     * 24 to 34. Each phrase must appear in the text: a missing one gives start -1 and setSpan
     * throws IndexOutOfBoundsException.
     */
    public static TextView createLink(TextView tv, String textToDisplay, String phraseToLink1, ClickableSpan onClick1, String phraseToLink2, ClickableSpan onClick2) {
        SpannableString spannableString = new SpannableString(textToDisplay);

        int startPos1 = textToDisplay.indexOf(phraseToLink1);
        int endPos1 = textToDisplay.lastIndexOf(phraseToLink1) + phraseToLink1.length();

        int startPos2 = textToDisplay.indexOf(phraseToLink2);
        int endPos2 = textToDisplay.lastIndexOf(phraseToLink2) + phraseToLink2.length();


        spannableString.setSpan(onClick1, startPos1, endPos1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(onClick2, startPos2, endPos2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        tv.setText(spannableString);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return tv;
    }
}
