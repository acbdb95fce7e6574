package com.bratedex.swung.util;

import android.bluetooth.BluetoothGattCharacteristic;

import com.bratedex.swung.UUIDConstants;
import com.bratedex.swung.network.HeartData;

/**
 * Parses the Heart Rate Measurement characteristic (0x2A37). Its first byte holds the flags: bit 0
 * set means the heart rate is a 16-bit value, else 8-bit; bit 3 means 2 bytes of energy expended
 * follow; bit 4 means RR intervals follow, 16 bits each in units of 1/1024 s.
 */
public class BleHeartRateSensorUtils {

    private static final int FLAG_HEART_RATE_16_BIT = 0x01;
    private static final int FLAG_ENERGY_EXPENDED = 0x08;
    private static final int FLAG_RR_INTERVAL = 0x10;

    public static String getDataUUID() {
        return UUIDConstants.heartRateCharacteristicId.toString();
    }

    /**
     * The interval is the first RR interval in milliseconds, or 0 when the value carries none.
     */
    public static HeartData get(BluetoothGattCharacteristic characteristic) {
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int offset = 1;
        int heartRate;
        if ((flags & FLAG_HEART_RATE_16_BIT) != 0) {
            heartRate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
        } else {
            heartRate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
        }
        if ((flags & FLAG_ENERGY_EXPENDED) != 0) {
            offset += 2;
        }
        double interval = 0;
        if ((flags & FLAG_RR_INTERVAL) != 0) {
            int rr = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            interval = rr * 1000.0 / 1024;
        }
        return HeartData.of(heartRate, interval);
    }
}
