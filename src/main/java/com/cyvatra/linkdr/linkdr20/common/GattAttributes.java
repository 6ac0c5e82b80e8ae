package com.cyvatra.linkdr.linkdr20.common;

/**
 * GATT ids of the glucose meter: its service, the characteristic it notifies on, the one the app
 * writes the time to, and the data characteristic.
 */
public class GattAttributes {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * Every id is a 16-bit value in the Bluetooth base UUID.
     */
    public static final String NOTIFY_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String DATA_CHARACTERISTIC = "0000fff3-0000-1000-8000-00805f9b34fb";
    /**
     * The client characteristic configuration descriptor, written to turn on notifications.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
