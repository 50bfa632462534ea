/*
 * Runs one process-wide Bluetooth Classic connection through BtcManager as an asynchronous state
 * machine. Each public call checks the current state, starts the OperationState for its kind of
 * request and asks BtcManager to act. The inner IBtcManagerListener then stops that state when the
 * result arrives and reports to the ConnectionListener, the SetupStreamListener or the stream
 * callbacks. The expected order is connectDevice, setupStream, any number of writeValue calls,
 * cleanupCurrentStream, then disconnectCurrentDevice. Shared state is the connected flag, the
 * current stream wrapper with its ready flag, and one OperationState per request kind, whose start
 * returning false is handled as a request still in progress.
 */
package com.zalvivan.android.hs2btlib.core.transport.wrapper;

import android.content.Context;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.nativeapi.client.BtcSetupClient;
import com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager;
import com.zalvivan.android.hs2btlib.core.nativeapi.manager.IBtcManagerListener;
import com.zalvivan.android.hs2btlib.core.nativeapi.manager.IStreamNotificationListener;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.utils.OperationOnElementState;
import com.zalvivan.android.hs2btlib.core.utils.OperationState;

public class HSBrEdrWrapper {
    private final static String _TAG = HSBrEdrWrapper.class.getSimpleName();

    private final BtcManager _mBtcManager;
    private final IHSLogger _mLogger;
    private ConnectionListener _mConnectionListener = null;
    private SetupStreamListener _mSetupStreamListener = null;
    private HSStreamWrapper _mCurrentStreamWrapper;
    private boolean _mConnected = false;
    /**
     * Holds the device of a pending connect; start(device) returning false is handled as a connect
     * already in progress.
     */
    private OperationOnElementState<HSBleDevice> _mDeviceConnection = new OperationOnElementState<>();
    private OperationState _mDeviceDisconnection = new OperationState();
    private OperationState _mStreamSetup = new OperationState();
    private OperationState _mInputCallbackSetup = new OperationState();
    private OperationState _mStreamCleanup = new OperationState();
    private OperationState _mInputCallbackCleanup = new OperationState();
    private OperationState _mWriteValue = new OperationState();

    /**
     * Created by the first getInstance call; the Context and logger passed to later calls are
     * ignored.
     */
    private static HSBrEdrWrapper _sInstance;

    public static synchronized HSBrEdrWrapper getInstance(Context context,  IHSLogger logger){
        if(_sInstance == null){
            _sInstance = new HSBrEdrWrapper(context, logger);
        }
        return _sInstance;
    }

    /**
     * Java runs field initialisers before the constructor body, so _mBtcManagerListener is already
     * set when it is passed to BtcManager here.
     */
    private HSBrEdrWrapper(Context context,  IHSLogger logger) {
        this._mLogger = logger;
        this._mBtcManager = new BtcManager(new BtcSetupClient(context, _mLogger), _mBtcManagerListener, logger);
    }

    /**
     * Null is ignored rather than clearing the listener; removeConnectionListener clears it.
     */
    public synchronized void setConnectionListener(ConnectionListener connectionListener) {
        if(connectionListener == null){
            return;
        }

        this._mConnectionListener = connectionListener;
    }

    public synchronized void removeConnectionListener() {
        _mConnectionListener = null;
    }

    public synchronized void setSetupStreamListener(SetupStreamListener setupStreamListener) {
        if(setupStreamListener == null){
            return;
        }

        this._mSetupStreamListener = setupStreamListener;
    }

    public synchronized void removeSetupStreamListener() {
        _mSetupStreamListener = null;
    }

    /**
     * Only one connection at a time: the request is only logged and dropped if a device is
     * connected or a connect is pending. The result comes later through
     * ConnectionListener.onConnect or onError.
     */
    public void connectDevice(HSBleDevice device) {
        if(_mConnected){
            _logError("Connect Device", "There is already a connected device");
            return;
        }

        if(this._mDeviceConnection.start(device)){
            this._mBtcManager.connectTo(device);
        } else {
            _logError("Connect Device", "It has already started.");
        }
    }

    /**
     * Completes asynchronously in onDisconnect, which clears the stream and reports to the
     * ConnectionListener.
     */
    public void disconnectCurrentDevice() {
        if(!_mConnected){
            _logError("Disconnect Current Device", "There is not a connected device.");
            return;
        }

        if(this._mDeviceDisconnection.start()){
            this._mBtcManager.disconnect();
        }else{
            _logError("Disconnect Current Device", "It has already started.");
        }
    }

