/*
 * Represents a Wear OS node as a ScannedDevice, like the connected-node entry but opening
 * NodeWithApplicationActivity with both the display name and the node id. Its address is the node
 * id, so ScannedDevices lets this type replace an existing entry with the same address instead of
 * dropping it as a duplicate.
 */
package com.bratedex.swung.adapters;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.Node;
import com.bratedex.swung.R;
import com.bratedex.swung.activities.device.BleDeviceActivity;
import com.bratedex.swung.activities.device.NodeWithApplicationActivity;

import java.util.Objects;

public class NodeWithApplicationScannedDevice implements ScannedDevice {

    public final Node node;

    public NodeWithApplicationScannedDevice(Node node) {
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
        final Intent intent = new Intent(context, NodeWithApplicationActivity.class);
        intent.putExtra(BleDeviceActivity.EXTRAS_DEVICE_NAME, getName());
        // Unlike ConnectedNodeScannedDevice, the node id travels with the name under the
        // EXTRAS_NODE_ID key.
        intent.putExtra(BleDeviceActivity.EXTRAS_NODE_ID, node.getId());
        return intent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NodeWithApplicationScannedDevice)) return false;
        NodeWithApplicationScannedDevice that = (NodeWithApplicationScannedDevice) o;
        // Equality compares node ids only.
        return Objects.equals(node.getId(), that.node.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(node);
    }
}
