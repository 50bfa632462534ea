package com.zalvivan.android.hs2btlib.core.protocol;

import com.zalvivan.android.hs2btlib.core.transport.model.HSError;

/**
 * Interface for transmission manager callback methods
 */
public interface IHSTransmissionDelegate {

    /**
     * On connection open.
     */
    void onConnectionOpen();

    /**
     * On open connection error. Error message will state what happened.
     *
     * @param error returned error
     */
    void onOpenConnectionError(HSError error);

    /**
     * On message read. Message read from device.
     *
     * @param message received message from device
     */
    void onMessageRead(byte[] message);

    /**
     * On message written. Message written to device.
     *
     * @param message written message to device
     */
    void onMessageWritten(byte[] message);

    /**
     * On write message error. Error message will state what happened.
     *
     * @param error The returned error.
     */
    void onWriteMessageError(HSError error);

    /**
     * On connection closed successfully.
     */
    void onConnectionClosedSuccessfully();

    /**
     * On connection closed unexpectedly.
     */
    void onConnectionClosedUnexpectedly(HSError error);

}