    /**
     * Two states must both start, stream setup and input callback setup. If the inner one cannot
     * start, the outer one is stopped again so a later call can retry. The new wrapper is not
     * ready until onEnableReadStreamNotification succeeds, so writes and cleanup are refused until
     * then.
     */
    public void setupStream(HSBrEdrInputOutputCallbacks callbacks){
        if(!_mConnected){
            _logError("Setup Stream", "There is not a connected device.");
            return;
        }
        if(callbacks == null){
            _logError("Setup Stream", "Callbacks reference is null.");
            return;
        }

        if(this._mStreamSetup.start()){
            _mCurrentStreamWrapper = new HSStreamWrapper(callbacks);
            if(this._mInputCallbackSetup.start()){
                // The wrapper was assigned just above, so this always sends the enable request;
                // the boolean result is not used.
                this._setupInputCallback();
            }else{
                this._mStreamSetup.stop();
                _logError("Setup Input Callback", "It has already started.");
            }
        }else{
            _logError("Setup Stream", "It has already started.");
        }
    }

    /**
     * Mirrors setupStream with the two cleanup states and needs a ready stream; it finishes in
     * onDisableReadStreamNotification.
     */
    public void cleanupCurrentStream(){
        if(!_guardCurrentStream()){
            _logError("Cleanup Stream", "There is not a set-up stream.");
            return;
        }
        if(this._mStreamCleanup.start()){
            if(this._mInputCallbackCleanup.start()){
                this._cleanupInputCallback();
            }else{
                this._mStreamCleanup.stop();
                _logError("Cleanup Input Callback", "It has already started.");
            }
        }else{
            _logError("Cleanup Stream", "It has already started.");
        }
    }

    /**
     * Only one write may be in flight, and the next must wait until onWriteStream reports through
     * valueWritten or onWriteError.
     */
    public void writeValue(byte[] data){
        if(!_guardCurrentStream()){
            _logError("Write Value", "There is not a set-up stream.");
            return;
        }
        if(this._mWriteValue.start()){
            this._mBtcManager.writeStream(data);
        }else{
            _logError("Write Value", "It has already started.");
        }
    }

    /**
     * Unlike disconnectCurrentDevice, this does not wait for a result. Because every operation
     * state is stopped, a late disconnect result fails its isStarted check and is dropped. The
     * listeners are removed first, so nothing is reported to them.
     */
    public void discardTransmission() {
        _logWarning("Discard Transmission", "Warning! All data will be lost.");
        _removeTransmissionListeners();
        //stop all operations
        this._mDeviceConnection.stop();
        this._mDeviceDisconnection.stop();
        this._mStreamSetup.stop();
        this._mInputCallbackSetup.stop();
        this._mStreamCleanup.stop();
        this._mInputCallbackCleanup.stop();
        this._mWriteValue.stop();

        //hard disconnect
        this._mBtcManager.disconnect();
        _mConnected = false;
        _cleanCurrentSessionOnDisconnection();
    }

    /**
     * The notification listener reads _mCurrentStreamWrapper at each read instead of capturing the
     * wrapper. Reads arriving after cleanup or disconnection, when the field is null, are
     * therefore dropped rather than sent to old callbacks.
     */
    private boolean _setupInputCallback() {
        if(_mCurrentStreamWrapper != null){
            IStreamNotificationListener streamListener = new IStreamNotificationListener() {
                @Override
                public void onRead(byte[] value) {
                    // Copied to a local so the null check and the call use the same wrapper even
                    // if the field is cleared in between.
                    HSStreamWrapper streamWrapper = _mCurrentStreamWrapper;
                    if (streamWrapper != null) {
                        streamWrapper.callbacks.valueRead(value);
                    }
                }
            };
            this._mBtcManager.enableReadStreamNotification(streamListener);
            return true;
        }
        return false;
    }

    /**
     * Only sends the disable request; the wrapper is cleared later, on success, in
     * onDisableReadStreamNotification.
     */
    private boolean _cleanupInputCallback() {
        if(_mCurrentStreamWrapper != null){
            this._mBtcManager.disableReadStreamNotification();
            return true;
        }
        return false;
    }

    /**
     * Returns false, and reports nothing, when no stream wrapper exists.
     */
    private boolean _notifyOutputStreamWrite(byte[] value) {
        HSStreamWrapper streamWrapper = _mCurrentStreamWrapper;
        if(streamWrapper != null) {
            streamWrapper.callbacks.valueWritten(value);
            return true;
        }
        return false;
    }

