package com.zalvivan.android.hs2btlib.core.protocol;

import android.content.Context;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.application.HSConstants;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A manager class that manages the communication protocol for a specific transport selected by priority.
 * If the current selected transport is not able to establish a connection, the transmission manager will try the following selected transports
 * from the list according to their priority.
 */
public class HSDefaultTransmissionManager implements IHSTransmissionManager {

    private static final List<Integer> _defaultPriorityList = new ArrayList<>(
      Arrays.asList(HSConstants.TYPE_BLE_NEW_UUID_128, HSConstants.TYPE_BR_EDR, HSConstants.TYPE_BLE_OLD));

    private static final String _TAG = HSDefaultTransmissionManager.class.getSimpleName();

    private final IHSLogger _mLogger;

    /**
     * All four managers are built up front. Switching transport only re-points
     * _mCurrentTransmissionManager and moves the internal delegate.
     */
    private final HS2BleTransmissionManager _mBleNewcommUuid16TransmissionManager;
    private final HS2BleTransmissionManager _mBleNewcommUuid128TransmissionManager;
    private final HSBrEdrTransmissionManager _mBrEdrTransmissionManager;
    private final HS2LegacyBleTransmissionManager _mBleOldcommTransmissionManager;

    // transmission wrapper for the connection
    private IHSTransmissionManager _mCurrentTransmissionManager;
    private IHSTransmissionDelegate _mExternalDelegate;
    private HSBleDevice _mCurrentDevice;

    private final List<Integer> _mTransmissionTypePriorityList;
    private Iterator<Integer> _mTransmissionTypeIterator;
    private boolean _mConnecting = false;
    private boolean _mConnected = false;

    private final IHSTransmissionDelegate _mInternalDelegate = new IHSTransmissionDelegate() {
        @Override
        public void onConnectionOpen() {
            _mConnecting = false;
            // _mCurrentDevice only holds the device for fallback retries. Once open,
            // getConnectedDevice asks the current manager instead.
            _mCurrentDevice = null;
            _mConnected = true;
            if (_guardDelegate()) _mExternalDelegate.onConnectionOpen();
        }

        @Override
        public void onOpenConnectionError(final HSError error) {
            _mConnecting = false;
            // The device is read before it is cleared so the retry on the next transport can reuse
            // it.
            HSBleDevice currentDevice = _mCurrentDevice;
            _mCurrentDevice = null;
            switch (error.type) {
                case notSupportedByOS:
                case notFound:
                    // Try the next transport in the priority list
                    String errorMessage = error.message;
                    _logError("Default Open Connection", errorMessage);
                    // Only notSupportedByOS and notFound move on to the next transport. For
                    // example, with the default list 4, 2, 3, a notFound from UUID 128 leads to a
                    // retry over Br/Edr.
                    if (_switchToNextPriority()) {
                        // Still connecting: a second openConnection waits for this retry.
                        _mConnecting = true;
                        _openConnection(currentDevice); // retry connection
                    } else if (_guardDelegate()) {
                        // if no transmission manager is available return an error
                        HSError errorToSend = new HSError(HSError.Types.generic,
                          "All transport types failed");
                        _mExternalDelegate.onOpenConnectionError(errorToSend);
                    }
                    break;

                case generic: // if connection failed
                // Any other error ends the fallback. Remaining transports are not tried and the
                // error is passed up as is.
                default:
                    // report the error to the upper layer
                    if (_guardDelegate()) {
                        _mExternalDelegate.onOpenConnectionError(error);
                    }
                    break;
            }
        }

        @Override
        public void onMessageRead(byte[] message) {
            // redirects read message to upper layer
            if (_guardDelegate()) _mExternalDelegate.onMessageRead(message);
        }

        @Override
        public void onMessageWritten(byte[] message) {
            // redirects message written to upper layer
            if (_guardDelegate()) _mExternalDelegate.onMessageWritten(message);
        }

        @Override
        public void onWriteMessageError(HSError error) {
            // redirects write message error to upper layer
            if (_guardDelegate()) _mExternalDelegate.onWriteMessageError(error);
        }

        @Override
        public void onConnectionClosedSuccessfully() {
            // Clearing the flags lets openConnection run again.
            _mConnecting = false;
            _mConnected = false;
            if (_guardDelegate()) _mExternalDelegate.onConnectionClosedSuccessfully();
        }

        @Override
        public void onConnectionClosedUnexpectedly(HSError error) {
            _mConnecting = false;
            _mConnected = false;
            if (_guardDelegate()) _mExternalDelegate.onConnectionClosedUnexpectedly(error);
        }
    };

    /**
     * Creates HSDefaultTransmissionManager instance.
     *
     * @param context The Application Context.
     */
    public HSDefaultTransmissionManager(Context context, HSBleWrapper bleWrapper,
                                        List<Integer> transmissionTypePriorityList, IHSLogger logger) {
        _mLogger = logger;

        _mBleNewcommUuid16TransmissionManager = HS2BleTransmissionManager
          .createHS2BleTransmissionManagerUuid16(context, bleWrapper, logger);

        _mBleNewcommUuid128TransmissionManager = HS2BleTransmissionManager
          .createHS2BleTransmissionManagerUuid128(context, bleWrapper, logger);

        _mBrEdrTransmissionManager = new HSBrEdrTransmissionManager(context, logger);

        _mBleOldcommTransmissionManager = new HS2LegacyBleTransmissionManager(
          context, bleWrapper, logger);

        // by default set the transmission manager to protocol HS2 BLE
        _mCurrentTransmissionManager = _mBleNewcommUuid16TransmissionManager;
        // This only sets the starting manager. openConnection switches to the first listed type
        // before opening, unless that id is unknown or the list is empty.
        _mCurrentTransmissionManager.setDelegate(_mInternalDelegate);

        _mTransmissionTypePriorityList = transmissionTypePriorityList;
        // The list must not be null, and it must not hold null entries, because unboxing in
        // _switchToNextPriority would throw.
        _mTransmissionTypeIterator = transmissionTypePriorityList.iterator();
    }

