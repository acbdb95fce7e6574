/*
 * Scan modes recorded by ScanningStatus: full, heart-rate filtered, or stopped.
 */
package com.bratedex.swung.activities.scan;

public enum ScanningAction {
    FULL_SCAN,
    HEART_RATE_SERVICE_SCAN,
    STOPPED,
}
