package com.zalvivan.android.hs2btlib.core.transport.fsm;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;

import java.util.List;

/**
 * Notifies the completion, error and device list update of a FSM execution.
 */
public abstract class HSBleDeviceScanCallback
{
    /**
     * Sends the new list of devices to show it on the UI
     * @param devices List of devices
     */
    public void onUpdateDeviceList(List<HSBleDevice> devices)
    {
    }

    /**
     * Scan has been stopped successfully
     */
    public void onStopScan()
    {
    }

    /**
     * Operation terminated with an error
     * @param error Error
     */
    public void onError(HSError error)
    {
    }
}
