/*
 * Describes a BLE service by name and UUID, with one list of input and one list of output
 * characteristic UUIDs. The setters refill those lists, and the stub getters turn each list into
 * BleCharacteristic objects by building a throwaway BleService around this UUID. Ordering,
 * equality and hashing use only the UUID, so two instances with different names or lists still
 * compare equal when their UUIDs match.
 */
package com.zalvivan.android.hs2btlib.core.transport.model;

import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HSBleService implements Comparable<HSBleService>{
    private final String _mName;
    private final String _mUuid;
    /**
     * Created once in the constructor and afterwards only cleared and refilled, so a list handed
     * out by a getter stays tied to this instance.
     */
    private List<String> _mInputCharacteristicUuidList;
    private List<String> _mOutputCharacteristicUuidList;

    public HSBleService(String name, String uuid) {
        _mName = name;
        _mUuid = uuid;
        _mInputCharacteristicUuidList = new ArrayList<>();
        _mOutputCharacteristicUuidList = new ArrayList<>();
    }

    public String getName() {
        return _mName;
    }

    public String getUuid() {
        return _mUuid;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes show up in later stub lists.
     */
    public List<String> getInputCharacteristicUuidList() {
        return _mInputCharacteristicUuidList;
    }

    public List<String> getOutputCharacteristicUuidList() {
        return _mOutputCharacteristicUuidList;
    }

    /**
     * Replaces rather than appends: a null array leaves the list empty, and duplicates in the
     * array are kept as given.
     */
    public void setInputCharacteristicUuidList(String[] listOfCharacteristicUuid) {
        _mInputCharacteristicUuidList.clear();
        if(listOfCharacteristicUuid != null){
            _mInputCharacteristicUuidList.addAll(Arrays.asList(listOfCharacteristicUuid));
        }
    }

    public void setOutputCharacteristicUuidList(String[] listOfCharacteristicUuid) {
        _mOutputCharacteristicUuidList.clear();
        if(listOfCharacteristicUuid != null){
            _mOutputCharacteristicUuidList.addAll(Arrays.asList(listOfCharacteristicUuid));
        }
    }

    /**
     * Each call builds a new BleService and one new BleCharacteristic per stored UUID, in list
     * order.
     */
    public List<BleCharacteristic> getInputBleCharacteristicStubs() {
        BleService inputBleService = new BleService(_mUuid);
        for(String characteristicUUid : _mInputCharacteristicUuidList){
            inputBleService.addCharacteristic(new BleCharacteristic(characteristicUUid));
        }

        return inputBleService.getCharacteristicList();
    }

    public List<BleCharacteristic> getOutputBleCharacteristicStubs() {
        BleService outputBleService = new BleService(_mUuid);
        for(String characteristicUUid : _mOutputCharacteristicUuidList){
            outputBleService.addCharacteristic(new BleCharacteristic(characteristicUUid));
        }

        return outputBleService.getCharacteristicList();
    }

    @Override
    public int compareTo(HSBleService another) {
        // Plain String ordering of the UUIDs.
        return this._mUuid.compareTo(another.getUuid());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HSBleService && this._mUuid.equals(((HSBleService) o).getUuid());
    }

    @Override
    public int hashCode() {
        return _mUuid.hashCode();
    }
}
