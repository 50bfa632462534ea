/*
 * Drives a single Bluetooth socket connection and reports each request's result asynchronously to
 * IBtcManagerListener, using the OUTCOME_ codes declared here. connectTo initializes the
 * environment lazily through the setup client, has it prepare a socket client for the device
 * address, attaches the shared _mSocketCallback and starts connecting; later socket events come
 * back through that callback. disconnect, writeStream and the read-notification methods act only
 * on a connected socket client and otherwise report OUTCOME_NOT_CONNECTED. A disconnection error
 * clears the initialized flag, the socket client and the current device, so the next connectTo
 * starts from scratch.
 */
package com.zalvivan.android.hs2btlib.core.nativeapi.manager;

import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.nativeapi.client.IBtcSetupClient;
import com.zalvivan.android.hs2btlib.core.nativeapi.client.IBtcSocketClient;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;

public class BtcManager {

    //
    // Constants
    //

    public static final int OUTCOME_SUCCESS = 0;
    /**
     * Several setup and socket results collapse into one code here: for example, every failed
     * start of a connection becomes OUTCOME_CONNECTION_ERROR (10), except a pending one, which
     * becomes OUTCOME_CONNECTION_BUSY (9).
     */
    public static final int OUTCOME_GENERIC_ERROR = 1;
    public static final int OUTCOME_INIT_ERROR = 2;
    public static final int OUTCOME_BAD_DEVICE = 3;
    public static final int OUTCOME_CONNECTION_LOST = 4;
    public static final int OUTCOME_DEVICES_DISCOVERING_BUSY = 5;
    public static final int OUTCOME_DEVICES_DISCOVERING_ERROR = 6;
    public static final int OUTCOME_UNKNOWN_DEVICE_ERROR = 7;
    public static final int OUTCOME_ANOTHER_DEVICE_CONNECTED = 8;
    public static final int OUTCOME_CONNECTION_BUSY = 9;
    public static final int OUTCOME_CONNECTION_ERROR = 10;
    public static final int OUTCOME_NOT_CONNECTED = 11;
    public static final int OUTCOME_DISCONNECTION_BUSY = 12;
    public static final int OUTCOME_DISCONNECTION_ERROR = 13;
    public static final int OUTCOME_CLOSING_ERROR = 14;
    public static final int OUTCOME_WRITE_STREAM_ERROR = 15;
    public static final int OUTCOME_NULL_LISTENER = 16;

    //
    // Constants
    //

    private static final String _TAG = BtcManager.class.getSimpleName();

    /**
     * Used for init, which is retried until it succeeds, and for preparing a socket client for
     * each device address.
     */
    private final IBtcSetupClient _mSetupClient;
    /**
     * May be null; the _log helpers then skip logging.
     */
    private final IHSLogger _mLogger;
    /**
     * Receives every reported outcome and is called without null checks, so it must not be null.
     */
    private final IBtcManagerListener _mBtcManagerListener;

    //
    // Members
    //

    private boolean _mInitialized = false;
    /**
     * Null until a prepared client arrives in PrepareConnectionCallback.onSuccess. It is replaced
     * when a different address is requested while it is not connected, and set back to null after
     * a disconnection error.
     */
    private IBtcSocketClient _mSocketClient;
    /**
     * Set alongside each newly prepared socket client and passed to the listener by the socket
     * callbacks. It is null before the first prepared connection and after a disconnection error.
     */
    private BleDevice _mCurrentDevice = null;
    /**
     * Receives read buffers only while set; enableReadStreamNotification sets it, and
     * disableReadStreamNotification or a successful close after disconnect clears it.
     */
    private IStreamNotificationListener _mNotificationListener;

    //
    // Setup Client Manager
    //

    public BtcManager(IBtcSetupClient setupClient, IBtcManagerListener btcManagerListener, IHSLogger logger) {

        // Only stores the collaborators; the Bluetooth environment is first initialized by
        // connectTo.
        _mLogger = logger;
        _mSetupClient = setupClient;
        _mBtcManagerListener = btcManagerListener;
    }

