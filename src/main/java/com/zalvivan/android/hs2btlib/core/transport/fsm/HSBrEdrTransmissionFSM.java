/*
 * Drives a BR/EDR link through connect, stream setup, message writes and teardown by keeping one
 * integer state that the public methods and three wrapper listener objects all read and change. A
 * public call checks the state, moves it on and asks the wrapper to act; the wrapper's later
 * events advance the state further, and most of them are ignored unless they arrive in the state
 * that expects them. The successful path is IDLE, CONNECTING, CONNECTED, STREAM_SETTING_UP,
 * STREAM_SET_UP, READY, with WRITING between a write and its acknowledgement, and on close
 * STREAM_CLEANING, STREAM_CLEAN, DISCONNECTING_ORDINARY, DISCONNECTED. Results and errors go only
 * to the output callback, so it must be set before the first call for them to be seen.
 */
package com.zalvivan.android.hs2btlib.core.transport.fsm;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBrEdrWrapper;

import java.util.Objects;

/**
 * It represents the Finite-state machine for br/edr transmission.
 */
public class HSBrEdrTransmissionFSM {
    private static final String _TAG = HSBrEdrTransmissionFSM.class.getSimpleName();
    // The numeric states section.
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_STREAM_SETTING_UP = 3;
    private static final int STATE_STREAM_SET_UP = 4;
    private static final int STATE_STREAM_NOT_SET_UP = 5;
    private static final int STATE_READY = 6;
    private static final int STATE_WRITING = 7;
    private static final int STATE_STREAM_CLEANING = 8;
    private static final int STATE_STREAM_CLEAN = 9;
    private static final int STATE_DISCONNECTING_ORDINARY = 10;
    private static final int STATE_DISCONNECTING_AFTER_STREAM_NOT_SET_UP = 11;
    private static final int STATE_DISCONNECTED = 12;
    //error state
    private static final int STATE_IN_ERROR = 13;

    /**
     * Every transition goes through this one field, written both by public methods and by the
     * wrapper listener callbacks.
     */
    private int _mCurrentState = STATE_IDLE;
    private final IHSLogger _mLogger;
    private final HSBrEdrWrapper _mBrEdrWrapper;
    /**
     * May be null; every notify helper then drops its event silently.
     */
    private HSBrEdrTransmissionCallback _mOutputCallback;

    /**
     * HSBrEdrWrapper implementation to connect.
     */
    private final HSBrEdrWrapper.ConnectionListener _mConnectionListener = new HSBrEdrWrapper.ConnectionListener() {
        @Override
        public void onConnect(HSBleDevice device) {
            // Ignores a late or repeated connect event, for example one arriving after onError has
            // already reset the state to IDLE.
            if (_mCurrentState != STATE_CONNECTING) {
                return;
            }
            _mCurrentState = STATE_CONNECTED;
            // The connection is not reported as open yet; that happens only once stream setup
            // completes.
            _startServiceSetup();
        }

        @Override
        public void onDisconnect(HSBleDevice device) {
            // this event should be called only when it's closing a connection or during stream
            // not set up.
            switch (_mCurrentState) {
                case STATE_DISCONNECTING_ORDINARY:
                    _mBrEdrWrapper.removeConnectionListener();
                    _mCurrentState = STATE_DISCONNECTED;
                    _notifyDisconnectedState();
                    break;
                // Reaching here means openConnection failed after the link came up, so the caller
                // gets an open-connection error instead of onConnectionClosed; the DISCONNECTED
                // state lets openConnection retry.
                case STATE_DISCONNECTING_AFTER_STREAM_NOT_SET_UP:
                    _mBrEdrWrapper.removeConnectionListener();
                    _mCurrentState = STATE_DISCONNECTED;
                    HSError streamNotSetUpError = new HSError("Error on stream setup.");
                    _notifyOpenConnectionError(streamNotSetUpError);
            }
        }

        @Override
        public void onConnectionLost(HSBleDevice device) {
            // connection lost
            int currentSate = _mCurrentState;
            // Reported in every state without changing the state, so a machine that was READY
            // still accepts writeMessage afterwards.
            _notifyConnectionLost();
        }

        @Override
        public void onError(HSError error) {
            boolean isFatalError = false;
            // this could be a fatal or non fatal error.
            if (_mCurrentState == STATE_CONNECTING) {
                _mCurrentState = STATE_IDLE;
                _notifyOpenConnectionError(error);
            }
            // Only a failure while disconnecting is fatal; errors in other states, such as READY,
            // are dropped without any notification.
            isFatalError |= (_mCurrentState == STATE_DISCONNECTING_ORDINARY
                    || _mCurrentState == STATE_DISCONNECTING_AFTER_STREAM_NOT_SET_UP);
            if (isFatalError) {
                _mCurrentState = STATE_IN_ERROR;
                _notifyFatalErrorOnDisconnection();
            }
        }
    };

