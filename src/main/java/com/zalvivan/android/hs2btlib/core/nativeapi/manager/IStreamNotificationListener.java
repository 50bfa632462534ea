package com.zalvivan.android.hs2btlib.core.nativeapi.manager;

/**
 * Btc Manager Listener to read stream from Socket.
 */
public interface IStreamNotificationListener {

    /**
     * Receives each buffer read from the socket while enabled.
     */
    void onRead(byte[] bytes);
}