    public HSDefaultTransmissionManager(Context context, HSBleWrapper bleWrapper, IHSLogger logger) {
        // The shared static default list is only iterated, never modified here.
        this(context, bleWrapper, _defaultPriorityList, logger);
    }

    @Override
    public void setDelegate(IHSTransmissionDelegate delegate) {
        _mExternalDelegate = delegate;
    }

    /**
     * Opens a connection, trying the transports in priority order.
     *
     * @param device The HSBleDevice to open connection to.
     */
    public void openConnection(HSBleDevice device) {
        // A second open while connecting or connected is only logged, and no delegate callback
        // follows.
        if (_mConnecting || _mConnected) {
            _logError("Open Connection", "This operation has already started.");
            return;
        }

        // reset priority list iterator
        _mTransmissionTypeIterator = _mTransmissionTypePriorityList.iterator();
        _switchToNextPriority();

        _mConnecting = true;
        _openConnection(device);
    }

    /**
     * Opens connection.
     */
    private void _openConnection(HSBleDevice device) {
        _mCurrentDevice = device;
        _mCurrentTransmissionManager.openConnection(device);
    }

    @Override
    public void writeMessage(byte[] message) {
        // Writes go to the current manager whether or not a connection is open.
        _mCurrentTransmissionManager.writeMessage(message);
    }

    @Override
    public HSBleDevice getConnectedDevice() {
        // Like getMtuMax and getProtocolId, this reports the selected manager. After a failed
        // fallback, that is the last one tried.
        return _mCurrentTransmissionManager.getConnectedDevice();
    }

    /**
     * Manager's close connection method.
     */
    public void closeConnection() {
        _mCurrentTransmissionManager.closeConnection();
    }

    @Override
    public int getMtuMax() {
        return _mCurrentTransmissionManager.getMtuMax();
    }

    @Override
    public int getProtocolId() {
        return _mCurrentTransmissionManager.getProtocolId();
    }

    /**
     * Checks whether an external delegate is set.
     *
     * @return true if a delegate is set, otherwise false
     */
    private boolean _guardDelegate() {
        return _mExternalDelegate != null;
    }

    /**
     * Changes the transport wrapper to use the ble v2 new commn service UUID 16.
     */
    private void _switchToBleNewcommUuid16() {
        // The old manager's delegate is removed first, so it no longer reports into the internal
        // delegate once another transport is active.
        _mCurrentTransmissionManager.setDelegate(null);
        _mCurrentTransmissionManager = null;
        _mCurrentTransmissionManager = _mBleNewcommUuid16TransmissionManager;
        _mCurrentTransmissionManager.setDelegate(_mInternalDelegate);
    }

    /**
     * Changes the transport wrapper to use the ble v2 new commn service UUID 128 (32HEX).
     */
    private void _switchToBleNewcommUuid128() {
        _mCurrentTransmissionManager.setDelegate(null);
        _mCurrentTransmissionManager = null;
        _mCurrentTransmissionManager = _mBleNewcommUuid128TransmissionManager;
        _mCurrentTransmissionManager.setDelegate(_mInternalDelegate);
    }

    /**
     * Changes the transport wrapper to use the bredr transport.
     */
    private void _switchToBrEdr() {
        _mCurrentTransmissionManager.setDelegate(null);
        _mCurrentTransmissionManager = null;
        _mCurrentTransmissionManager = _mBrEdrTransmissionManager;
        _mCurrentTransmissionManager.setDelegate(_mInternalDelegate);
    }

    /**
     * Changes the transport wrapper to use the ble v2 old comm service UUID 16.
     */
    private void _switchToBleOldcomm() {
        _mCurrentTransmissionManager.setDelegate(null);
        _mCurrentTransmissionManager = null;
        _mCurrentTransmissionManager = _mBleOldcommTransmissionManager;
        _mCurrentTransmissionManager.setDelegate(_mInternalDelegate);
    }

    /**
     * Switch to next transport according to the priority list.
     *
     * @return true if the next priority was successfully initiated, otherwise false.
     */
    private boolean _switchToNextPriority() {
        // check if lists point to null or if the iterator is at the end of the list
        if (_mTransmissionTypePriorityList == null || _mTransmissionTypeIterator == null ||
          !_mTransmissionTypeIterator.hasNext()) {
            return false;
        }

        // An unknown id returns false, which during fallback ends the search even if valid ids
        // follow it.
        int nextTransmissionType = _mTransmissionTypeIterator.next();
        switch (nextTransmissionType) {
            case HSConstants.TYPE_BLE_NEW_UUID_16:
                _switchToBleNewcommUuid16();
                return true;

            case HSConstants.TYPE_BLE_NEW_UUID_128:
                _switchToBleNewcommUuid128();
                return true;

            case HSConstants.TYPE_BR_EDR:
                _switchToBrEdr();
                return true;

            case HSConstants.TYPE_BLE_OLD:
                _switchToBleOldcomm();
                return true;

            default:
                return false;
        }
    }

    private void _logError(String prefix, String msg) {
        if (_mLogger == null) return;
        _mLogger.error(_TAG, prefix, msg);
    }

}