    /**
     * Returns true at once after a first success. Each failure logs its reason and returns false
     * without caching, so the next connectTo retries init, and connectTo reports
     * OUTCOME_INIT_ERROR.
     */
    private boolean _init() {

        if (_mInitialized) {
            return true;
        }

        switch (_mSetupClient.init()) {
            case IBtcSetupClient.INIT_RESULT_SUCCESS:
                _logInfo("Btc Init", "BTC environment is initialized.");
                _mInitialized = true;
                return true;

            case IBtcSetupClient.INIT_RESULT_THREAD_WITHOUT_LOOPER:
                _logError("Btc Init", "Your current Thread is without a Looper.");
                break;

            case IBtcSetupClient.INIT_RESULT_BT_NOT_SUPPORTED:
                _logError("Btc Init", "Your Device or OS does not support Bluetooth.");
                break;

            case IBtcSetupClient.INIT_RESULT_BT_PERMISSIONS_NOT_GRANTED:
                _logError("Btc Init", "Bluetooth Permission is not granted.");
                break;

            case IBtcSetupClient.INIT_RESULT_BT_SERVICE_UNAVAILABLE:
                _logError("Btc Init", "Bluetooth System Service is not available.");
                break;

            case IBtcSetupClient.INIT_RESULT_BT_ADAPTER_UNAVAILABLE:
                _logError("Btc Init", "Default BluetoothAdapter is not available.");
                break;

            case IBtcSetupClient.INIT_RESULT_BT_ADAPTER_NOT_ENABLED:
                _logError("Btc Init", "Bluetooth is disabled. Turn it on.");
                break;

            default:
                _logError("Btc Init", "Unknown error.");
                break;
        }

        return false;
    }

    /**
     * Returns the listener given to the constructor.
     */
    public IBtcManagerListener getManagerListener() {
        return _mBtcManagerListener;
    }

    //
    // Device Connection
    //

    private void _connectSocket() {

        // A success result only means connecting has started; the final result comes through
        // _mSocketCallback.onConnect or onConnectionError. Both callers set _mSocketClient first,
        // so it is non-null here.
        switch (_mSocketClient.startConnection()) {
            case IBtcSocketClient.START_CONNECTION_RESULT_SUCCESS:
                _logDebug("Socket Connection", "Device connection is starting...");
                break;

            case IBtcSocketClient.START_CONNECTION_RESULT_BT_SOCKET_CONNECTION_FAILED:
                _logError("Socket Connection", "BTC Socket Client is not able to connect to the remote device.");
                _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_ERROR, this._mCurrentDevice);
                break;

            case IBtcSocketClient.START_CONNECTION_RESULT_BT_DEVICE_INIT_ERROR:
                _logError("Socket Connection", "BTC Remote Device Infos are wrong. This is shameful.");
                _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_ERROR, this._mCurrentDevice);
                break;

