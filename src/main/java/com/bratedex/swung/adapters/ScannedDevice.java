package com.bratedex.swung.adapters;

import android.content.Context;
import android.content.Intent;

/**
 * A device shown in the scan list.
 */
public interface ScannedDevice {

    /**
     * Return display name of the device
     */
    String getName();

    /**
     * @return image id for UI purpose
     */
    Integer getLogoId(Boolean nightMode);

    /**
     * Used as the de-duplication key in ScannedDevices.
     */
    String getAddress();

    Intent getActivity(Context context);
}
