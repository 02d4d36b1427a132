package com.milenor.runmaster.helper;

import java.util.UUID;

/**
 * GATT characteristics the heart-rate strap code looks for, as 16-bit assigned numbers on the
 * Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
public class BluetoothGattAttributes {
    public static final UUID BATTERY_LEVEL_UUID = fromShort(0x2A19);
    public static final UUID HEART_RATE_MEASUREMENT_UUID = fromShort(0x2A37);
    /** Client Characteristic Configuration descriptor, written to enable notifications. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = fromShort(0x2902);

    private static UUID fromShort(int assignedNumber) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", assignedNumber));
    }
}
