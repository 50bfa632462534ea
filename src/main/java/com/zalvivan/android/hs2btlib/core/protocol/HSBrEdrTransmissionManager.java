/*
 * Adapts a Br/Edr state machine to the IHSTransmissionManager contract. Open, write and close
 * calls go straight to the machine, and its results come back through one callback that forwards
 * them to the delegate. The manager tracks the target device: it is set when an open starts and
 * cleared on open errors, on close, on connection loss and on fatal errors. After a loss or fatal
 * error, the wrapper's transmission is discarded and a fresh machine is built and wired to the
 * same callback, so the next openConnection starts from a new state.
 */
package com.zalvivan.android.hs2btlib.core.protocol;

import android.content.Context;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.application.HSConstants;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBrEdrTransmissionCallback;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBrEdrTransmissionFSM;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBrEdrWrapper;

/**
 * A manager class that manages the communication protocol for the HS2 BrEdr transport.
 */
public class HSBrEdrTransmissionManager implements IHSTransmissionManager {

    private static final String _TAG = HSBrEdrTransmissionManager.class.getSimpleName();

    private final IHSLogger _mLogger;
    /**
     * Obtained from HSBrEdrWrapper.getInstance and passed to every state machine this manager
     * builds.
     */
    private final HSBrEdrWrapper _mWrapper;
    /**
     * Not final because it is replaced after a connection loss or fatal error, so calls must
     * always read this field rather than keep a reference.
     */
    private HSBrEdrTransmissionFSM _mFsm;
    /**
     * Holds the device from the moment an open starts, so getConnectedDevice returns it while the
     * connection is still being opened, not only once it is open.
     */
    private HSBleDevice _mCurrentDevice;
    private IHSTransmissionDelegate _mDelegate;

    /**
     * This one instance is handed to every state machine the manager creates, so events from a
     * rebuilt machine reach the same handlers.
     */
    private final HSBrEdrTransmissionCallback _mMainCallback = new HSBrEdrTransmissionCallback() {
        @Override
        public void onConnectionOpen() {
            HSBrEdrTransmissionManager.this._notifyOnConnectionOpen();
        }

        @Override
        public void onOpenConnectionError(HSError e) {
            _mCurrentDevice = null;
            // An inProgress error is only logged and the delegate hears nothing, but the device is
            // still cleared above.
            switch (e.type) {
                case inProgress:
                    _logError("Open Connection", e.message);
                    break;

                case generic:
                default:
                    HSBrEdrTransmissionManager.this._notifyOnOpenConnectionError(e);
                    break;
            }
        }

        @Override
        public void onMessageRead(byte[] data) {
            HSBrEdrTransmissionManager.this._notifyOnMessageRead(data);
        }

        @Override
        public void onMessageWritten(byte[] data) {
            HSBrEdrTransmissionManager.this._notifyOnMessageWritten(data);
        }

        @Override
        public void onWriteMessageError(HSError e) {
            HSBrEdrTransmissionManager.this._notifyOnWriteMessageError(e);
        }

        @Override
        public void onConnectionClosed() {
            _mCurrentDevice = null;
            HSBrEdrTransmissionManager.this._notifyOnConnectionClosedSuccessfully();
        }

        // Close errors are only logged; the device stays set and the delegate is not told.
        @Override
        public void onCloseConnectionError(HSError e) {
            _logError("Close Connection", e.message);
        }

        @Override
        public void onConnectionLost() {
            _mCurrentDevice = null;
            // The old transmission is dropped before the replacement machine is created, so the
            // new machine does not start on top of it.
            _mWrapper.discardTransmission();

            _mFsm = new HSBrEdrTransmissionFSM(_mWrapper, _mLogger);
            // Without this, the rebuilt machine's events would never reach this manager.
            _mFsm.setOutputCallback(_mMainCallback);

            HSError e = new HSError("Br/Edr Connection Lost!");
            HSBrEdrTransmissionManager.this._notifyOnConnectionClosedUnexpectedly(e);
        }

        @Override
        public void onFatalError(HSError e) {
            _mCurrentDevice = null;
            _mWrapper.discardTransmission();

            _mFsm = new HSBrEdrTransmissionFSM(_mWrapper, _mLogger);
            _mFsm.setOutputCallback(_mMainCallback);

            HSBrEdrTransmissionManager.this._notifyOnConnectionClosedUnexpectedly(e);
        }
    };

    /**
     * Creates HSBrEdrTransmissionManager instance.
     *
     * @param context The Application Context.
     */
    public HSBrEdrTransmissionManager(Context context, IHSLogger logger) {
        _mLogger = logger;
        _mWrapper = HSBrEdrWrapper.getInstance(context, logger);

        _mFsm = new HSBrEdrTransmissionFSM(_mWrapper, logger);
        _mFsm.setOutputCallback(_mMainCallback);
    }

    /**
     * Sets delegate to HSBrEdrTransmissionManager.
     *
     * @param delegate The HSTransmissionDelegate.
     */
    public void setDelegate(IHSTransmissionDelegate delegate) {
        _mDelegate = delegate;
    }

    /**
     * Opens connection to the given device.
     *
     * @param device The device to open connection to.
     */
    public void openConnection(HSBleDevice device) {
        // The device is stored before the machine is called, so an error callback fired during
        // openConnection clears it afterwards instead of being overwritten.
        _mCurrentDevice = device;
        _mFsm.openConnection(device);
    }

    @Override
    public void writeMessage(byte[] message) {
        _mFsm.writeMessage(message);
    }

    @Override
    public HSBleDevice getConnectedDevice() {
        return _mCurrentDevice;
    }

    /**
     * Closes Br/Edr device connection.
     */
    public void closeConnection() {
        _mFsm.closeConnection();
    }

    @Override
    public int getMtuMax() {
        // A fixed frame size that does not depend on the device or on connection state.
        return 64;
    }

    @Override
    public int getProtocolId() {
        return HSConstants.TYPE_BR_EDR;
    }

    /**
     * Each notify helper drops the event when no delegate is set; events are not queued for a
     * delegate set later.
     */
    private void _notifyOnConnectionOpen() {
        if (_mDelegate == null) {
            return;
        }

        _mDelegate.onConnectionOpen();
    }

    private void _notifyOnOpenConnectionError(HSError error) {
        if (_mDelegate == null) {
            return;
        }

        _mDelegate.onOpenConnectionError(error);
    }

    private void _notifyOnMessageRead(byte[] message) {
        if (_mDelegate == null) {
            return;
        }

        _mDelegate.onMessageRead(message);
    }

    private void _notifyOnMessageWritten(byte[] message) {
        if (_mDelegate == null) {
            return;
        }

        _mDelegate.onMessageWritten(message);
    }

    private void _notifyOnWriteMessageError(HSError error) {
        if (_mDelegate == null) {
            return;
        }

        _mDelegate.onWriteMessageError(error);
    }

    private void _notifyOnConnectionClosedSuccessfully() {
        if (_mDelegate == null) {
            return;
        }

        _mDelegate.onConnectionClosedSuccessfully();
    }

    private void _notifyOnConnectionClosedUnexpectedly(HSError error) {
        if (_mDelegate == null) {
            return;
        }

        _mDelegate.onConnectionClosedUnexpectedly(error);
    }

    private void _logError(String prefix, String msg) {
        // A null logger is allowed and turns error logging into a no-op.
        if (_mLogger == null) return;
        _mLogger.error(_TAG, prefix, msg);
    }

}
