package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Bluetooth heart-rate monitor, which can't be had here, built on Robolectric's
 * Bluetooth shadows: a device with a name and address that the app reaches through
 * BluetoothAdapter, BluetoothDevice and BluetoothGatt as on a phone. It has the Heart Rate service
 * (0x180D: measurement 0x2A37 with its client configuration descriptor 0x2902) unless made
 * without it, and the Battery service (0x180F: level 0x2A19). A connection comes up, and a read is
 * answered, as the main looper runs, since a phone's Bluetooth stack reports them later (Stack,
 * registered in robolectric.properties); beat() sends a measurement notification and linkLost()
 * plays a dropped connection.
 */
public class HeartRateMonitor implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID HEART_RATE_SERVICE = uuid("180d");
    private static final UUID MEASUREMENT = uuid("2a37");
    private static final UUID CLIENT_CONFIGURATION = uuid("2902");
    private static final UUID BATTERY_SERVICE = uuid("180f");
    private static final UUID BATTERY_LEVEL = uuid("2a19");

    public final BluetoothDevice device;
    private final BluetoothGattService heartRate;
    private final BluetoothGattService battery;
    private final BluetoothGattCharacteristic measurement;
    private BluetoothGatt gatt;

    public HeartRateMonitor(String name, String address, boolean heartRateService, int batteryLevel) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);

        measurement = new BluetoothGattCharacteristic(MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        heartRate = heartRateService ? new BluetoothGattService(HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY) : null;
        if (heartRate != null) {
            heartRate.addCharacteristic(measurement);
        }

        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{(byte) batteryLevel});
        battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(level);
    }

    /** The app's connectGatt reached this monitor: it answers with its services once connected. */
    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        if (heartRate != null) {
            shadowOf(newGatt).addDiscoverableService(heartRate);
            shadowOf(newGatt).allowCharacteristicNotification(measurement);
        }
        shadowOf(newGatt).addDiscoverableService(battery);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    /** The latest connection the app opened, or null before any. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /**
     * Notifies a Heart Rate Measurement: the flags byte, then the heart rate as 8 bits, or as 16
     * bits when it does not fit, then each RR interval (1/1024 s) as 16 bits.
     */
    public void beat(int bpm, int... rrIntervals) {
        boolean wide = bpm > 0xff;
        byte[] value = new byte[(wide ? 3 : 2) + 2 * rrIntervals.length];
        value[0] = (byte) ((wide ? 0x01 : 0) | (rrIntervals.length > 0 ? 0x10 : 0));
        int offset = 1;
        value[offset++] = (byte) bpm;
        if (wide) {
            value[offset++] = (byte) (bpm >> 8);
        }
        for (int rr : rrIntervals) {
            value[offset++] = (byte) rr;
            value[offset++] = (byte) (rr >> 8);
        }
        measurement.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
    }

    /** The link drops: the stack marks the connection gone, then reports the disconnect. */
    public void linkLost() {
        BluetoothGatt lost = gatt;
        lost.close();
        shadowOf(lost).getGattCallback().onConnectionStateChange(lost, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Robolectric's BluetoothGatt, with a read answered later instead of inside the call. */
    @Implements(BluetoothGatt.class)
    public static class Stack extends ShadowBluetoothGatt {

        @Override
        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            new Handler(Looper.getMainLooper()).post(() -> super.readCharacteristic(characteristic));
            return true;
        }
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
