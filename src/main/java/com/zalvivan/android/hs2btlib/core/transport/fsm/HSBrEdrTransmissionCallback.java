/*
 * Base class with empty default bodies for every event, so a subclass overrides only those it
 * needs; the state machine calls these methods only when a callback instance has been set.
 */
package com.zalvivan.android.hs2btlib.core.transport.fsm;

import com.zalvivan.android.hs2btlib.core.transport.model.HSError;

/**
 * Callback used to notify that the FSM manager has reached a certain state.
 */
public abstract class HSBrEdrTransmissionCallback {

    /**
     * Fired only after stream setup completes and the machine is ready to write, not when the link
     * first connects.
     */
    public void onConnectionOpen() {

    }

    public void onConnectionClosed() {

    }

    public void onMessageWritten(byte[] messageWritten) {

    }

    public void onMessageRead(byte[] messageRead) {

    }

    public void onOpenConnectionError(HSError error) {

    }

    public void onCloseConnectionError(HSError error) {

    }

    public void onConnectionLost() {

    }

    public void onWriteMessageError(HSError error) {

    }

    public void onFatalError(HSError error) {

    }
}
