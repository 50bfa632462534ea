/*
 * Holds the UUID strings of the HS2 service, its legacy service, and standard device information
 * entries. The legacy manager builds its service description from the HS2_LEGACY values.
 */
package com.zalvivan.android.hs2btlib.core.protocol;

public class HS2ProtocolsConstants {

    /**
     * The _16 values are 16-bit identifiers written in the Bluetooth base UUID form
     * 0000xxxx-0000-1000-8000-00805f9b34fb; the _128 values are full 128-bit UUIDs.
     */
    public static final String HS2_OUTPUT_CHARACTERISTIC_0_UUID_16 = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String HS2_OUTPUT_CHARACTERISTIC_0_UUID_128 = "54a7a8cc-5c0d-11e7-907b-a6006ad3dba0";

    public static final String HS2_INPUT_CHARACTERISTIC_0_UUID_16 = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static final String HS2_INPUT_CHARACTERISTIC_0_UUID_128 = "54a7aa98-5c0d-11e7-907b-a6006ad3dba0";

    public static final String HS2_SERVICE_UUID = "aedaf67a-2ff1-11e7-93ae-92361f002671";

    // Manufacturer Name String Characteristic
    public static final String MANUFACTURER_NAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";
    // Model Number String Characteristic
    public static final String MODEL_NUM_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    // Device Information Service Uuid
    public static final String DEVICE_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";

    // ***
    // HS2 Legacy
    // ***

    public static final String HS2_LEGACY_SERVICE_UUID =  "34c7ff00-a880-11e4-86e3-0002a5d5c51b";

    /**
     * Same string as HS2_OUTPUT_CHARACTERISTIC_0_UUID_16, so both protocols name the same
     * characteristic identifier.
     */
    public static final String HS2_LEGACY_OUTPUT_CHARACTERISTIC_0_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String HS2_LEGACY_OUTPUT_CHARACTERISTIC_1_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static final String HS2_LEGACY_OUTPUT_CHARACTERISTIC_2_UUID = "0000ff03-0000-1000-8000-00805f9b34fb";

    /**
     * The legacy manager registers these three as its input list, and that count of three sets its
     * 60-byte message block.
     */
    public static final String HS2_LEGACY_INPUT_CHARACTERISTIC_0_UUID = "0000ff04-0000-1000-8000-00805f9b34fb";
    public static final String HS2_LEGACY_INPUT_CHARACTERISTIC_1_UUID = "0000ff05-0000-1000-8000-00805f9b34fb";
    public static final String HS2_LEGACY_INPUT_CHARACTERISTIC_2_UUID = "0000ff06-0000-1000-8000-00805f9b34fb";

    // SystemID Characteristic
    public static final String SYSTEM_ID_CHARACTERISTIC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
}