    /**
     * HSBrEdrWrapper implementation to set up a stream.
     */
    private final HSBrEdrWrapper.SetupStreamListener _mSetupStreamListener = new HSBrEdrWrapper.SetupStreamListener() {
        @Override
        public void onSetupCompleted() {
            // Accepted only while setting up, so a stray completion cannot move a READY or
            // disconnecting machine.
            if (_mCurrentState != STATE_STREAM_SETTING_UP) {
                return;
            }
            _mCurrentState = STATE_STREAM_SET_UP;
            // _prepareTransmission moves STREAM_SET_UP straight on to READY and fires
            // onConnectionOpen.
            _prepareTransmission();
        }

        @Override
        public void onCleanupCompleted() {
            if (_mCurrentState != STATE_STREAM_CLEANING) {
                return;
            }
            _mBrEdrWrapper.removeSetupStreamListener();
            _mCurrentState = STATE_STREAM_CLEAN;
            // With the state at STREAM_CLEAN, _startDisconnection takes the ordinary path, which
            // ends in onConnectionClosed.
            _startDisconnection();
        }

        @Override
        public void onError(HSError error) {
            switch (_mCurrentState) {
                case STATE_STREAM_SETTING_UP:
                    _logError("Stream Setup Listener", error.message);
                    _mBrEdrWrapper.removeSetupStreamListener();
                    // STREAM_NOT_SET_UP makes _startDisconnection take the path whose disconnect
                    // event reports an open-connection error.
                    _mCurrentState = STATE_STREAM_NOT_SET_UP;
                    _startDisconnection();
                    break;
                case STATE_STREAM_CLEANING:
                    // A cleanup failure leaves the machine in STATE_IN_ERROR, from which no public
                    // method can proceed.
                    _mCurrentState = STATE_IN_ERROR;
                    _notifyFatalErrorOnStreamCleaning();
            }
        }
    };

    /**
     * HSBrEdrWrapper implementation of the input/output callbacks of the stream.
     */
    private final HSBrEdrWrapper.HSBrEdrInputOutputCallbacks _mInOutCallbacks = new HSBrEdrWrapper.HSBrEdrInputOutputCallbacks() {
        @Override
        public void valueWritten(byte[] data) {
            if (_mCurrentState != STATE_WRITING) {
                return;
            }
            // Returning to READY is what allows the next writeMessage; an acknowledgement in any
            // other state is dropped.
            _mCurrentState = STATE_READY;
            _notifyMessageWritten(data);
        }

        @Override
        public void valueRead(byte[] data) {
            // Incoming data is delivered only once the stream is ready; anything read during setup
            // or teardown is discarded.
            boolean canNotifyMessageRead = _mCurrentState == STATE_READY
                    || _mCurrentState == STATE_WRITING;

            if (canNotifyMessageRead) {
                _notifyMessageRead(data);
            }
        }

        @Override
        public void onWriteError(HSError error) {
            if (_mCurrentState != STATE_WRITING) {
                return;
            }
            // A failed write also returns to READY, so the caller may retry at once.
            _mCurrentState = STATE_READY;
            _notifyWriteMessageError(error);
        }
    };


    /**
     * Constructor.
     *
     * @param brEdrWrapper Br/edr wrapper.
     * @param logger       Logger.
     */
    public HSBrEdrTransmissionFSM(HSBrEdrWrapper brEdrWrapper, IHSLogger logger) {
        // The logger may be null; the log helpers then skip output.
        _mLogger = logger;
        _mBrEdrWrapper = brEdrWrapper;
    }

