package com.zalvivan.android.hs2btlib.core.protocol;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;

import java.util.List;

/**
 * Interface used for Scan callback methods
 */
public interface IHSDeviceScanDelegate {

    /**
     * Device list successfully updated
     *
     * @param devices updated device list
     */
    void onUpdateDeviceList(List<HSBleDevice> devices);

    /**
     * Scanning stopped
     */
    void onStopScan();

    /**
     * Scan error occurred
     *
     * @param error the occurred error
     */
    void onScanError(HSError error);

    /**
     * Called when the adapter state changes
     *
     * @param isEnabled true if enabled, false otherwise
     */
    void onAdapterStateChange(boolean isEnabled);
}
