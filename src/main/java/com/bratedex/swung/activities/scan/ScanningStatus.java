/*
 * Keeps the last scan mode and reports transitions to a FullScannerDelegate. Entering either scan
 * mode shows progress, and stopping a running scan with no devices reports that none were found.
 */
package com.bratedex.swung.activities.scan;

class ScanningStatus {
    private final FullScannerDelegate fullScannerDelegate;
    /**
     * Null until the first setScanning call, and null counts as not scanning.
     */
    private ScanningAction lastAction;

    public ScanningStatus(FullScannerDelegate fullScannerDelegate) {
        this.fullScannerDelegate = fullScannerDelegate;
    }

    public boolean isScanning() {
        return isScanning(lastAction);
    }

    public boolean isHeartRateServiceScan() {
        return lastAction == ScanningAction.HEART_RATE_SERVICE_SCAN;
    }

    private boolean isScanning(ScanningAction action) {
        return action == ScanningAction.FULL_SCAN || action == ScanningAction.HEART_RATE_SERVICE_SCAN;
    }

    /**
     * The not-found check runs before lastAction is updated. skipFound true suppresses it, and
     * stopping while already stopped reports nothing.
     */
    public void setScanning(ScanningAction action, int deviceCount, boolean skipFound) {
        if (isScanning(action)) {
            fullScannerDelegate.showScanningProgress();
        } else {
            if (deviceCount == 0 && !skipFound) {
                if (isScanning()) {
                    fullScannerDelegate.noFoundDevices();
                }
            }
        }
        lastAction = action;
    }
}