    /**
     * Sets the callback used to comunicate any event of this class.
     *
     * @param callback Callback.
     */
    public void setOutputCallback(HSBrEdrTransmissionCallback callback) {
        _mOutputCallback = callback;
    }

    /**
     * Opens a bluetooth connection with the device.
     *
     * @param device Device.
     */
    public void openConnection(HSBleDevice device) {
        // Only IDLE starts a connection and DISCONNECTED is reset and retried; any other state,
        // including READY and STATE_IN_ERROR, yields an inProgress error and leaves the state
        // unchanged.
        switch (_mCurrentState) {
            // valid state to connect
            case STATE_IDLE: {
                // A null device leaves the state at IDLE, so a later valid call can still connect.
                if (Objects.isNull(device)) {
                    HSError invalidInputError = new HSError(HSError.Types.invalidInput, "This operation needs valid input parameters.");
                    _notifyOpenConnectionError(invalidInputError);
                    return;
                }
                _mBrEdrWrapper.setConnectionListener(_mConnectionListener);
                // The state is set before connectDevice so that an onConnect delivered during that
                // call already passes the CONNECTING check.
                _mCurrentState = STATE_CONNECTING;
                _mBrEdrWrapper.connectDevice(device);
                break;
            }
            // after a disconnection the state is reset and the connection is retried
            case STATE_DISCONNECTED: {
                _mCurrentState = STATE_IDLE;
                // The recursion runs exactly once more, because the state is now IDLE; for
                // example, after a close, DISCONNECTED becomes IDLE and the device is connected
                // normally.
                openConnection(device);
                break;
            }
            default:
                HSError connectionInProgressError = new HSError(HSError.Types.inProgress, "This operation has already started.");
                _notifyOpenConnectionError(connectionInProgressError);
                break;
        }
    }

    /**
     * Writes a @param{message} on BR/EDR channel.
     */
    public void writeMessage(byte[] message) {
        // Input is checked before state, so an empty array reports invalidInput even when the link
        // is not ready.
        if (Objects.isNull(message) || message.length == 0) {
            HSError invalidDataHSError = new HSError(HSError.Types.invalidInput, "This operation needs valid input parameters.");
            _notifyWriteMessageError(invalidDataHSError);
            return;
        }
        switch (_mCurrentState) {
            case STATE_READY: {
                // Set before writeValue so that an acknowledgement or write error raised during
                // the call sees WRITING.
                _mCurrentState = STATE_WRITING;
                _mBrEdrWrapper.writeValue(message);
                break;
            }
            // Only one write may be pending; the second is rejected and the first continues.
            case STATE_WRITING: {
                HSError writingInProgressError = new HSError(HSError.Types.inProgress, "This operation has already started.");
                _notifyWriteMessageError(writingInProgressError);
                break;
            }
            default: {
                HSError notStartable = new HSError(HSError.Types.notReady, "This operation is not allowed now.");
                _notifyWriteMessageError(notStartable);
                break;
            }
        }
    }

    /**
     * Closes a bluetooth connection with the current device.
     */
    public void closeConnection() {
        // Only READY and WRITING can close; in any earlier setup state the request is rejected.
        switch (_mCurrentState) {
            case STATE_READY:
                _mCurrentState = STATE_STREAM_CLEANING;
                _mBrEdrWrapper.cleanupCurrentStream();
                break;
            case STATE_WRITING:
                _logWarning("closeConnection()", "Warning! Writing in progress. It will be interrupted.");
                // Once the state leaves WRITING, a late valueWritten or onWriteError for the
                // interrupted write is ignored.
                _mCurrentState = STATE_STREAM_CLEANING;
                _mBrEdrWrapper.cleanupCurrentStream();
                break;
            default: {
                HSError notDisconnectableError = new HSError(HSError.Types.notReady, "This operation is not allowed now.");
                _notifyCloseConnectionError(notDisconnectableError);
                break;
            }
        }
    }

