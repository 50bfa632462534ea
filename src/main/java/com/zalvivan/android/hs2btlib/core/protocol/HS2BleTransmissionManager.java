/*
 * Adapts an HSBleTransmissionFSM to the IHSTransmissionManager interface for one of two protocol
 * variants, fixed by the factory method used. openConnection stores the device and starts the
 * machine's init; the machine reports back through _mMainCallback, which chains a finished init
 * into opening the connection and forwards every other outcome to the delegate. _mCurrentDevice is
 * cleared on init or open failure, on close, on loss and on fatal error. After a loss or fatal
 * error _mFsm is replaced, so the next openConnection runs on a fresh machine.
 */
package com.zalvivan.android.hs2btlib.core.protocol;

import android.content.Context;
import android.os.Build;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.application.HSConstants;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleTransmissionCallback;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleTransmissionFSM;
import com.zalvivan.android.hs2btlib.core.transport.model.HSBleService;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

public class HS2BleTransmissionManager implements IHSTransmissionManager {
    //region config values
    private static final String HS2_SERVICE_NAME_16 = "HS2 NEWCOMM_16 Service";
    private static final String HS2_SERVICE_NAME_128 = "HS2 NEWCOMM_128 Service";
    /**
     * Passed to every machine built here, so a replacement machine uses the same write type as the
     * first.
     */
    private static final int _CHARACTERISTIC_WRITE_TYPE = 0;
    //endregion

    //region injected components
    private final HSBleWrapper _mWrapper;
    private final IHSLogger _mLogger;
    //endregion

    //region generated components
    private HSBleTransmissionFSM _mFsm;
    /**
     * Stays null for a protocol id that matches neither constant, and is handed to the machine's
     * init as it is.
     */
    private final HSBleService _mBleService;
    //endregion

    //region internal state
    private final int _mProtocolId;
    /**
     * May stay unset; each notifier then drops the event silently.
     */
    private IHSTransmissionDelegate _mDelegate;
    /**
     * Written by openConnection and read by onInit, so it must be set before init is started.
     */
    private HSBleDevice _mCurrentDevice;
    /**
     * Used both as the size passed to the machine's init and as the value getMtuMax reports.
     */
    private static final int HS2_MTU_SIZE = 64;

    private static final String _TAG = HS2BleTransmissionManager.class.getSimpleName();
    //endregion

    //region Delegate class
    private final HSBleTransmissionCallback _mMainCallback = new HSBleTransmissionCallback() {
        //region Initialization section
        @Override
        public void onInit() {
            // Init finished, so open the connection to the device stored by openConnection;
            // success then arrives as onConnectionOpen.
            _mFsm.openConnection(_mCurrentDevice);
        }

        @Override
        public void onInitError(HSError err) {
            _mCurrentDevice = null;
            // The device is cleared before the switch, so even an inProgress error leaves no
            // connected device; that type is only logged, every other type reaches the delegate.
            switch (err.type) {
                case inProgress:
                    _logError("Open Connection", err.message);
                    break;
                default:
                    _notifyOnOpenConnectionError(err);
            }
        }

        @Override
        public void onConnectionOpen() {
            _notifyOnConnectionOpen();
        }

        @Override
        public void onOpenConnectionError(HSError err) {
            _mCurrentDevice = null;
            // Same handling as an init error: inProgress is only logged, other types are reported
            // as open-connection errors.
            switch (err.type) {
                case inProgress:
                    _logError("Open Connection", err.message);
                    break;
                default:
                    _notifyOnOpenConnectionError(err);
            }
        }
        //endregion

        //region Communication section
        @Override
        public void onMessageRead(byte[] message) {
            _notifyOnMessageRead(message);
        }

        @Override
        public void onMessageWritten(byte[] message) {
            _notifyOnMessageWritten(message);
        }

        @Override
        public void onWriteMessageError(HSError err) {
            _notifyOnWriteMessageError(err);
        }
        //endregion

        //region Close and Errors section
        @Override
        public void onConnectionClosed() {
            // Cleared before notifying, so a delegate that calls getConnectedDevice from its
            // callback already gets null.
            _mCurrentDevice = null;
            _notifyOnConnectionClosedSuccessfully();
        }
        @Override
        public void onCloseConnectionError(HSError err) {
            // Close errors are only logged; the delegate is not told and the stored device is
            // kept.
            _logError("Close Connection", err.message);
        }
        @Override
        public void onConnectionLost() {
            _mCurrentDevice = null;
            // Drops whatever the wrapper still holds for the lost link, then swaps in a new
            // machine on the same wrapper and logger so later calls do not reuse the old machine's
            // state.
            _mWrapper.discardTransmission();
            _mFsm = new HSBleTransmissionFSM(_mWrapper, _CHARACTERISTIC_WRITE_TYPE, _mLogger);
            // Without this the new machine would have no link back to this manager and its events
            // would be lost.
            _mFsm.setOutputCallback(_mMainCallback);
            // The machine gives no error on loss, so one is built here for the delegate.
            HSError err = new HSError("Ble Connection Lost!");
            _notifyOnConnectionClosedUnexpectedly(err);
        }
        @Override
        public void onFatalError(HSError err) {
            // Same reset as onConnectionLost, but the machine's own error is passed on.
            _mCurrentDevice = null;
            _mWrapper.discardTransmission();
            _mFsm = new HSBleTransmissionFSM(_mWrapper, _CHARACTERISTIC_WRITE_TYPE, _mLogger);
            _mFsm.setOutputCallback(_mMainCallback);
            _notifyOnConnectionClosedUnexpectedly(err);
        }
        //endregion
    };
    //endregion

