/*
 * Callbacks that ScanningStatus uses to switch the scan screen's layouts.
 */
package com.bratedex.swung.activities.scan;

interface FullScannerDelegate {
    void noFoundDevices();

    void showScanningProgress();
}
