package com.zalvivan.android.hs2btlib.core.protocol;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;

/**
 * Interface for all transmission managers containing common interface methods
 */
public interface IHSTransmissionManager {

    /**
     * Sets delegate to transmission manager.
     *
     * @param delegate The transmission delegate.
     */
    void setDelegate(IHSTransmissionDelegate delegate);

    /**
     * Manager's open connection method.
     */
    void openConnection(HSBleDevice device);

    /**
     * Sends a message via the current transport.
     *
     * @param message The message encoded in a byte array.
     */
    void writeMessage(byte[] message);

    /**
     * Returns the currently connected device
     *
     * @return the currently connected device's device object
     */
    HSBleDevice getConnectedDevice();

    /**
     * Manager's close connection method.
     */
    void closeConnection();

    /**
     * Returns the max frame size
     *
     * @return the max frame size
     */
    int getMtuMax();

    /**
     * Gets the currently set protocol type id
     * @return the protocol id
     */
    int getProtocolId();

}
