package com.zalvivan.android.hs2btlib.core.nativeapi.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Model class for GATT Services.
 * The object also hold a list of the characteristics contained in the service
 */
public class BleService implements Comparable<BleService> {
    private final String _mUuid;
    private List<BleCharacteristic> _mCharacteristicList;

    public BleService(String serviceUuid) {
        _mCharacteristicList = new ArrayList<>();
        _mUuid = serviceUuid;
    }

    /**
     * This method is used during object construction.
     * All sub-elements are added to the object after it is constructed (lazy approach).
     * @param characteristic: characteristic object to add to the service
     */
    public void addCharacteristic(BleCharacteristic characteristic) {
        // The parent link is set first, so every listed characteristic points back here. The list
        // keeps duplicates.
        characteristic.setParentService(this);
        _mCharacteristicList.add(characteristic);
    }

    public List<BleCharacteristic> getCharacteristicList() { return _mCharacteristicList; }

    public String getUuid() { return _mUuid; }

    /**
     * Compare this object with another {@link BleService}
     * @param other
     *
     * @return either negative, zero, or a positive integer as this object is less than, equal to a given other one.
     */
    @Override
    public int compareTo(BleService other) {
        // Ordering and equality both use only the Uuid, so they agree.
        return _mUuid.compareTo(other.getUuid());
    }

    @Override
    public boolean equals(Object o) {
        boolean isSameClass = o instanceof BleService;
        if (isSameClass) {
            BleService other = (BleService) o;
            return _mUuid.equals(other.getUuid());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash comes from the Uuid alone, matching equals, so services with different
        // characteristics still collide as equal keys.
        return _mUuid.hashCode();
    }

    /**
     * Construct a new {@link BleService} having a Map of {@link BleCharacteristic} objects.
     * @param uuid
     * @param services: Map of <CharacteristicUuidString, List<DescriptorUuidString>>
     * @return
     */
    public static BleService create(String uuid, Map<String,List<String>> services) {
        BleService service = new BleService(uuid);
        // Each map key becomes one characteristic, and its value becomes that characteristic's
        // descriptors. List order follows the map's iteration order.
        Iterator<Map.Entry<String,List<String>>> charIt = services.entrySet().iterator();
        while(charIt.hasNext()) {
            Map.Entry<String,List<String>> charPair = charIt.next();
            service.addCharacteristic(BleCharacteristic.create(charPair.getKey(), charPair.getValue()));
        }
        return service;
    }
}
