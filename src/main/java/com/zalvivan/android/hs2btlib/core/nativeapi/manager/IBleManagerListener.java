package com.zalvivan.android.hs2btlib.core.nativeapi.manager;

import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleService;

import java.util.List;

/**
 * Callbacks for BleManager. Each operation reports its result through the matching method with an
 * outcome code. Discovery has separate error and per-device callbacks, and onMtuSet reports the
 * MTU actually applied, which can differ from the one requested. Characteristic read and write
 * callbacks carry both the characteristic and its byte value, so one listener can tell concurrent
 * requests apart. Connect, disconnect and service discovery report the device or the list of
 * services found.
 */
public interface IBleManagerListener {

    /**
     * Notify the result of the onBluetoothAdapterStateChange event.
     * @param bleManager BleManager itself
     * @param enabled 'true' if BT Adapter is now enabled, 'false' otherwise.
     */
    public void onAdapterStateChange(BleManager bleManager, boolean enabled);

    //
    // startDiscoverDevices
    //

    /**
     * Notify that Discover Device Request has failed. Make sure that you are using
     * startDiscoverDevices only when there's no active discovering request.
     * @param bleManager BleManager itself.
     * @param outcome the outcome of the discovering request.
     */
    public void onDiscoverDevicesError(BleManager bleManager, int outcome);

    //
    // stopDiscoverDevices
    //

    /**
     * Notify that Stop Discover Device Request has been successfully accepted.
     * @param bleManager BleManager itself.
     * @param outcome the outcome of the Stop Discovering Devices Request.
     */
    public void onStopDiscoverDevices(BleManager bleManager, int outcome);

    //
    // onDeviceDiscovered
    //

    /**
     * Notify that a BT Device is visible nearby.
     * @param bleManager BleManager itself.
     * @param outcome the outcome of the Discover Devices Request.
     * @param bleDevice object that contains all info about discovered device.
     */
    public void onDeviceDiscovered(BleManager bleManager, int outcome, BleDevice bleDevice);

    //
    // ConnectTo
    //

    public void onConnect(BleManager bleManager, int outcome, BleDevice bleDevice);

    //
    // Disconnect
    //

    public void onDisconnect(BleManager bleManager, int outcome, BleDevice bleDevice);

    //
    // DiscoverServices
    //

    public void onDiscoverServices(BleManager bleManager, int outcome,
                                   List<BleService> bleServices);

    //
    // setMtuValue
    //

    /**
     * It will notify the applied Mtu and the outcome.
     *
     * @param bleManager BleManager itself.
     * @param outcome  the outcome of the setMtuValue request.
     * @param mtu the applied MTU value.
     */
    public void onMtuSet(BleManager bleManager, int outcome, int mtu);

    //
    // ReadCharacteristic
    //

    public void onReadCharacteristic(BleManager bleManager, int outcome,
                                     BleCharacteristic characteristic, byte[] value);

    //
    // WriteCharacteristic
    //

    public void onWriteCharacteristic(BleManager bleManager, int outcome,
                                      BleCharacteristic characteristic, byte[] value);

    //
    // enableCharacteristicNotification
    //

    public void onEnableCharacteristicNotification(BleManager bleManager, int outcome,
                                                   BleCharacteristic characteristic);

    //
    // disableCharacteristicNotification
    //

    public void onDisableCharacteristicNotification(BleManager bleManager, int outcome,
                                                    BleCharacteristic characteristic);
}
