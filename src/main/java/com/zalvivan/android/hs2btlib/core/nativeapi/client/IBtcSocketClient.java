package com.zalvivan.android.hs2btlib.core.nativeapi.client;

/**
 * Client for one classic Bluetooth socket to a single device address. As in IBleGattClient, every
 * method returns a code from its own family, 0 always meaning success and the other values
 * overlapping between families. 1 is CONNECTION_PENDING, DISCONNECTION_PENDING,
 * CLIENT_NOT_CONNECTED or BT_DEVICE_INIT_ERROR depending on the call, so compare only with the
 * constants of that call's family. startConnection, startDisconnection and startWriteBuffer only
 * report whether the request was issued, and the outcome arrives through BtcSocketCallback. An
 * empty or invalid buffer is reported as INPUT_NOT_VALID. close returns CLIENT_STILL_CONNECTED
 * while connected, so shut down in the order startDisconnection, onDisconnect, close; a second
 * close gives ALREADY_CLOSE.
 */
public interface IBtcSocketClient {

    // ---------------------------------------
    // FAIL CODE CONSTANTS
    // ---------------------------------------
    /* Success code. */
    int START_CONNECTION_RESULT_SUCCESS = 0;
    /* An error is returned on a Btc connection attempt when an attempt was already made before and
    the connection is still in the status "connection pending". */
    int START_CONNECTION_RESULT_CONNECTION_PENDING = 1;
    /* An error is returned on a Btc connection attempt if this pre-step failed due to some reason. */
    int START_CONNECTION_RESULT_BT_DEVICE_INIT_ERROR = 2;
    /* An error is returned on a Btc connection attempt if the Btc socket could not be initialized. */
    int START_CONNECTION_RESULT_BT_SOCKET_INIT_ERROR = 3;
    /* An error is returned if the Btc socket connection failed. */
    int START_CONNECTION_RESULT_BT_SOCKET_CONNECTION_FAILED = 4;



    /* Success code. */
    int START_DISCONNECTION_RESULT_SUCCESS = 0;
    /* An error is returned if a disconnection attempt was already made before and
    the process is still in status "disconnection pending". */
    int START_DISCONNECTION_RESULT_DISCONNECTION_PENDING = 1;
    /* An error is returned on a disconnection attempt if the client was not initialized before. */
    int START_DISCONNECTION_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if the disconnection from the Btc socket has failed. */
    int START_DISCONNECTION_RESULT_BT_SOCKET_DISCONNECTION_FAILED = 3;



    /* Success code. */
    int START_WRITE_BUFFER_RESULT_SUCCESS = 0;
    /* An error is returned on write buffer attempt if the device is not connected to the
     Btc socket. */
    int START_WRITE_BUFFER_RESULT_CLIENT_NOT_CONNECTED = 1;
    /* An error is returned on write buffer attempt if the client is not initialized. */
    int START_WRITE_BUFFER_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if the buffer is not valid or empty. */
    int START_WRITE_BUFFER_RESULT_INPUT_NOT_VALID = 3;
    /* An error is returned if the socket write call was not successful. */
    int START_WRITE_BUFFER_RESULT_BT_SOCKET_WRITING_FAILED = 4;



    /* Success code. */
    int CLOSE_RESULT_SUCCESS = 0;
    /* An error is returned if the native BT device has not yet been initialized. */
    int CLOSE_RESULT_BT_DEVICE_INIT_ERROR = 1;
    /* An error is returned if on trying to close the client, the connection to the Btc socket is
    still established. In this case the close attempt should be tried again later after the
    disconnection was completed. */
    int CLOSE_RESULT_CLIENT_STILL_CONNECTED = 2;
    /* An error is returned on a close call if the IBtcSocketClient is already closed. */
    int CLOSE_RESULT_ALREADY_CLOSE = 3;
    /* An error is returned on a close call if the connection was established but the controller
    is not able to finally close the Btc connection. */
    int CLOSE_RESULT_BT_SOCKET_CLOSING_FAILED = 4;



    /**
     * Get the device address which socket belongs to.
     * @return String representation of the bluetooth mac address.
     */
    String getDeviceAddress();


    /**
     * Indicates the connection status of the client.
     *
     * @return boolean if connected or not
     */
    boolean isConnected();


    /**
     * Starts the connection attempt to the device that uses this client.
     *
     * @return int return code (START_CONNECTION_RESULT_*)
     */
    int startConnection();

    /**
     * Starts the disconnection attempt to the device that uses this client.
     *
     * @return int return code (START_DISCONNECTION_RESULT_*)
     */
    int startDisconnection();


    /**
     * Initiates a write operation for the buffer on the socket.
     *
     * @param buffer        byte[] buffer to write
     * @return int return code (START_WRITE_BUFFER_RESULT_*)
     */
    int startWriteBuffer(byte[] buffer);

    /**
     * Closes the client
     *
     * @return int return code (CLOSE_RESULT_*)
     */
    int close();


    // ----------------------------------------------------------------------------
    // callback
    // ----------------------------------------------------------------------------


    /**
     * Sets a callback for an asynchronous receipt of responses and results from the socket client.
     *
     * @param callback The callback for asynchronous responses.
     */
    void setSocketCallback(BtcSocketCallback callback);



    /**
     * Receiver of socket events. Every method has an empty default body, so a subclass overrides
     * only what it needs. onConnectionLost reports a drop the client did not ask for, while
     * onDisconnect follows a startDisconnection request, so code that tracks the connection state
     * has to handle both. The buffer passed to onBufferWriteError is the one that failed, which
     * lets the receiver decide whether to retry it.
     */
    abstract class BtcSocketCallback {

        /**
         * Will be executed if the connection to the remote Btc Socket could successfully established.
         */
        public void onConnect() {
            // for optional usage
        }

        /**
         * Will be executed if a disconnection from the remote Btc socket was attempted and successfully disconnected.
         */
        public void onDisconnect() {
            // for optional usage
        }

        /**
         * Will be executed if an error occurred during the connect attempt.
         */
        public void onConnectionError() {
            // for optional usage
        }

        /**
         * Will be executed if the connection to the remote Btc socket was lost.
         */
        public void onConnectionLost() {
            // for optional usage
        }

        /**
         * Will be executed if an error occurred during the disconnect attempt.
         */
        public void onDisconnectionError() {
            // for optional usage
        }


        /**
         * Callback which will get the data read from the socket.
         *
         * @param buffer      byte[] the content data of the incoming message.
         */
        public void onBufferRead(final byte[] buffer) {
            // for optional usage
        }

        /**
         * Callback for result of buffer write request.
         *
         * @param buffer         byte[] the value which was written.
         */
        public void onBufferWrite(final byte[] buffer) {
            // for optional usage
        }


        /**
         * Callback for result (error) of buffer write request.
         *
         * @param buffer         byte[] the value which should have been written.
         */
        public void onBufferWriteError(final byte[] buffer) {
            // for optional usage
        }


    }
}
