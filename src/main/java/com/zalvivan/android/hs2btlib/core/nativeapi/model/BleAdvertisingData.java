package com.zalvivan.android.hs2btlib.core.nativeapi.model;

import java.util.HashSet;

/**
 * Collect the data contained in AdvData
 */
public class BleAdvertisingData {
    private HashSet<String> _mServiceUuids;

    public BleAdvertisingData() {
        _mServiceUuids = new HashSet<>();
    }

    /**
     * Check if a specific service Uuid is listed in the AdvData
     * @param serviceUuid
     * @return
     */
    public boolean containsService(String serviceUuid) {
        // A null Uuid is never stored, because addServiceUuid drops it, so null is reported as
        // absent.
        if (serviceUuid == null) return false;
        return _mServiceUuids.contains(serviceUuid);
    }

    /**
     * Add a service Uuid listed in the AdvData to this object
     * @param serviceUuid
     */
    public void addServiceUuid(String serviceUuid) {
        if (serviceUuid == null) return;
        _mServiceUuids.add(serviceUuid);
    }
}
