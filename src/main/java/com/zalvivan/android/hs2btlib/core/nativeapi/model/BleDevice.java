package com.zalvivan.android.hs2btlib.core.nativeapi.model;

/**
 * Model class to collect the Data returned when an Advertisement packet from a BLE device is captured
 */
public class BleDevice {
    /**
     * MAC address of the device.
     */
    private final String _mUuid;
    /**
     * Device Name.
     */
    private final String _mName;
    /**
     * RSSI level.
     */
    private final int _mRssi;
    /**
     * Advertising data contained in the packet sent by the device.
     */
    private final BleAdvertisingData _mAdvData;

    /**
     * Values are stored as given, without checks. A null name or null advertising data reaches
     * callers unchanged, and the advertising data object is shared with the caller.
     */
    public BleDevice(String uuid, String name, int rssi, BleAdvertisingData advData) {
        _mUuid = uuid;
        _mName = name;
        _mRssi = rssi;
        _mAdvData = advData;
    }

    /**
     * @return the MAC address of the device.
     */
    public String getUuid() {
        return _mUuid;
    }

    /**
     * @return the Device Name.
     */
    public String getName() {
        return _mName;
    }

    /**
     * @return the RSSI level.
     */
    public int getRssi() { return _mRssi; }

    /**
     * @return the Advertising data contained in the packet sent by the device.
     */
    public BleAdvertisingData getAdvData() {
        return _mAdvData;
    }

}
