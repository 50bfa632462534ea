/*
 * Owns one RFCOMM connection to a single device and reports its progress through
 * BtcSocketCallback. The expected order is setSocketCallback, startConnection, wait for onConnect,
 * startWriteBuffer as needed, startDisconnection, wait for onDisconnect, then close to drop the
 * socket. startConnection creates the socket and starts a worker that connects, publishes the
 * output stream, and then loops reading into the messenger. When the loop ends, the worker reports
 * onDisconnect if startDisconnection set ST_DISCONNECTING first, or onConnectionLost otherwise.
 * Both the worker and the callers touch _mSessionState, _mSocket and _mOutputStream, and always do
 * so under _mLock.
 */
package com.zalvivan.android.hs2btlib.core.nativeapi.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.utils.InOutMessenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Wraps one RFCOMM socket with one device. Each start* method returns 0 once the request was
 * issued, or a small code naming the first precondition that failed. Connecting and reading run
 * on a worker thread; every result reaches BtcSocketCallback on the messenger's looper through the
 * closures this client installs. All mutable state is read and written under _mLock.
 */
public class BtcSocketClient implements IBtcSocketClient {

    /**
     * Used both as the log tag and as the worker thread's name.
     */
    private static final String _TAG = BtcSocketClient.class.getSimpleName();

    /**
     * Standard Serial Port Profile UUID, the service record the RFCOMM socket is created for.
     */
    private static final UUID _SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * A single read delivers at most 1024 bytes, so a longer burst reaches onBufferRead as several
     * buffers.
     */
    private static final int _READ_BUFFER_SIZE = 1024;

    /**
     * Only ST_CONNECTED allows writes. The state is changed by the public connect and disconnect
     * methods and by the worker thread.
     */
    private final static int ST_DISCONNECTED = 0;
    private final static int ST_CONNECTING = 1;
    private final static int ST_CONNECTED = 2;
    private final static int ST_DISCONNECTING = 3;

    /**
     * Events sent from the worker thread through the messenger's state message.
     */
    private final static int EV_CONNECT = 0;
    private final static int EV_CONNECTION_ERROR = 1;
    private final static int EV_DISCONNECT = 2;
    private final static int EV_CONNECTION_LOST = 3;

    private final IHSLogger _mLogger;
    private final InOutMessenger _mMessenger;
    private final BluetoothDevice _mBluetoothDevice;

    /**
     * Replaced by every startConnection and cleared only by a successful close().
     */
    private BluetoothSocket _mSocket;
    /**
     * Set only by the worker once connect() succeeds and cleared when a session ends, so a
     * non-null value implies a live connected socket.
     */
    private OutputStream _mOutputStream;
    private BtcSocketCallback _mSocketCallback;
    private int _mSessionState = ST_DISCONNECTED;

    // SYNCHRONIZATION LOCK
    private final Object _mLock = new Object();

    public BtcSocketClient(InOutMessenger messenger, BluetoothDevice bluetoothDevice, IHSLogger logger) {
        _mLogger = logger;
        _mMessenger = messenger;
        _mBluetoothDevice = bluetoothDevice;

        // Each closure reads the callback when the message is delivered rather than when it is
        // installed, so setSocketCallback may be called at any time. Until a callback is set,
        // events are dropped, and event values outside the four EV_ constants are ignored.
        _mMessenger.setUpdateStateMessageClosure(new InOutMessenger.UpdateStateMessageClosure() {
            @Override
            public void afterReceipt(int event) {
                BtcSocketCallback callback = _getCallback();
                if (callback == null) {
                    return;
                }
                switch (event) {
                    case EV_CONNECT:
                        callback.onConnect();
                        break;
                    case EV_CONNECTION_ERROR:
                        callback.onConnectionError();
                        break;
                    case EV_DISCONNECT:
                        callback.onDisconnect();
                        break;
                    case EV_CONNECTION_LOST:
                        callback.onConnectionLost();
                        break;
                }
            }
        });
        _mMessenger.setReadBufferMessageClosure(new InOutMessenger.ReadBufferMessageClosure() {
            @Override
            public void afterReceipt(byte[] readBuffer) {
                BtcSocketCallback callback = _getCallback();
                if (callback != null) {
                    callback.onBufferRead(readBuffer);
                }
            }
        });
        _mMessenger.setWrittenBufferMessageClosure(new InOutMessenger.WrittenBufferMessageClosure() {
            @Override
            public void afterReceipt(byte[] buffer) {
                BtcSocketCallback callback = _getCallback();
                if (callback != null) {
                    callback.onBufferWrite(buffer);
                }
            }
        });
    }

