package com.zalvivan.android.hs2btlib.common;

import android.content.Context;

import com.zalvivan.android.hs2btlib.core.protocol.HSBleDeviceScanManager;
import com.zalvivan.android.hs2btlib.core.protocol.IHSDeviceScanDelegate;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The HSDeviceScanService is used to discover nearby BLE devices.
 * <p>
 * The scan returns HSBleDevices not all of which may be HS devices. In order to
 * differentiate, the HSTransmissionService must query some device
 * specifications.
 */

public class HSDeviceScanService {

    /**
     * Callbacks forwarded from the scan manager's delegate. While no listener is set, every event
     * is dropped.
     */
    public interface OnScanListener {

        void onUpdateDeviceListEvent(List<HSBleDevice> deviceList);

        void onStopScanEvent();

        void onScanErrorEvent(HSException e);

        void onAdapterStateChange(boolean isPowerOn);
    }

    private OnScanListener onScanListener;

    private HSBleDeviceScanManager manager;

    /**
     * Field initializers run before the constructor body, so this delegate already exists when the
     * constructor passes it to setDelegate.
     */
    private final IHSDeviceScanDelegate delegate = new IHSDeviceScanDelegate() {

        @Override
        public void onUpdateDeviceList(List<HSBleDevice> deviceList) {
            if (onScanListener == null) {
                return;
            }
            // The listener gets a fresh list, so changing it does not alter the list passed in by
            // the manager; the device objects themselves are shared.
            List<HSBleDevice> deviceListCopy = new ArrayList<>();
            for (HSBleDevice device : deviceList) {
                deviceListCopy.add(device);
            }
            onScanListener.onUpdateDeviceListEvent(deviceListCopy);
        }

        @Override
        public void onStopScan() {
            if (onScanListener == null) {
                return;
            }
            onScanListener.onStopScanEvent();
        }

        @Override
        public void onScanError(HSError hsError) {
            if (onScanListener == null) {
                return;
            }
            // Only the error's message text carries over into the HSException.
            onScanListener.onScanErrorEvent(new HSException(hsError.message));
        }

        @Override
        public void onAdapterStateChange(boolean isPowerOn) {
            if (onScanListener == null) {
                return;
            }
            onScanListener.onAdapterStateChange(isPowerOn);
        }
    };

    /**
     * Only creates and wires the manager; setup() is a separate call and is not made here.
     */
    public HSDeviceScanService(Context context, HSBleWrapper bleWrapper, IHSLogger logger) {
        manager = new HSBleDeviceScanManager(context, bleWrapper, logger);
        manager.setDelegate(delegate);
    }

    /**
     * Sets the OnScanListener that is notified once the current state of the HSDeviceScanService has changed.
     *
     * @param onScanListener OnScanListener instance delivering notifications.
     */
    public void setOnScanListener(OnScanListener onScanListener) {
        // May be null, in which case the delegate discards all events.
        this.onScanListener = onScanListener;
    }

    /**
     * Gets the current status of the android device's Bluetooth Adapter.
     *
     * @return Result: adapter state reported by the scan manager.
     */
    public int getAdapterState() {
        return manager.getAdapterState();
    }

    /**
     * Sets the Bluetooth Adapter of the android device up for operation or shuts it down. The resulting
     * state change is reported as an AdapterStateChange event via the OnScanListener.
     *
     * @param isPowerOn Direction in which the state of the Bluetooth Adapter should be changed.
     * @return Result: true if change adapter state successfully instructed, false otherwise.
     */
    public boolean setAdapterState(boolean isPowerOn) {
        return manager.setAdapterState(isPowerOn);
    }

    /**
     * Configures all dependencies and initializes the HSDeviceScanService.
     *
     * @return Result: result code of the scan manager setup.
     */
    public int setup() {
        return manager.setup();
    }

    /**
     * Shuts down the HSDeviceScanService. Execute immediately
     * after HSDeviceScanService is no longer used.
     */
    public void shutdown() {
        manager.shutdown();
    }

    /**
     * Starts searching for nearby devices.
     * <p>
     * Peripherals found nearby are notified via the OnScanListener interface onUpdateDeviceListEvent.
     *
     * @param scanDurationMs scan duration for each scan triggered
     * @param scanIntervalMs scan interval after which scan triggers again
     */
    public void startScan(int scanDurationMs, int scanIntervalMs) {
        manager.startScan(scanDurationMs, scanIntervalMs);
    }

    /**
     * Initiates stopping of the scan.
     */
    public void stopScan() {
        manager.stopScan();
    }

}