    /**
     * start the stream setup if possible.
     */
    private void _startServiceSetup() {
        // Guard so setup starts only straight after a successful connect.
        if (_mCurrentState != STATE_CONNECTED) {
            return;
        }
        // The listener is registered before setupStream so completion or error events raised by
        // that call are caught.
        _mBrEdrWrapper.setSetupStreamListener(_mSetupStreamListener);
        _mCurrentState = STATE_STREAM_SETTING_UP;
        _mBrEdrWrapper.setupStream(_mInOutCallbacks);
    }

    /**
     * Disconnect the current bluetooth device.
     */
    private void _startDisconnection() {
        // Other states are ignored, so only the two teardown paths can issue a disconnect.
        switch (_mCurrentState) {
            case STATE_STREAM_CLEAN:
                _mCurrentState = STATE_DISCONNECTING_ORDINARY;
                _mBrEdrWrapper.disconnectCurrentDevice();
                break;
            case STATE_STREAM_NOT_SET_UP:
                _mCurrentState = STATE_DISCONNECTING_AFTER_STREAM_NOT_SET_UP;
                _mBrEdrWrapper.disconnectCurrentDevice();
                break;
        }
    }

    /**
     * Prepares the transmission after the stream setup.
     */
    private void _prepareTransmission() {
        // Runs only from STREAM_SET_UP, so a repeated setup completion cannot fire
        // onConnectionOpen twice.
        boolean abilitateTransmission = _mCurrentState == STATE_STREAM_SET_UP;
        if (abilitateTransmission) {
            _mCurrentState = STATE_READY;
            _notifyReadyState();
        }
    }

    /**
     * Notifies that the connection is ready to work.
     */
    private void _notifyReadyState() {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        _mOutputCallback.onConnectionOpen();
    }

    /**
     * Notifies that the device is disconnected.
     */
    private void _notifyDisconnectedState() {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        _mOutputCallback.onConnectionClosed();
    }

    /**
     * Notifies that a value was written.
     *
     * @param messageWritten written value.
     */
    private void _notifyMessageWritten(byte[] messageWritten) {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        _mOutputCallback.onMessageWritten(messageWritten);
    }

    /**
     * Notifies the message read by the Remote device.
     */
    private void _notifyMessageRead(byte[] messageRead) {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        _mOutputCallback.onMessageRead(messageRead);
    }

    /**
     * Notifies an error during an open connection request.
     *
     * @param error Error.
     */
    private void _notifyOpenConnectionError(HSError error) {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        _mOutputCallback.onOpenConnectionError(error);
    }

    /**
     * Notifies an error during a close connection request.
     *
     * @param error Error.
     */
    private void _notifyCloseConnectionError(HSError error) {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        _mOutputCallback.onCloseConnectionError(error);
    }

    /**
     * Notifies the connection lost.
     */
    private void _notifyConnectionLost() {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        _mOutputCallback.onConnectionLost();
    }

    /**
     * Notifies an error during a write operation.
     *
     * @param error Error.
     */
    private void _notifyWriteMessageError(HSError error) {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        _mOutputCallback.onWriteMessageError(error);
    }

    /**
     * Builds its own error; no wrapper error is passed through to the callback.
     */
    private void _notifyFatalErrorOnDisconnection() {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        HSError fatalErrorOnDisconnection = new HSError("Fatal error on br/edr disconnection.");
        _mOutputCallback.onFatalError(fatalErrorOnDisconnection);
    }

    private void _notifyFatalErrorOnStreamCleaning() {
        if (Objects.isNull(_mOutputCallback)) {
            return;
        }
        HSError fatalErrorOnDisconnection = new HSError("Fatal error on br/edr stream cleaning.");
        _mOutputCallback.onFatalError(fatalErrorOnDisconnection);
    }

    /**
     * Logs an error message.
     *
     * @param where Location.
     * @param error Error.
     */
    private void _logError(String where, String error) {
        if (Objects.isNull(_mLogger)) {
            return;
        }
        _mLogger.error(_TAG, where, error);
    }

    /**
     * Logs a warning message.
     *
     * @param where   Location.
     * @param message Message.
     */
    private void _logWarning(String where, String message) {
        if (Objects.isNull(_mLogger)) {
            return;
        }
        _mLogger.warning(_TAG, where, message);
    }
}
