package com.zalvivan.android.hs2btlib.core.nativeapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for Characteristics.
 * The object also hold a list of the descriptors contained in the characteristic
 */
public class BleCharacteristic implements Comparable<BleCharacteristic> {
    private final String _mUuid;
    private List<BleDescriptor> _mDescriptorList;
    private BleService _mParentService;

    public BleCharacteristic(String characteristicUuidAsString) {
        _mUuid = characteristicUuidAsString;
        _mDescriptorList = new ArrayList<>();
    }

    /**
     * This method is called by BleService during object construction.
     * Part of 'Composite' pattern.
     */
    public void setParentService(BleService parent) {
        _mParentService = parent;
    }

    /**
     * This method is used during object construction.
     * @param descriptor: descriptor object to add to the characteristic
     */
    public void addDescriptor(BleDescriptor descriptor) {
        // The back link is set before the descriptor is listed, so every listed descriptor points
        // to this characteristic. A descriptor added again elsewhere is re-parented but stays in
        // this list.
        descriptor.setParentCharacteristic(this);
        _mDescriptorList.add(descriptor);
    }

    public String getUuid() { return _mUuid; }

    public BleService getParentService() { return _mParentService; }

    public List<BleDescriptor> getDescriptorList() { return _mDescriptorList; }

    /**
     * Compare this object with another {@link BleCharacteristic}.
     * @param other
     *
     * @return either negative, zero, or a positive integer as this object is less than, equal to a given other one.
     */
    public int compareTo(BleCharacteristic other) {
        // Ordering uses the Uuid string only, so equal Uuids under different services compare as
        // zero.
        return _mUuid.compareTo(other.getUuid());
    }

    @Override
    public boolean equals(Object o) {
        boolean isSameClass = o instanceof BleCharacteristic;
        if (isSameClass) {
            BleCharacteristic other = (BleCharacteristic) o;
            // Equality ignores the parent service and the descriptors; only the Uuid counts.
            return _mUuid.equals(other.getUuid());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Like equals, the hash comes from the Uuid alone.
        return 31 * _mUuid.hashCode();
    }

    /**
     * Construct a new {@link BleCharacteristic} having a list of {@link BleDescriptor} objects.
     * @param uuid
     * @param descriptors
     * @return
     */
    public static BleCharacteristic create(String uuid, List<String> descriptors) {
        BleCharacteristic characteristic = new BleCharacteristic(uuid);
        // One descriptor is made per string, in list order. Duplicate strings give separate
        // descriptors. The parent service stays unset until a BleService adds the result.
        for(String descriptorUuid : descriptors) {
            characteristic.addDescriptor(new BleDescriptor(descriptorUuid));
        }
        return characteristic;
    }
}
