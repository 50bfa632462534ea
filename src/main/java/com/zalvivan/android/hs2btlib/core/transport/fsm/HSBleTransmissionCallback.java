package com.zalvivan.android.hs2btlib.core.transport.fsm;

import com.zalvivan.android.hs2btlib.core.transport.model.HSError;

/**
 * Notifies the FSM transmission events
 */
public abstract class HSBleTransmissionCallback
{
    /**
     * FSM has initialised
     */
    public void onInit()
    {
    }

    /**
     * Connection of BLE Transmission has been open
     */
    public void onConnectionOpen()
    {
    }

    /**
     * Connection with last device lost because of external reasons
     */
    public void onConnectionLost()
    {
    }

    /**
     * A Message has been read
     * @param message Message
     */
    public void onMessageRead(byte[] message)
    {
    }

    /**
     * A Message has been written
     * @param message Message
     */
    public void onMessageWritten(byte[] message)
    {
    }

    /**
     * Connection of BLE Transmission has been close
     */
    public void onConnectionClosed()
    {
    }

    /**
     * FSM has been initialised but there was an error during initialisation
     * @param error Error
     */
    public void onInitError(HSError error)
    {

    }

    /**
     * Connection of BLE Transmission could not been open
     * @param error Error
     */
    public void onOpenConnectionError(HSError error)
    {
    }

    /**
     * Write message operation could not been completed successfully
     * @param error Error
     */
    public void onWriteMessageError(HSError error)
    {
    }

    /**
     * Connection of BLE Transmission could not been close
     * @param error Error
     */
    public void onCloseConnectionError(HSError error)
    {
    }

    /**
     * Connectivity or BLE stack error occurred - Client should be reset
     * @param error Error
     */
    public void onFatalError(HSError error)
    {
    }
}