            case IBtcSocketClient.START_CONNECTION_RESULT_CONNECTION_PENDING:
                _logError("Socket Connection", "Wait, a connection is already in progress.");
                _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_BUSY, this._mCurrentDevice);
                break;

            case IBtcSocketClient.START_CONNECTION_RESULT_BT_SOCKET_INIT_ERROR:
                _logError("Socket Connection", "BTC Socket Client is not initialized. This is shameful.");
                _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_ERROR, this._mCurrentDevice);
                break;

            default:
                _logError("Socket Connection", "Unknown error.");
                _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_ERROR, this._mCurrentDevice);
                break;
        }
    }

    /**
     * Shared by every socket client this manager prepares. Its methods read the fields when each
     * event arrives, so they report whatever _mCurrentDevice is at that moment.
     */
    private final IBtcSocketClient.BtcSocketCallback _mSocketCallback = new IBtcSocketClient.BtcSocketCallback() {

        @Override
        public void onConnect() {
            _logDebug("Socket Connection", "BT remote device is connected.");
            _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_SUCCESS, _mCurrentDevice);
        }

        @Override
        public void onDisconnect() {

            _logDebug("Socket Disconnection", "BT remote device is disconnected.");

            // The read listener is dropped only when the close succeeds. _mSocketClient and
            // _mCurrentDevice stay set either way, so a later connectTo with the same address
            // reuses this client through _connectSocket.
            if (_closeSocket()) {
                _mNotificationListener = null;
                _mBtcManagerListener.onDisconnect(_getThisManager(), OUTCOME_SUCCESS, _mCurrentDevice);
            } else {
                _mBtcManagerListener.onDisconnect(_getThisManager(), OUTCOME_CLOSING_ERROR, _mCurrentDevice);
            }
        }

        @Override
        public void onConnectionError() {
            _logError("Socket Connection", "Btc Socket Remote connection failed.");
            _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_ERROR, _mCurrentDevice);
        }

        @Override
        public void onDisconnectionError() {
            _logError("Socket Disconnection", "Btc Socket Remote disconnection failed.");
            // Resetting these forces the next connectTo to run init again and prepare a fresh
            // socket client. The device is reported as it was before the reset.
            final BleDevice device = _mCurrentDevice;
            _mInitialized = false;
            _mCurrentDevice = null;
            _mSocketClient = null;
            _mBtcManagerListener.onDisconnect(_getThisManager(), OUTCOME_DISCONNECTION_ERROR, device);
        }

        @Override
        public void onConnectionLost() {
            _logError("Socket Connection", "Btc Socket Remote connection has been lost.");
            // Reported through its own listener method; no field is reset here, so the socket
            // client and device stay as they were.
            _mBtcManagerListener.onConnectionLost(_getThisManager(), OUTCOME_CONNECTION_LOST, _mCurrentDevice);
        }

        @Override
        public void onBufferRead(byte[] buffer) {

            _logDebug("Socket Buffer Read", "BT remote device has sent a message.");

            // Buffers that arrive while no read listener is set are logged and dropped.
            if (_mNotificationListener != null) {
                _mNotificationListener.onRead(buffer);
            }
        }

        @Override
        public void onBufferWrite(byte[] buffer) {
            _logDebug("Socket Buffer Write", "BT remote device has received a message.");
            // This later success report carries the written buffer, whereas failures to start in
            // writeStream carry null.
            _mBtcManagerListener.onWriteStream(_getThisManager(), OUTCOME_SUCCESS, buffer);
        }

        @Override
        public void onBufferWriteError(byte[] buffer) {
            _logError("Socket Buffer Write", "Buffer writing failed.");
            _mBtcManagerListener.onWriteStream(_getThisManager(), OUTCOME_WRITE_STREAM_ERROR, buffer);
        }
    };

    /**
     * The device must be non-null, because its getUuid value is the address used to match and
     * prepare socket clients. Results arrive through onConnect: at once for init, preparation or
     * start failures, and otherwise from the socket callback.
     */
    public void connectTo(BleDevice device) {

        if (!_init()) {
            _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_INIT_ERROR, device);
            return;
        }

        final String deviceAddress = device.getUuid();

        // Prepares a new client when none exists, or when the current one is for another address
        // and not connected. Example: the client is for address A. If it is not connected,
        // connectTo with address B prepares a new client. If A is connected, B gets
        // OUTCOME_ANOTHER_DEVICE_CONNECTED. A call with A again goes to _connectSocket.
        if (_mSocketClient == null || (!deviceAddress.equals(_mSocketClient.getDeviceAddress()) && !_mSocketClient.isConnected())) {

            switch (_mSetupClient.prepareConnection(deviceAddress, new IBtcSetupClient.PrepareConnectionCallback() {
                @Override
                public void onSuccess(IBtcSocketClient socketClient) {

                    _logDebug("Prepare Connection", "Socket Connection is ready.");

                    // The client, its callback and the device are all stored before _connectSocket
                    // runs, so connection events and the immediate failure reports in
                    // _connectSocket refer to this device.
                    _mSocketClient = socketClient;
                    _mSocketClient.setSocketCallback(_mSocketCallback);

                    _mCurrentDevice = device;
                    _connectSocket();
                }
            })) {
                // Success means preparation was accepted; connecting continues in onSuccess, so
                // nothing is reported here.
                case IBtcSetupClient.PREPARE_CONNECTION_RESULT_SUCCESS:
                    break;

                case IBtcSetupClient.PREPARE_CONNECTION_RESULT_UNKNOWN_DEVICE:
                    _logError("Prepare Connection", "This Remote Device is unknown. Let's start Discover Devices before.");
                    _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_UNKNOWN_DEVICE_ERROR, device);
                    break;

                case IBtcSetupClient.PREPARE_CONNECTION_RESULT_STOP_DISCOVERY_ERROR:
                    _logError("Prepare Connection", "Stopping Discover Devices has failed.");
                    _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_ERROR, device);
                    break;

                case IBtcSetupClient.PREPARE_CONNECTION_RESULT_CLIENT_NOT_INITIALIZED:
                    _logError("Prepare Connection", "BTC Setup Client is not initialized. This is shameful.");
                    _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_ERROR, device);
                    break;

                case IBtcSetupClient.PREPARE_CONNECTION_RESULT_CB_IS_NULL:
                    _logError("Prepare Connection", "Prepare Connection Callback is null. This is shameful.");
                    _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_ERROR, device);
                    break;

                default:
                    _logError("Prepare Connection", "Unknown error.");
                    _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_CONNECTION_ERROR, device);
                    break;
            }

            return;
        }

        // Reaching this check with a different address means the current client is connected,
        // because the unconnected case was handled above.
        if (!deviceAddress.equals(_mSocketClient.getDeviceAddress())) {
            if (_mSocketClient.isConnected()) {
                _mBtcManagerListener.onConnect(_getThisManager(), OUTCOME_ANOTHER_DEVICE_CONNECTED, device);
            }
            return;
        }

        // Same address: starts connecting again on the existing client whether or not it is
        // connected, and the client's start result decides the outcome.
        this._connectSocket();
    }

    //
    // Device Disconnection
    //

    private boolean _closeSocket() {
        // Only CLOSE_RESULT_SUCCESS returns true. Every other result, including an already closed
        // client, returns false and makes onDisconnect report OUTCOME_CLOSING_ERROR.
        switch (_mSocketClient.close()) {
            case IBtcSocketClient.CLOSE_RESULT_SUCCESS:
                _logDebug("Socket Close", "Btc Socket Client is closed.");
                return true;

            case IBtcSocketClient.CLOSE_RESULT_BT_DEVICE_INIT_ERROR:
                _logError("Socket Close", "Btc Socket Client is not initialized. This is shameful.");
                break;

            case IBtcSocketClient.CLOSE_RESULT_CLIENT_STILL_CONNECTED:
                _logError("Socket Close", "Btc Socket Client is still connected. Please disconnect it before.");
                break;

            case IBtcSocketClient.CLOSE_RESULT_ALREADY_CLOSE:
                _logError("Socket Close", "Btc Socket Client is already closed. It will be ignored");
                break;

            case IBtcSocketClient.CLOSE_RESULT_BT_SOCKET_CLOSING_FAILED:
                _logError("Socket Close", "Btc Socket Client is not able to close itself.");
                break;

            default:
                _logError("Socket Close", "Unknown error.");
                break;
        }

        return false;
    }

    /**
     * Only starts the disconnection; the final result arrives through
     * _mSocketCallback.onDisconnect or onDisconnectionError. Without a connected client it reports
     * OUTCOME_NOT_CONNECTED with the current device, which may be null.
     */
    public void disconnect() {

        if (_mSocketClient == null || !_mSocketClient.isConnected()) {
            _mBtcManagerListener.onDisconnect(_getThisManager(), OUTCOME_NOT_CONNECTED, this._mCurrentDevice);
            return;
        }

        // A pending disconnection maps to OUTCOME_DISCONNECTION_BUSY; every other start failure
        // maps to OUTCOME_DISCONNECTION_ERROR.
        switch (_mSocketClient.startDisconnection()) {
            case IBtcSocketClient.START_DISCONNECTION_RESULT_SUCCESS:
                _logDebug("Socket Disconnection", "Device disconnection is starting...");
                break;

            case IBtcSocketClient.START_DISCONNECTION_RESULT_CLIENT_NOT_INITIALIZED:
                _logError("Socket Disconnection", "Btc socket Client is not initialized. This is shameful.");
                _mBtcManagerListener.onDisconnect(_getThisManager(), OUTCOME_DISCONNECTION_ERROR, this._mCurrentDevice);
                break;

            case IBtcSocketClient.START_DISCONNECTION_RESULT_DISCONNECTION_PENDING:
                _logError("Socket Disconnection", "Wait, a disconnection is already in progress.");
                _mBtcManagerListener.onDisconnect(_getThisManager(), OUTCOME_DISCONNECTION_BUSY, this._mCurrentDevice);
                break;

            case IBtcSocketClient.START_DISCONNECTION_RESULT_BT_SOCKET_DISCONNECTION_FAILED:
                _logError("Socket Disconnection", "Btc socket Client is not able to perform a disconnection from remote device.");
                _mBtcManagerListener.onDisconnect(_getThisManager(), OUTCOME_DISCONNECTION_ERROR, this._mCurrentDevice);
                break;

            default:
                _logError("Socket Disconnection", "Unknown error.");
                _mBtcManagerListener.onDisconnect(_getThisManager(), OUTCOME_DISCONNECTION_ERROR, this._mCurrentDevice);
                break;
        }
    }

    //
    // Write Socket stream
    //

    public void writeStream(byte[] buffer) {

        // Without a connected client the report carries a null buffer, not the input.
        if (_mSocketClient == null || !_mSocketClient.isConnected()) {
            _mBtcManagerListener.onWriteStream(_getThisManager(), OUTCOME_NOT_CONNECTED, null);
            return;
        }

        // Success only starts the write; the buffer is reported later through onBufferWrite or
        // onBufferWriteError. Every immediate failure, including a null or empty input, reports
        // OUTCOME_WRITE_STREAM_ERROR with a null buffer.
        switch(_mSocketClient.startWriteBuffer(buffer)) {
            case IBtcSocketClient.START_WRITE_BUFFER_RESULT_SUCCESS:
                _logDebug("Write Socket stream", "Write stream is starting...");
                break;

            case IBtcSocketClient.START_WRITE_BUFFER_RESULT_CLIENT_NOT_INITIALIZED:
                _logError("Write Socket stream", "Btc Socket Client is not initialized. This is shameful.");
                _mBtcManagerListener.onWriteStream(_getThisManager(), OUTCOME_WRITE_STREAM_ERROR, null);
                break;

            case IBtcSocketClient.START_WRITE_BUFFER_RESULT_CLIENT_NOT_CONNECTED:
                _logError("Write Socket stream", "Btc Socket Client is not connected to a remote device.");
                _mBtcManagerListener.onWriteStream(_getThisManager(), OUTCOME_WRITE_STREAM_ERROR, null);
                break;

            case IBtcSocketClient.START_WRITE_BUFFER_RESULT_INPUT_NOT_VALID:
                _logError("Write Socket stream", "Your input buffer is null or empty.");
                _mBtcManagerListener.onWriteStream(_getThisManager(), OUTCOME_WRITE_STREAM_ERROR, null);
                break;

            case IBtcSocketClient.START_WRITE_BUFFER_RESULT_BT_SOCKET_WRITING_FAILED:
                _logError("Write Socket stream", "Btc Socket Client is not able to write this byte array.");
                _mBtcManagerListener.onWriteStream(_getThisManager(), OUTCOME_WRITE_STREAM_ERROR, null);
                break;

            default:
                _logError("Write Socket stream", "Unknown error.");
                _mBtcManagerListener.onWriteStream(_getThisManager(), OUTCOME_WRITE_STREAM_ERROR, null);
                break;
        }
    }

    //
    // Enable/disable Socket Read Stream Notification
    //

    public void enableReadStreamNotification(IStreamNotificationListener streamNotificationListener) {

        // Connection is checked before the listener, so a null listener on a disconnected manager
        // is reported as OUTCOME_NOT_CONNECTED, not OUTCOME_NULL_LISTENER.
        if (_mSocketClient == null || !_mSocketClient.isConnected()) {
            _mBtcManagerListener.onEnableReadStreamNotification(_getThisManager(), OUTCOME_NOT_CONNECTED);
            return;
        }

        if (streamNotificationListener == null) {
            _logError("Enable Socket Read Notification", "Read Stream Listener is null.");
            _mBtcManagerListener.onEnableReadStreamNotification(_getThisManager(), OUTCOME_NULL_LISTENER);
            return;
        }

        _logDebug("Enable Socket Read Notification", "Enable Reading notification is starting...");

        // Only one listener is kept, and a new one replaces the previous one. No socket call is
        // made; the field only gates forwarding in onBufferRead.
        this._mNotificationListener = streamNotificationListener;

        _logDebug("Enable Socket Read Notification", "Socket Read Notification enabled.");
        _mBtcManagerListener.onEnableReadStreamNotification(_getThisManager(), OUTCOME_SUCCESS);
    }

    /**
     * When not connected it reports OUTCOME_NOT_CONNECTED and leaves any set listener in place.
     */
    public void disableReadStreamNotification() {

        if (_mSocketClient == null || !_mSocketClient.isConnected()) {
            _mBtcManagerListener.onDisableReadStreamNotification(_getThisManager(), OUTCOME_NOT_CONNECTED);
            return;
        }

        _logDebug("Disable Socket Read Notification", "Disable Reading notification is starting...");

        this._mNotificationListener = null;

        _logDebug("Disable Socket Read Notification", "Socket Read Notification disabled.");
        _mBtcManagerListener.onDisableReadStreamNotification(_getThisManager(), OUTCOME_SUCCESS);
    }

    //
    // Loggers
    //

    private void _logError(String key, String value) {

        // A null logger turns this and the other two log helpers into no-ops; every message is
        // tagged with the class's simple name.
        if (_mLogger == null) {
            return;
        }

        _mLogger.error(_TAG, key, value);
    }

    private void _logInfo(String key, String value) {

        if (_mLogger == null) {
            return;
        }

        _mLogger.info(_TAG, key, value);
    }

    private void _logDebug(String key, String value) {

        if (_mLogger == null) {
            return;
        }

        _mLogger.debug(_TAG, key, value);
    }

    /**
     * Inside the anonymous callbacks, this would be the callback object, so they use this method
     * to pass the manager to the listener.
     */
    private BtcManager _getThisManager() {
        return this;
    }
}