    private boolean _notifyOutputStreamWriteError(HSError error) {
        HSStreamWrapper streamWrapper = _mCurrentStreamWrapper;
        if(streamWrapper != null) {
            streamWrapper.callbacks.onWriteError(error);
            return true;
        }
        return false;
    }

    /**
     * Each handler first ignores events from any BtcManager other than this wrapper's own. It then
     * ignores results for operations not marked started, so a stale or repeated result has no
     * effect. Success and failure both stop the operation, so the next request of that kind can
     * start.
     */
    private final IBtcManagerListener _mBtcManagerListener = new IBtcManagerListener() {

        @Override
        public void onConnect(BtcManager btcManager, int result, BleDevice gattDeviceWrapper) {
            if (btcManager != _mBtcManager) {
                return;
            }

            OperationOnElementState<HSBleDevice> relatedOperation = _mDeviceConnection;
            if (!relatedOperation.isStarted()) {
                return;
            }

            // Results are compared against OUTCOME_SUCCESS, and any other code is passed to the
            // listener inside the error message. A device that can't be reached over Br/Edr is
            // not found on this transport, so the caller may try the next one.
            if (result == BtcManager.OUTCOME_SUCCESS) {
                relatedOperation.stop();
                // Set before notifying, so a listener that calls setupStream or
                // disconnectCurrentDevice from onConnect sees the device as connected.
                HSBrEdrWrapper.this._mConnected = true;
                HSBleDevice hsDevice = HSBleDevice.create(gattDeviceWrapper);
                if (_mConnectionListener != null) {
                    _mConnectionListener.onConnect(hsDevice);
                }
            } else {
                relatedOperation.stop();
                String message = "BtcManager connect to device error (" + result + ").";
                HSError hsError = new HSError(HSError.Types.notFound, message);
                if (_mConnectionListener != null) {
                    _mConnectionListener.onError(hsError);
                }
            }
        }

        @Override
        public void onDisconnect(BtcManager btcManager, int result, BleDevice gattDeviceWrapper) {
            if(btcManager != _mBtcManager) {
                return;
            }

            OperationState relatedOperation = _mDeviceDisconnection;
            if(!relatedOperation.isStarted()){
                return;
            }

            if(result == BtcManager.OUTCOME_SUCCESS){
                relatedOperation.stop();

                HSBrEdrWrapper.this._mConnected = false;
                // The stream goes with the connection, so setupStream must be called again after
                // reconnecting.
                _cleanCurrentSessionOnDisconnection();
                HSBleDevice hsDevice = HSBleDevice.create(gattDeviceWrapper);
                if(_mConnectionListener != null) {
                    _mConnectionListener.onDisconnect(hsDevice);
                }
            } else{
                relatedOperation.stop();
                String message = "BtcManager disconnect device error (" + result + ").";
                // A failed disconnect reports a generic error and leaves _mConnected true, so
                // disconnectCurrentDevice can be called again.
                HSError hsError = new HSError( message);
                if(_mConnectionListener != null){
                    _mConnectionListener.onError(hsError);
                }
            }
        }

        @Override
        public void onConnectionLost(BtcManager btcManager, int reason, BleDevice gattDeviceWrapper) {
            if(btcManager != _mBtcManager) {
                return;
            }

            // only OUTCOME_CONNECTION_LOST is reported as a lost connection
            if (reason == BtcManager.OUTCOME_CONNECTION_LOST) {
                // Unlike the other handlers, no operation state is checked, so a loss is reported
                // whether or not a request is pending.
                HSBrEdrWrapper.this._mConnected = false;
                _cleanCurrentSessionOnDisconnection();
                HSBleDevice hsDevice = HSBleDevice.create(gattDeviceWrapper);
                if (_mConnectionListener != null) {
                    _mConnectionListener.onConnectionLost(hsDevice);
                }
            }
        }

        @Override
        public void onWriteStream(BtcManager btcManager, int result, byte[] value) {
            if(btcManager != _mBtcManager) {
                return;
            }
            OperationState relatedOperation = _mWriteValue;
            if(!relatedOperation.isStarted()){
                return;
            }
            if (result == BtcManager.OUTCOME_SUCCESS) {
                relatedOperation.stop();
                _notifyOutputStreamWrite(value);
            } else {
                relatedOperation.stop();
                String message = "BtcManager write stream error (" + result + ").";
                HSError hsError = new HSError( message);
                // Write results go to the stream callbacks given to setupStream, not to the
                // ConnectionListener.
                _notifyOutputStreamWriteError(hsError);
            }
        }

        @Override
        public void onEnableReadStreamNotification(BtcManager btcManager, int result) {
            if(btcManager != _mBtcManager) {
                return;
            }

            OperationState relatedStreamSetupOperation = _mStreamSetup;
            OperationState relatedInputCallbackSetupOperation = _mInputCallbackSetup;

            // Both setup states must be started; a result arriving when only one is started is
            // ignored.
            if(!relatedStreamSetupOperation.isStarted() || !relatedInputCallbackSetupOperation.isStarted()){
                return;
            }

            if(result == BtcManager.OUTCOME_SUCCESS){
                relatedInputCallbackSetupOperation.stop();
                relatedStreamSetupOperation.stop();
                // Setting ready is what lets writeValue and cleanupCurrentStream pass
                // _guardCurrentStream.
                _mCurrentStreamWrapper.ready = true;
                if(_mSetupStreamListener != null){
                    _mSetupStreamListener.onSetupCompleted();
                }
            } else{
                relatedInputCallbackSetupOperation.stop();
                relatedStreamSetupOperation.stop();
                // On failure the wrapper is dropped, so setupStream can start again from scratch.
                _mCurrentStreamWrapper = null;
                String message = "Error on stream notification enable.";
                HSError hsError = new HSError( message);
                if(_mSetupStreamListener != null){
                    _mSetupStreamListener.onError(hsError);
                }
            }
        }

        @Override
        public void onDisableReadStreamNotification(BtcManager btcManager, int result) {
            if(btcManager != _mBtcManager) {
                return;
            }
            OperationState relatedInputCallbackCleanupOperation = _mInputCallbackCleanup;
            OperationState relatedStreamCleanupOperation = _mStreamCleanup;
            // Only the stream cleanup state is checked here, but both cleanup states are stopped
            // on either outcome.
            if(!relatedStreamCleanupOperation.isStarted()){
                return;
            }

            if(result == BtcManager.OUTCOME_SUCCESS){
                relatedInputCallbackCleanupOperation.stop();
                relatedStreamCleanupOperation.stop();
                _mCurrentStreamWrapper = null;
                if(_mSetupStreamListener != null){
                    _mSetupStreamListener.onCleanupCompleted();
                }
            } else{
                // On failure the wrapper is kept and stays ready, so the stream remains usable and
                // cleanup can be tried again.
                relatedInputCallbackCleanupOperation.stop();
                relatedStreamCleanupOperation.stop();
                String message = "Error on stream notification disable (" + result + ").";
                HSError hsError = new HSError(message);
                if(_mSetupStreamListener != null){
                    _mSetupStreamListener.onError(hsError);
                }
            }
        }

    };

