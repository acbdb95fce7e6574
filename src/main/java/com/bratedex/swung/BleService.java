/*
 * Android service that keeps a BLE GATT connection to the one device address given in its start
 * intent, streams heart rate readings and reads the battery level once per connection. Readings go
 * to the server through SendHeartNtw inside an executor task and reach the app as broadcasts
 * limited to this package. Control runs from onStartCommand through initialize and connect, then
 * GattCallback: a connect event starts service discovery, and discovery either enables
 * notifications or starts a polling thread for devices matched by isMiBand. Each read or change
 * then passes through dataAvailable. A disconnect calls connect() again unless the service was
 * destroyed or a newer callback has replaced the old one.
 */
package com.bratedex.swung;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.bratedex.swung.network.HeartData;
import com.bratedex.swung.network.BratedexForbiddenException;
import com.bratedex.swung.network.RemoteLogsNtw;
import com.bratedex.swung.network.SendHeartNtw;
import com.bratedex.swung.util.BleHeartRateSensorUtils;
import com.bratedex.swung.util.CleaningQueueExecutor;
import com.bratedex.swung.util.PreferencesManager;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleService extends Service {

    private final static String TAG = BleService.class.getSimpleName();

    /**
     * Base delay in milliseconds for the polling thread; attempt n sleeps n times this value,
     * twice per round, so attempt 3 waits 6000 ms before reading and 6000 ms after.
     */
    private static final int TIME_TO_WAIT_AFTER_BROADCAST_ON_MI_BAND = 2000;
    private static final int TIME_TO_WAIT_AFTER_CHARACTERISTICS_READ_ON_MI_BAND = 2000;

    /**
     * The package name, so the actions below look like "<package>.ACTION_GATT_CONNECTED".
     */
    private static final String INTENT_PREFIX = BleService.class.getPackage().getName();

    public final static String ACTION_GATT_CONNECTED = INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
    /**
     * Broadcast when service discovery finished but the heart rate service was not found.
     */
    public final static String ACTION_GATT_CONNECTED_BUT_NO_HEART_RATE_SERCVICE = INTENT_PREFIX + ".ACTION_GATT_CONNECTED_BUT_HEART_RATE_SERCVICE";
    public final static String ACTION_GATT_MI_BAND_CONNECTING = INTENT_PREFIX + ".ACTION_GATT_MI_BAND_CONNECTING";

    public final static String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = INTENT_PREFIX + ".ACTION_DATA_AVAILABLE";
    public final static String BRATEDEX_FORBIDDEN_RECEVIED = INTENT_PREFIX + ".BRATEDEX_FORBIDDEN";

    /**
     * Has the same action string as ACTION_DATA_AVAILABLE, so a filter on either constant receives
     * the same broadcasts.
     */
    public final static String NETWORK_DATA_AVAILABLE = INTENT_PREFIX + ".ACTION_DATA_AVAILABLE";
    public final static String BATTERY_LEVEL_AVAILABLE = INTENT_PREFIX + ".BATTERY_LEVEL_AVAILABLE";

    /**
     * Holds an int battery level in battery broadcasts and the heart data string in data
     * broadcasts.
     */
    public final static String EXTRA_TEXT = INTENT_PREFIX + ".EXTRA_TEXT";
    /**
     * Holds "Connected" or "Connecting..." depending on whether the last send succeeded.
     */
    public final static String NETWORK_STATUS = INTENT_PREFIX + ".NETWORK_STATUS";
    /**
     * Extra key for the device address in the start intent; unlike the other keys it has no dot
     * after the prefix, so senders must use this constant.
     */
    public final static String  BLUETOOTH_ADDRESS = INTENT_PREFIX + "BLUETOOTH_ADDRESS";


    /**
     * Action the service listens for; it answers by broadcasting the last stored connection state.
     */
    public final static String STATUS = INTENT_PREFIX + ".STATUS";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter adapter;
    /**
     * The current connection; connect() closes and replaces it on every call.
     */
    private BluetoothGatt gatt;
    private String deviceAddress;

    private RemoteLogsNtw log;
    private SendHeartNtw heartRateService;
    /**
     * Set on each connect() from the device name and selects the polling flow in
     * onServicesDiscovered.
     */
    private final AtomicBoolean isMiBand = new AtomicBoolean(false);
    /**
     * Cleared on each connect() and set by the first heart reading; it stops the polling thread
     * and limits the monitor-connected report to one per connection.
     */
    private final AtomicBoolean isAnyDataRead = new AtomicBoolean(false);
    /**
     * Built in onCreate; runs one task per heart reading that parses, sends and broadcasts it.
     */
    private Executor sendHeartRateQueue;
    /**
     * Set by disconnect() so that the resulting disconnect event does not start a new connection.
     */
    private AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /**
     * The first notify() promotes the service to foreground and later ones only replace the
     * notification.
     */
    private AtomicBoolean foregroundStarted = new AtomicBoolean(false);
    /**
     * One id is shared by startForeground, notification updates and the cancel in onDestroy, so
     * all of them address the same notification.
     */
    private int bleServiceNotificationId = 23123123;
    /**
     * Callback of the latest connection; older callbacks compare themselves with it to decide
     * whether to reconnect.
     */
    private BluetoothGattCallback gattCallback;

    /**
     * On API 26 and above, builds an ongoing notification on the channel id from resources; below
     * API 26 it does nothing.
     */
    public void notify(final String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification notification = new NotificationCompat.Builder(
                    BleService.this, getString(R.string.bratedex_heart_rate_notification_channel_id))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Heartlink")
                    .setContentText(text)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .build();

            if (foregroundStarted.get()) {
                var notificationManager = ApiModelHelper.getSystemService(this, NotificationManager.class);
                notificationManager.notify(bleServiceNotificationId, notification);
            } else {
                int foregroundServiceType;
                // The connected-device service type is passed only from API 30; on API 26 to 29
                // the type is 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                } else {
                    foregroundServiceType = 0;
                }
                // The flag is set before the call, so even if startForeground throws, later calls
                // take the NotificationManager branch.
                foregroundStarted.set(true);
                try {
                    ServiceCompat.startForeground(this, bleServiceNotificationId, notification, foregroundServiceType);
                } catch (RuntimeException e) {
                    // On API 31 and above a ForegroundServiceStartNotAllowedException is reported
                    // through heartRateService on a separate thread, which onStartCommand set
                    // before its notify call; the exception is rethrown in every case.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {
                        new Thread(() -> {
                            heartRateService.sendStartForegroundServiceCrashed();
                        }).start();
                    }
                    throw e;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Runs before onStartCommand, so the log and the executor exist before any connection
        // delivers data.
        Log.d(TAG,"Inside onCreate() API");
        log = RemoteLogsNtw.getInstance(this);
        sendHeartRateQueue = new CleaningQueueExecutor(log, BleService.class.getSimpleName());
        log.report("Inside onCreate() in BleService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * One instance is created per connect(), so per-connection state such as the battery flag
     * starts fresh for each connection.
     */
    class GattCallback extends BluetoothGattCallback {

        /**
         * Set by dataAvailable when the battery value arrives; until then every read or
         * notification asks for the battery again.
         */
        private AtomicBoolean isBatteryReaded = new AtomicBoolean(false);

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Stored so that a STATUS request can be answered with the latest state.
                state = ACTION_GATT_CONNECTED;

                broadcast(ACTION_GATT_CONNECTED);

                Log.i(TAG, "Connected to GATT server.");
                // The result arrives in onServicesDiscovered.
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                RemoteLogsNtw.getInstance(BleService.this).report("BluetoothProfile.STATE_DISCONNECTED received");

                state = ACTION_GATT_DISCONNECTED;

                broadcast(ACTION_GATT_DISCONNECTED);

                // Also promotes the service to foreground if that has not happened yet.
                BleService.this.notify("Connecting to ble…");

                Log.i(TAG, "Disconnected from GATT server. Status = " + status);

                // reconnect only for the current callback and while the service is alive
                if (gattCallback == this && !isDestroyed.get()) {
                    Log.i(TAG, "gatt callback is same");
                    RemoteLogsNtw.getInstance(BleService.this).report("executing connect");
                    // connect() closes this gatt and installs a new GattCallback, so later
                    // disconnect events from this instance no longer match gattCallback and are
                    // ignored.
                    connect();
                }


            }

        }


        /**
         * Polling for devices matched by isMiBand: each round writes the control value if the
         * characteristic exists, broadcasts a connecting notice, sleeps, and then enables
         * notifications and reads if no data has arrived, before recursing on a new thread.
         * Attempt 10 returns at once, so at most 9 rounds run, the last sleeping 18000 ms twice.
         */
        private void spawnReconnectionThread(final BluetoothGatt gatt, final int attempt) {
            new Thread(() -> {
                if (isAnyDataRead.get() || attempt >= 10) {
                    return;
                }
                // onServicesDiscovered started polling only after finding this service, so it is
                // used without a null check.
                var service = gatt.getService(UUIDConstants.heartRateServiceId);
                var controlCharacteristic = service.getCharacteristic(UUIDConstants.heartRateControl);
                if (controlCharacteristic != null) {
                    // The fixed control bytes are written only when the device exposes the control
                    // characteristic.
                    controlCharacteristic.setValue(new byte[]{21, 2, 1});
                    gatt.writeCharacteristic(controlCharacteristic);
                }
                sendConnectingToMiBand();

                long timeToWait = attempt * TIME_TO_WAIT_AFTER_BROADCAST_ON_MI_BAND;

                try {
                    Thread.sleep(timeToWait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Checked again because a reading may have arrived during the sleep.
                if (!isAnyDataRead.get()) {
                    var characteristic = gatt.getService(UUIDConstants.heartRateServiceId).
                            getCharacteristic(UUIDConstants.heartRateCharacteristicId);
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDConstants.characteristicsConfigurationDescriptor);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    // The read result comes back through onCharacteristicRead into dataAvailable,
                    // which sets isAnyDataRead and ends the polling.
                    gatt.readCharacteristic(characteristic);
                    try {
                        Thread.sleep(timeToWait);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    spawnReconnectionThread(gatt, attempt + 1);

                }

            }).start();
        }


        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            log.report("onServicesDiscovered is called");

            var heartRateService = gatt.getService(UUIDConstants.heartRateServiceId);

            if (heartRateService != null) {
                log.report("heartRateService service exists");
                if (isMiBand.get()) {
                    log.report("starting mi band flow");
                    spawnReconnectionThread(gatt, 1);
                } else {
                    log.report("enabling notification");
                    var characteristic = heartRateService.getCharacteristic(UUIDConstants.heartRateCharacteristicId);
                    // Enabling notifications locally and writing the configuration descriptor
                    // makes the device push values, which arrive in onCharacteristicChanged.
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDConstants.characteristicsConfigurationDescriptor);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    var writeDescriptorResult = gatt.writeDescriptor(descriptor);
                    log.report("Write descriptor for ble is " + writeDescriptorResult);
                }

            } else {
                broadcast(ACTION_GATT_CONNECTED_BUT_NO_HEART_RATE_SERCVICE);
            }

            // Reads and notifications call initiateReadBattery again until the battery value has
            // arrived, so a request that does not go through here is retried later.
            initiateReadBattery(gatt);
        }

        /**
         * Requests the battery characteristic only until it has been read once, and does nothing
         * when the device has no battery service.
         */
        private void initiateReadBattery(BluetoothGatt gatt) {
            if (!isBatteryReaded.get()) {
                var batteryService = gatt.getService(UUIDConstants.batteryServiceId);
                if (batteryService != null) {
                    var batteryCharacteristic = batteryService.getCharacteristic(UUIDConstants.batteryCharacteristicId);
                    gatt.readCharacteristic(batteryCharacteristic);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            // Failed reads are ignored entirely, including the battery retry.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                initiateReadBattery(gatt);
                dataAvailable(characteristic, isBatteryReaded);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Each notification also retries the battery read until it succeeds.
            initiateReadBattery(gatt);
            dataAvailable(characteristic, isBatteryReaded);


        }
    }

    /**
     * Registered once per service instance in onStartCommand and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * Last connection action broadcast by the callback; null until the first connection event.
     */
    private String state;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        heartRateService = new SendHeartNtw(PreferencesManager.getAccessToken(this));

        if (intent == null) {
            throw new RuntimeException("BleService intent is null");
        } else if (intent.getStringExtra(BLUETOOTH_ADDRESS) == null) {
            throw new RuntimeException("BleService intent has null address");
        } else {
            this.deviceAddress = intent.getStringExtra(BLUETOOTH_ADDRESS);
        }

        Log.i(TAG, "starting belservice2");
        RemoteLogsNtw.getInstance(this).report("starting belservice2 in BleService");
        // If no adapter is obtained, connect() logs and returns false without connecting.
        initialize();
        connect();
        if (receiver == null) {
            receiver = registerBroadcastReceiver();
        }


        // The first call per instance promotes the service to foreground; later starts only update
        // the text.
        notify("Connected to BLE device.");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // START_NOT_STICKY keeps the system from restarting the service after it is killed.
            return START_NOT_STICKY;
        } else {
            return START_REDELIVER_INTENT;
        }
    }

    /**
     * Registered as not exported, so STATUS requests from other apps do not reach it; each request
     * is answered with the stored state.
     */
    private BroadcastReceiver registerBroadcastReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                var action = intent.getAction();
                if (STATUS.equals(action)) {
                    broadcast(state);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(STATUS);
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        return receiver;
    }

    @Override
    public void onDestroy() {
        RemoteLogsNtw.getInstance(this).report("starting onDestroy in BleService");
        Log.i(TAG, "onDestroy: BleService");
        // Runs first so that isDestroyed is set before the disconnect event and no reconnection
        // starts.
        disconnect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(bleServiceNotificationId);
                RemoteLogsNtw.getInstance(this).report("canceling notification in BleService");
            }
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Checks battery and heart rate independently by UUID. A battery value is stored, broadcast
     * and marked as read. A heart reading triggers the monitor-connected report if it is the first
     * of the connection, then queues the parse, send and broadcast.
     */
    private void dataAvailable(final BluetoothGattCharacteristic characteristic, AtomicBoolean batteryRead) {
        if (characteristic.getUuid().equals(UUIDConstants.batteryCharacteristicId)) {
            final Intent intent = new Intent(BATTERY_LEVEL_AVAILABLE);

            batteryRead.set(true);

            // Reads one unsigned byte at offset 0, giving 0 to 255; a byte of 0x4B yields 75.
            final int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            sharedPref.edit().putInt(getString(R.string.preference_battery_level), batteryLevel).apply();
            intent.putExtra(EXTRA_TEXT, batteryLevel);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        // This is special handling for the Heart Rate Measurement profile. Data
        // parsing is carried out as per profile specifications.
        if (BleHeartRateSensorUtils.getDataUUID().equals(characteristic.getUuid().toString())) {

            // The monitor-connected report is sent only before the first heart reading of each
            // connection. Setting the flag also ends the reconnection polling.
            if (!isAnyDataRead.get()) {
                // Uses the field gatt, that is the current connection, to get the device name.
                heartRateService.sendMonitorConnected(gatt.getDevice().getName());
            }

            isAnyDataRead.set(true);
            // Parsing, the network send and the broadcast all run inside the executor task, not in
            // the GATT callback.
            sendHeartRateQueue.execute(() -> {
                try {

                    final Intent intent = new Intent(ACTION_DATA_AVAILABLE);

                    HeartData heartData = BleHeartRateSensorUtils.get(characteristic);
                    RemoteLogsNtw.getInstance(this).report("data received " + heartData + "  in BleService");
                    intent.putExtra(EXTRA_TEXT, heartData.toString());
                    Log.i(TAG, "data : " + heartData);

                    // Read once into a local, so the whole task uses one sender even if
                    // onStartCommand replaces the field; with no sender the status stays
                    // "Connected" and the notification is not updated.
                    var sender = this.heartRateService;
                    var networkStatus = "Connected";
                    if (sender != null) {
                        // A false result marks the network as connecting in both the broadcast and
                        // the notification.
                        if (sender.send(heartData)) {
                            notify("Beats per minute - " + heartData);
                        } else {
                            networkStatus = "Connecting...";
                            notify("Beats per minute - " + heartData + ", network status: connecting...");
                        }
                    }
                    intent.putExtra(NETWORK_STATUS, networkStatus);
                    intent.setPackage(getPackageName());

                    sendBroadcast(intent);
                } catch (BratedexForbiddenException e) {
                    Intent forbiddenIntent = new Intent(BRATEDEX_FORBIDDEN_RECEVIED);
                    forbiddenIntent.setPackage(getPackageName());
                    sendBroadcast(forbiddenIntent);
                } catch (Throwable e) {
                    Log.e(TAG, "Heart rate reading not handled", e);
                }

            });
        }

    }

    /**
     * Sent once per polling round so the app can show that a connection is in progress.
     */
    void sendConnectingToMiBand() {
        Intent intent = new Intent(ACTION_GATT_MI_BAND_CONNECTING);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Keeps the BluetoothManager across starts but fetches the adapter on every call; returns
     * false if either is unavailable.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        adapter = mBluetoothManager.getAdapter();
        if (adapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Used only for log text; getName may throw, for example a SecurityException on newer Android
     * without the Bluetooth connect permission, so any error is turned into text.
     */
    private String resolveName(BluetoothDevice dev) {
        try {
            var name = dev.getName();
            if (name == null) {
                return "Unknown(null)";
            } else {
                return name;
            }
        } catch (Throwable err) {
            return "Unknown, err=" + err.getMessage();
        }
    }

    /**
     * Returns true once a connection attempt has started, not when it is established; the outcome
     * arrives in the new GattCallback.
     */
    public boolean connect() {
        RemoteLogsNtw.getInstance(this).report("connect in BleService");
        if (adapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Closing first keeps a single GATT client open and makes the old callback stop matching
        // gattCallback.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            RemoteLogsNtw.getInstance(this).report("gatt is disconnected and closed in BleService in connect");
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);

        if (device == null) {

            log.report("WARNING - SHOULD NEVER HAPPEN device is null from adapter.getRemoteDevice(deviceAddress) in BleService");
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }

        isMiBand.set(isMiBand(device));
        // Each connection starts with no data read, so its polling flow and report run again.
        isAnyDataRead.set(false);

        // From API 23 the LE transport is requested explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            log.report("ConnectingGatt using transport = 2, device = " + resolveName(device));
            // autoConnect is false, so this is a direct attempt; reconnection is driven by the
            // disconnect branch of the callback.
            gatt = device.connectGatt(this, false, gattCallback = new GattCallback(), BluetoothDevice.TRANSPORT_LE);
        } else {
            log.report("ConnectingGatt w/o transport" + resolveName(device));
            gatt = device.connectGatt(this, false, gattCallback = new GattCallback());
        }
        RemoteLogsNtw.getInstance(this).report("initiate gatt connection");
        Log.d(TAG, "Trying to create a new connection.");

        return true;
    }

    /**
     * Lower-cases the name and requires both substrings, so "Mini Band" gives "mini band" and
     * matches; a null name returns false.
     */
    private Boolean isMiBand(BluetoothDevice device) {
        var name = device.getName();
        if (name != null) {
            var nameInLowerCase = name.toLowerCase();
            return nameInLowerCase.contains("mi") && nameInLowerCase.contains("band");
        }
        return false;
    }

    private void disconnect() {
        // With no gatt it returns before setting isDestroyed, so the flag stays false.
        if (gatt == null) {
            return;
        }
        isDestroyed.set(true);
        gatt.disconnect();
        gatt.close();

        RemoteLogsNtw.getInstance(this).report("disconnect is called in BleService");
    }

    /**
     * setPackage limits delivery to receivers in this app.
     */
    private void broadcast(String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
