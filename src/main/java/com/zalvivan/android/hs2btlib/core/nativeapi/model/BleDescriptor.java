/*
 * Holds one descriptor's Uuid plus a back-reference to its owning characteristic, which
 * BleCharacteristic.addDescriptor sets when it adds the descriptor.
 */
package com.zalvivan.android.hs2btlib.core.nativeapi.model;

/**
 * Model class for Descriptors.
 */
public class BleDescriptor implements Comparable<BleDescriptor> {
    private final String _mUuid;
    private BleCharacteristic _mParentCharacteristic;

    public BleDescriptor(String descriptorUuid) {
        _mUuid = descriptorUuid;
    }

    public void setParentCharacteristic(BleCharacteristic characteristic) {
        _mParentCharacteristic = characteristic;
    }

    public String getUuid() { return _mUuid; }

    public BleCharacteristic getParentCharacteristic() { return _mParentCharacteristic; }

    /**
     * Orders descriptors by lexicographic comparison of their Uuid strings, the same rule the
     * service and characteristic classes use.
     */
    public int compareTo(BleDescriptor other) {
        return _mUuid.compareTo(other.getUuid());
    }
}
