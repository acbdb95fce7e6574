/*
 * Backs a list view of discovered devices. Callers feed BLE and Wear OS entries through addDevice,
 * which de-duplicates them, keeps the list sorted by name and refreshes the view. getView binds
 * each entry's address, name and night-mode icon into a row. The list is the adapter's only state,
 * and the positions given to getDevice, getItem and getView index into it directly.
 */
package com.bratedex.swung.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratedex.swung.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ScannedDevices extends BaseAdapter {

    private final List<ScannedDevice> leDevices;
    private final LayoutInflater inflater;

    public ScannedDevices(Context context) {
        super();
        leDevices = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Walks the list once and stops at the first entry that is equal to the newcomer or shares its
     * address. An equal entry blocks the add. A same-address entry is replaced only when the
     * newcomer is a NodeWithApplicationScannedDevice; otherwise the newcomer is dropped. Example:
     * with a BLE entry at address A, a NodeWithApplicationScannedDevice whose node id is A removes
     * that entry and is appended, while a ConnectedNodeScannedDevice with id A is ignored.
     */
    private boolean add(ScannedDevice device) {

        // de duplicate devices by equality and/or address duplication (especially to upgrade existing bluetooth device by wearOS node with the same address)
        boolean added = true;
        final Iterator<ScannedDevice> iterator = leDevices.iterator();
        while (iterator.hasNext()) {
            final ScannedDevice next = iterator.next();
            if (next.equals(device)) {
                added = false;
                break;
            }
            if (next.getAddress().equals(device.getAddress())) {
                if (device instanceof NodeWithApplicationScannedDevice) {
                    iterator.remove();
                } else {
                    added = false;
                }
                break;
            }
        }

        if (added) {
            leDevices.add(device);
        }

        return added;
    }

    public synchronized void addDevice(ScannedDevice device) {

        final boolean added = add(device);
        if (added) {
            // The list is re-sorted only after a real insertion. Named entries come first and are
            // compared ignoring case, and unnamed ones go last, so the names beta, null, Alpha
            // sort as Alpha, beta, null.
            Collections.sort(leDevices, new Comparator<ScannedDevice>() {
                @Override
                public int compare(ScannedDevice o1, ScannedDevice o2) {
                    if (o1.getName() == null && o2.getName() != null) {
                        return 1;
                    } else if (o1.getName() != null && o2.getName() == null) {
                        return -1;
                    } else if (o1.getName() == null && o2.getName() == null) {
                        return 0;
                    } else {
                        final String name1 = (o1.getName() == null) ? "" : o1.getName();
                        final String name2 = (o2.getName() == null) ? "" : o2.getName();
                        return name1.compareToIgnoreCase(name2);
                    }
                }
            });
        }

        // The view is refreshed even when nothing was added.
        notifyDataSetChanged();
    }

    public ScannedDevice getDevice(int position) {
        return leDevices.get(position);
    }

    public void clear() {
        leDevices.clear();
    }

    @Override
    public int getCount() {
        return leDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return leDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when the list is re-sorted.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ScannedDevice device = leDevices.get(i);
        final View viewHolder;
        // Reuses the recycled row when the list supplies one and inflates a new row otherwise.
        if (view == null) {
            viewHolder = inflater.inflate(R.layout.activity_scan_list_item_device_beta, null);
        } else {
            viewHolder = view;
        }

        final TextView deviceNameTV = viewHolder.findViewById(R.id.device_name);
        final ImageView deviceLogoIV = viewHolder.findViewById(R.id.device_type);
        final TextView deviceAddress = viewHolder.findViewById(R.id.device_address);

        deviceAddress.setText(device.getAddress());
        deviceNameTV.setText((device.getName() == null) ? "Unknown device" : device.getName());
        deviceLogoIV.setImageResource(device.getLogoId(isNightMode(viewHolder.getContext())));
        return viewHolder;
    }

    public boolean isNightMode(Context context) {
        final int flags = context.getResources().getConfiguration().uiMode;
        // Keeps only the night bits of uiMode, so night mode holds only when those bits equal
        // UI_MODE_NIGHT_YES.
        return (flags & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