    //region public static constructors
    public static HS2BleTransmissionManager createHS2BleTransmissionManagerUuid16(Context context, HSBleWrapper wrapper, IHSLogger logger) {
        // Both factories differ only in the protocol id, which picks the characteristic Uuids in
        // the constructor.
        return new HS2BleTransmissionManager(context, wrapper, HSConstants.TYPE_BLE_NEW_UUID_16, logger);
    }

    public static HS2BleTransmissionManager createHS2BleTransmissionManagerUuid128(Context context, HSBleWrapper wrapper, IHSLogger logger) {
        return new HS2BleTransmissionManager(context, wrapper, HSConstants.TYPE_BLE_NEW_UUID_128, logger);
    }
    //endregion

    //region protected constructor
    private HS2BleTransmissionManager(Context context, HSBleWrapper wrapper, int protocolId, IHSLogger logger) {
        _mLogger = logger;
        // init Native Wrapper
        _mWrapper = wrapper;
        // The machine and its callback are wired first; the callback reads _mFsm at call time, so
        // it follows later replacements.
        _mFsm = new HSBleTransmissionFSM(_mWrapper, _CHARACTERISTIC_WRITE_TYPE, _mLogger);
        _mFsm.setOutputCallback(_mMainCallback);
        // process protocol information
        _mProtocolId = protocolId;
        // Both variants share the service Uuid and differ in its name and in the input and output
        // characteristic Uuids.
        if (_mProtocolId == HSConstants.TYPE_BLE_NEW_UUID_128) {
            _mBleService = new HSBleService(HS2_SERVICE_NAME_128, HS2ProtocolsConstants.HS2_SERVICE_UUID);
            _mBleService.setInputCharacteristicUuidList(new String[]{HS2ProtocolsConstants.HS2_INPUT_CHARACTERISTIC_0_UUID_128});
            _mBleService.setOutputCharacteristicUuidList(new String[]{HS2ProtocolsConstants.HS2_OUTPUT_CHARACTERISTIC_0_UUID_128});
        } else if (_mProtocolId == HSConstants.TYPE_BLE_NEW_UUID_16) {
            _mBleService = new HSBleService(HS2_SERVICE_NAME_16, HS2ProtocolsConstants.HS2_SERVICE_UUID);
            _mBleService.setInputCharacteristicUuidList(new String[]{HS2ProtocolsConstants.HS2_INPUT_CHARACTERISTIC_0_UUID_16});
            _mBleService.setOutputCharacteristicUuidList(new String[]{HS2ProtocolsConstants.HS2_OUTPUT_CHARACTERISTIC_0_UUID_16});
        } else {
            _mBleService = null;
        }
    }
    //endregion

    //region public pluggers
    @Override
    public void setDelegate(IHSTransmissionDelegate delegate) { _mDelegate = delegate; }
    //endregion

    //region Protocol
    @Override
    public int getProtocolId() { return _mProtocolId; }
    @Override
    public int getMtuMax() { return HS2_MTU_SIZE; }
    //endregion

    //region IHSTransmissionManager interface
    @Override
    public void openConnection(HSBleDevice device) {
        // Below API 21 the error goes straight to the delegate; no device is stored and the
        // machine is not touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            _notifyOnOpenConnectionError(new HSError(HSError.Types.notSupportedByOS, "Min Android Version required is LOLLIPOP (SDK 21)"));
            return;
        }
        // Stored before init so onInit can pass it on to the machine.
        _mCurrentDevice = device;
        _mFsm.init(_mBleService, HS2_MTU_SIZE);
    }

    @Override
    public void writeMessage(byte[] message) {
        // Handed straight to the machine; the outcome arrives as onMessageWritten or
        // onWriteMessageError.
        _mFsm.writeMessage(message);
    }

    @Override
    public HSBleDevice getConnectedDevice() { return _mCurrentDevice; }

    @Override
    public void closeConnection() {
        // The outcome arrives as onConnectionClosed or onCloseConnectionError.
        _mFsm.closeConnection();
    }
    //endregion

    //region private redirectors
    private void _notifyOnConnectionOpen() {
        // Every notifier follows this pattern: no delegate means the event is dropped.
        if (_mDelegate == null) return;
        _mDelegate.onConnectionOpen();
    }

    private void _notifyOnOpenConnectionError(HSError error) {
        if (_mDelegate == null) return;
        _mDelegate.onOpenConnectionError(error);
    }

    private void _notifyOnMessageRead(byte[] message) {
        if (_mDelegate == null) return;
        _mDelegate.onMessageRead(message);
    }

    private void _notifyOnMessageWritten(byte[] message) {
        if (_mDelegate == null) return;
        _mDelegate.onMessageWritten(message);
    }

    private void _notifyOnWriteMessageError(HSError error) {
        if (_mDelegate == null) return;
        _mDelegate.onWriteMessageError(error);
    }

    private void _notifyOnConnectionClosedSuccessfully() {
        if (_mDelegate == null) return;
        _mDelegate.onConnectionClosedSuccessfully();
    }

    private void _notifyOnConnectionClosedUnexpectedly(HSError error) {
        if (_mDelegate == null) return;
        _mDelegate.onConnectionClosedUnexpectedly(error);
    }

    private void _logError(String methodName, String message) {
        // A null logger turns logging into a no-op.
        if (_mLogger == null) return;
        _mLogger.error(_TAG, methodName, message);
    }
    //endregion
}
