/*
 * Wraps a Bluetooth LE scan result as a ScannedDevice for the scan list. It picks a heart or
 * Bluetooth icon depending on whether the heart rate service was seen, and builds the intent that
 * opens BleDeviceActivity with the device's name and address. Equality and hashing use only the
 * wrapped BluetoothDevice, so the signal strength and the service flag do not affect
 * de-duplication.
 */
package com.bratedex.swung.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.bratedex.swung.R;
import com.bratedex.swung.activities.device.BleDeviceActivity;

import java.util.Objects;
import java.util.UUID;

public class BleScannedDevice implements ScannedDevice {

    private final BluetoothDevice device;
    private final Integer rssi;
    /**
     * Unboxed in getLogoId, so it must not be null when the icon is requested.
     */
    private final Boolean hasHeartRateService;

    public BleScannedDevice(BluetoothDevice device, Integer rssi, Boolean hasHeartRateService) {
        this.device = device;
        this.rssi = rssi;
        this.hasHeartRateService = hasHeartRateService;
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public Integer getLogoId(Boolean nightMode) {
        if (hasHeartRateService) {
            return nightMode ? R.drawable.heart_sq_white : R.drawable.heart_sq;
        }
        return nightMode ? R.drawable.blt_sq_white : R.drawable.blt_sq;
    }

    @Override
    public String getAddress() {
        // Falls back to a random UUID string when the device reports no address.
        return (device.getAddress() == null) ? UUID.randomUUID().toString() : device.getAddress();
    }

    @Override
    public Intent getActivity(Context context) {
        final Intent intent = new Intent(context, BleDeviceActivity.class);
        // Passes the raw device address, not the getAddress fallback.
        intent.putExtra(BleDeviceActivity.EXTRAS_DEVICE_NAME, device.getName());
        intent.putExtra(BleDeviceActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
        return intent;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public Integer getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleScannedDevice)) return false;
        BleScannedDevice that = (BleScannedDevice) o;
        return Objects.equals(device, that.device);
    }

    @Override
    public int hashCode() {
        return Objects.hash(device);
    }
}
