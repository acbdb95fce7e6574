/*
 * Represents a Wear OS node connected to the phone as a ScannedDevice. It shows the node's display
 * name, a watch icon chosen by night mode, and its node id as the address. Selecting it opens
 * ConnectedNodeActivity with only the name as an extra, using the name key declared by
 * BleDeviceActivity.
 */
package com.bratedex.swung.adapters;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.Node;
import com.bratedex.swung.R;
import com.bratedex.swung.activities.device.BleDeviceActivity;
import com.bratedex.swung.activities.device.ConnectedNodeActivity;

import java.util.Objects;

public class ConnectedNodeScannedDevice implements ScannedDevice {

    public final Node node;

    public ConnectedNodeScannedDevice(Node node) {
        this.node = node;
    }

    @Override
    public String getName() {
        return node.getDisplayName();
    }

    @Override
    public Integer getLogoId(Boolean nightMode) {
        return nightMode ? R.drawable.watch_sq_white : R.drawable.watch_sq;
    }

    @Override
    public String getAddress() {
        return node.getId();
    }

    @Override
    public Intent getActivity(Context context) {
        final Intent intent = new Intent(context, ConnectedNodeActivity.class);
        intent.putExtra(BleDeviceActivity.EXTRAS_DEVICE_NAME, getName());
        return intent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectedNodeScannedDevice)) return false;
        ConnectedNodeScannedDevice that = (ConnectedNodeScannedDevice) o;
        // Two entries are equal when their node ids match, whatever their display names.
        return Objects.equals(node.getId(), that.node.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(node);
    }
}
