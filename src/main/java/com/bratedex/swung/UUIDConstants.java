/*
 * Holds the standard Bluetooth LE UUIDs used for heart rate and battery access: each is a 16-bit
 * assigned number placed into the Bluetooth base UUID.
 */
package com.bratedex.swung;

import java.util.UUID;

public class UUIDConstants {

    public static UUID heartRateServiceId	        =  UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static UUID heartRateCharacteristicId	=  UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor as defined by the Bluetooth standard.
     */
    public static UUID characteristicsConfigurationDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static UUID heartRateControl = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");


    /**
     * Upper-case hex here is fine: UUID.fromString parses either case into an equal value.
     */
    public static UUID batteryServiceId = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static UUID batteryCharacteristicId = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
