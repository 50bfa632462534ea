package com.zalvivan.android.hs2btlib.core.nativeapi.client;

/**
 * Prepares classic Bluetooth socket clients. init has to return INIT_RESULT_SUCCESS before
 * prepareConnection is used.
 */
public interface IBtcSetupClient {

    /**
     * CB_IS_NULL is 4 here, but 3 in IBleScanClient. STOP_DISCOVERY_ERROR exists only in this
     * family.
     */
    int PREPARE_CONNECTION_RESULT_SUCCESS = 0;
    int PREPARE_CONNECTION_RESULT_CLIENT_NOT_INITIALIZED = 1;
    int PREPARE_CONNECTION_RESULT_UNKNOWN_DEVICE = 2;
    int PREPARE_CONNECTION_RESULT_STOP_DISCOVERY_ERROR = 3;
    int PREPARE_CONNECTION_RESULT_CB_IS_NULL = 4;



    /**
     * With no location code, every value from BT_SERVICE_UNAVAILABLE on is one lower than in
     * IBleScanClient.
     */
    int INIT_RESULT_SUCCESS = 0;
    /* An error is returned if the calling thread has no Looper. */
    int INIT_RESULT_THREAD_WITHOUT_LOOPER =  1;
    /* An error is returned if Bluetooth is not supported on the device. */
    int INIT_RESULT_BT_NOT_SUPPORTED = 2;
    /* An error is returned if Bluetooth permissions are missed. */
    int INIT_RESULT_BT_PERMISSIONS_NOT_GRANTED = 3;
    /* An error is returned if native Bluetooth Service is unavailable. */
    int INIT_RESULT_BT_SERVICE_UNAVAILABLE = 4;
    /* An error is returned if native Bluetooth Adapter is unavailable or doesn't exist. */
    int INIT_RESULT_BT_ADAPTER_UNAVAILABLE = 5;
    /* An error is returned if the native BT adapter is turned off.*/
    int INIT_RESULT_BT_ADAPTER_NOT_ENABLED = 6;



    int init();


    /**
     * this method set a connection to the device for the setup client
     *
     * @param deviceAddress String
     * @param callback PrepareConnectionCallback return the connection object
     * @return  PREPARE_CONNECTION_RESULT_CLIENT_NOT_INITIALIZED, PREPARE_CONNECTION_RESULT_UNKNOWN_DEVICE,
     *          PREPARE_CONNECTION_RESULT_STOP_DISCOVERY_ERROR, PREPARE_CONNECTION_RESULT_CB_IS_NULL
     *          or PREPARE_CONNECTION_RESULT_SUCCESS
     */
    int prepareConnection(String deviceAddress, PrepareConnectionCallback callback);

    /**
     * Delivers the IBtcSocketClient for the prepared device.
     */
    public interface PrepareConnectionCallback {
        public void onSuccess(IBtcSocketClient ibtcSocketClient);
    }



}