    @Override
    public String getDeviceAddress() {
        synchronized (_mLock) {
            return _mBluetoothDevice.getAddress();
        }
    }

    @Override
    public boolean isConnected() {
        synchronized (_mLock) {
            return _mSessionState == ST_CONNECTED;
        }
    }

    @Override
    public void setSocketCallback(BtcSocketCallback callback) {
        synchronized (_mLock) {
            _mSocketCallback = callback;
        }
    }

    /**
     * Returns 0 if the connection was started, 1 if already connecting, 2 if there is no device,
     * or 3 if no socket could be created. Every call creates a fresh socket; the outcome comes as
     * onConnect or onConnectionError.
     */
    @Override
    public int startConnection() {
        synchronized (_mLock) {
            if (!_guardDevice()) {
                return START_CONNECTION_RESULT_BT_DEVICE_INIT_ERROR;
            }
            if (_mSessionState == ST_CONNECTING) {
                return START_CONNECTION_RESULT_CONNECTION_PENDING;
            }

            final BluetoothSocket socket;
            try {
                // Runs under the lock, so the check against ST_CONNECTING and the switch to it
                // happen in one step, and two concurrent callers can't both start a worker.
                socket = _mBluetoothDevice.createRfcommSocketToServiceRecord(_SPP_UUID);
            } catch (IOException e) {
                _logDebugAction("startConnection", "Socket creation failed: " + e.getMessage());
                return START_CONNECTION_RESULT_BT_SOCKET_INIT_ERROR;
            }
            if (socket == null) {
                return START_CONNECTION_RESULT_BT_SOCKET_INIT_ERROR;
            }

            _mSocket = socket;
            // Cleared so a leftover stream from an earlier session can't be written to while the
            // new socket is still connecting.
            _mOutputStream = null;
            _mSessionState = ST_CONNECTING;

            // The worker gets the local socket, not the field, so it keeps working on its own
            // socket even if _mSocket is later replaced or cleared by close().
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _runSession(socket);
                }
            }, _TAG).start();
            // Returns as soon as the worker is started; connect() has not run yet.
            return START_CONNECTION_RESULT_SUCCESS;
        }
    }

    /**
     * Returns 0 if the socket was closed, 1 if already disconnecting, 2 if there is no device or
     * socket, or 3 if closing the socket failed. The worker thread then ends its read loop and
     * sends onDisconnect.
     */
    @Override
    public int startDisconnection() {
        synchronized (_mLock) {
            if (!_guardDevice() || !_guardSocket()) {
                return START_DISCONNECTION_RESULT_CLIENT_NOT_INITIALIZED;
            }
            if (_mSessionState == ST_DISCONNECTING) {
                return START_DISCONNECTION_RESULT_DISCONNECTION_PENDING;
            }
            // Set before closing so that the worker's read loop, broken by the close, finds
            // ST_DISCONNECTING and reports onDisconnect rather than onConnectionLost.
            _mSessionState = ST_DISCONNECTING;
            if (!_closeSocket(_mSocket)) {
                return START_DISCONNECTION_RESULT_BT_SOCKET_DISCONNECTION_FAILED;
            }
            // The socket is closed but still held in _mSocket; close() must follow to drop it.
            return START_DISCONNECTION_RESULT_SUCCESS;
        }
    }

    /**
     * Returns 0 if the buffer was written, 1 if not connected, 2 if there is no device or stream, 3
     * for a null or empty buffer, or 4 if the write failed. On 0, onBufferWrite follows.
     */
    @Override
    public int startWriteBuffer(byte[] buffer) {
        synchronized (_mLock) {
            // The state is checked first, so a call while connecting gets the not-connected code
            // even though the device is present.
            if (_mSessionState != ST_CONNECTED) {
                return START_WRITE_BUFFER_RESULT_CLIENT_NOT_CONNECTED;
            }
            if (!_guardDevice() || _mOutputStream == null) {
                return START_WRITE_BUFFER_RESULT_CLIENT_NOT_INITIALIZED;
            }
            if (buffer == null || buffer.length == 0) {
                return START_WRITE_BUFFER_RESULT_INPUT_NOT_VALID;
            }
            try {
                // The write and flush run under the lock, so writes from different threads never
                // interleave and a disconnection can't close the socket in the middle of a write.
                _mOutputStream.write(buffer);
                _mOutputStream.flush();
            } catch (IOException e) {
                _logDebugAction("startWriteBuffer", "Write failed: " + e.getMessage());
                return START_WRITE_BUFFER_RESULT_BT_SOCKET_WRITING_FAILED;
            }
            // onBufferWrite reaches the callback later on the messenger's looper, after this
            // method has already returned success.
            _mMessenger.sendBufferWrittenMessage(buffer);
            return START_WRITE_BUFFER_RESULT_SUCCESS;
        }
    }

    /**
     * Returns 1 if there is no device, 2 while connected, 3 if already closed, or 4 if closing
     * failed. On 0 the socket is dropped, so the next startConnection creates a fresh one.
     */
    @Override
    public int close() {
        synchronized (_mLock) {
            if (!_guardDevice()) {
                return CLOSE_RESULT_BT_DEVICE_INIT_ERROR;
            }
            // Refused while connected, so close() belongs after onDisconnect or onConnectionError;
            // after a connection error the worker has already closed the socket, and this closes
            // it once more before dropping it.
            if (_mSessionState == ST_CONNECTED) {
                return CLOSE_RESULT_CLIENT_STILL_CONNECTED;
            }
            if (!_guardSocket()) {
                return CLOSE_RESULT_ALREADY_CLOSE;
            }
            if (!_closeSocket(_mSocket)) {
                return CLOSE_RESULT_BT_SOCKET_CLOSING_FAILED;
            }
            _mSocket = null;
            _mOutputStream = null;
            return CLOSE_RESULT_SUCCESS;
        }
    }

    /**
     * Worker thread: connects the socket, then reads until the stream ends or fails.
     */
    private void _runSession(BluetoothSocket socket) {
        InputStream inputStream;
        try {
            // connect() blocks, and it runs outside the lock so that the state can still be
            // queried during the attempt.
            socket.connect();
            inputStream = socket.getInputStream();
            synchronized (_mLock) {
                _mOutputStream = socket.getOutputStream();
                // Set before onConnect is delivered, so the callback already sees a connection.
                _mSessionState = ST_CONNECTED;
            }
        } catch (IOException e) {
            _logDebugAction("_runSession", "Connection failed: " + e.getMessage());
            synchronized (_mLock) {
                // Closing and the reset to ST_DISCONNECTED happen in one locked step; _mSocket
                // still refers to this failed socket until close() clears it.
                _closeSocket(socket);
                _mSessionState = ST_DISCONNECTED;
            }
            _mMessenger.sendUpdateStateMessage(EV_CONNECTION_ERROR);
            return;
        }
        _mMessenger.sendUpdateStateMessage(EV_CONNECT);

        try {
            while (true) {
                // A new array for every read, so an array already handed to the messenger is never
                // overwritten by a later read.
                byte[] buffer = new byte[_READ_BUFFER_SIZE];
                int nBytesRead = inputStream.read(buffer);
                if (nBytesRead < 0) {
                    break;
                }
                if (nBytesRead > 0) {
                    // The full 1024-byte array goes along with the count of valid bytes; reads
                    // that return 0 bytes send nothing.
                    _mMessenger.sendBufferReadMessage(nBytesRead, buffer);
                }
            }
        } catch (IOException e) {
            // A read failure, such as the one caused by startDisconnection closing the socket,
            // leads to the same ending as a normal end of stream.
            _logDebugAction("_runSession", "Read ended: " + e.getMessage());
        }

        synchronized (_mLock) {
            // Tells a requested end from a lost connection; e.g. startDisconnection sets
            // ST_DISCONNECTING, the read fails, and the result is EV_DISCONNECT.
            boolean requested = _mSessionState == ST_DISCONNECTING;
            _mSessionState = ST_DISCONNECTED;
            _mOutputStream = null;
            if (!requested) {
                // Nobody asked for this end, so the client closes the socket itself.
                _closeSocket(socket);
            }
            // Sent while still holding the lock, so no new session can change the state between
            // the reset and the posting of its event.
            _mMessenger.sendUpdateStateMessage(requested ? EV_DISCONNECT : EV_CONNECTION_LOST);
        }
    }

    private BtcSocketCallback _getCallback() {
        synchronized (_mLock) {
            return _mSocketCallback;
        }
    }

    /**
     * Check whether a valid @see BluetoothDevice has been associated with the client.
     */
    private boolean _guardDevice() {
        return _mBluetoothDevice != null;
    }

    /**
     * Check whether a socket has been created and not yet closed by close().
     */
    private boolean _guardSocket() {
        return _mSocket != null;
    }

    /**
     * Returns false after logging an IOException; the worker ignores the result, while the public
     * methods turn it into their failure codes.
     */
    private boolean _closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
            return true;
        } catch (IOException e) {
            _logDebugAction("_closeSocket", "Closing failed: " + e.getMessage());
            return false;
        }
    }

    private void _logDebugAction(String tag, String message) {
        // The logger is optional; without one, debug output is dropped.
        if (_mLogger == null) {
            return;
        }

        _mLogger.debug(_TAG, tag, message);
    }
}
