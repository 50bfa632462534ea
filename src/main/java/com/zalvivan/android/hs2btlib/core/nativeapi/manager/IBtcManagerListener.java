/*
 * Receives every outcome of BtcManager requests: the manager passes itself, one of its OUTCOME_
 * codes, and the device or buffer involved, which is sometimes null on failures.
 */
package com.zalvivan.android.hs2btlib.core.nativeapi.manager;

import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;

public interface IBtcManagerListener {

    //
    // ConnectTo
    //

    public void onConnect(BtcManager btcManager, int outcome, BleDevice bleDevice);

    /**
     * Reported apart from onDisconnect, with OUTCOME_CONNECTION_LOST, when the socket connection
     * drops.
     */
    public void onConnectionLost(BtcManager btcManager, int outcome, BleDevice bleDevice);

    //
    // Disconnect
    //

    public void onDisconnect(BtcManager btcManager, int outcome, BleDevice bleDevice);

    //
    // WriteStream
    //

    public void onWriteStream(BtcManager btcManager, int outcome, byte[] buffer);

    //
    // EnableReadStreamNotification
    //

    public void onEnableReadStreamNotification(BtcManager btcManager, int outcome);

    //
    // DisableReadStreamNotification
    //

    public void onDisableReadStreamNotification(BtcManager btcManager, int outcome);
}