    /**
     * A stream counts as set up only when a wrapper exists and notification enabling has
     * succeeded.
     */
    private boolean _guardCurrentStream() {
        return (_mCurrentStreamWrapper != null && _mCurrentStreamWrapper.ready);
    }

    private void _cleanCurrentSessionOnDisconnection() {
        _mCurrentStreamWrapper = null;
    }

    private void _removeTransmissionListeners() {
        _mConnectionListener = null;
        _mSetupStreamListener = null;
    }

    /**
     * Logging is optional: with a null logger, messages are dropped.
     */
    private void _logError(String where, String message){
        if(_mLogger == null){
            return;
        }
        _mLogger.error(_TAG, where, message);

    }

    private void _logWarning(String where, String message){
        if(_mLogger == null){
            return;
        }
        _mLogger.warning(_TAG, where, message);
    }

    /**
     * Built fresh for each setupStream call. Its callbacks are fixed at creation, and ready turns
     * true once notifications are enabled.
     */
    private class HSStreamWrapper {
        final HSBrEdrInputOutputCallbacks callbacks;
        boolean ready = false;

        HSStreamWrapper(HSBrEdrInputOutputCallbacks callbacks) {
            this.callbacks = callbacks;
        }
    }

    /**
     * valueRead is called once per read notification, and valueWritten or onWriteError once per
     * completed writeValue.
     */
    public abstract static  class HSBrEdrInputOutputCallbacks {
        public abstract void valueRead(byte[] value);

        public abstract void valueWritten(byte[] value);

        public abstract void onWriteError(HSError hsError);
    }

    public interface SetupStreamListener {

        void onSetupCompleted();

        void onCleanupCompleted();

        void onError(HSError hsError);
    }

    public interface ConnectionListener {

        void onConnect(HSBleDevice hsDevice);

        void onDisconnect(HSBleDevice hsDevice);

        void onConnectionLost(HSBleDevice hsDevice);

        void onError(HSError hsError);
    }

}
