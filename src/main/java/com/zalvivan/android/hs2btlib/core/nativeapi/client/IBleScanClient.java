package com.zalvivan.android.hs2btlib.core.nativeapi.client;

import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleAdvertisingData;

/**
 * Scans for BLE devices and hands out an IBleGattClient for a found device. init has to succeed
 * before the other calls; scan, stop and prepareConnection report CLIENT_NOT_INITIALIZED
 * otherwise.
 */
public interface IBleScanClient {

    /**
     * Result codes of prepareConnection. CB_IS_NULL is 3 here but 4 in IBtcSetupClient, so the two
     * interfaces cannot share code handling by number.
     */
    int PREPARE_CONNECTION_RESULT_SUCCESS = 0;
    int PREPARE_CONNECTION_RESULT_CLIENT_NOT_INITIALIZED = 1;
    int PREPARE_CONNECTION_RESULT_UNKNOWN_DEVICE = 2;
    int PREPARE_CONNECTION_RESULT_CB_IS_NULL = 3;


    /**
     * Result codes of init. This family has a coarse location check at 4, so every later code is
     * one higher than the same condition in IBtcSetupClient.
     */
    int INIT_RESULT_SUCCESS = 0;
    /* An error is returned if the calling thread has no Looper. */
    int INIT_RESULT_THREAD_WITHOUT_LOOPER =  1;
    /* An error is returned if Bluetooth Low Energy is not supported on the device. */
    int INIT_RESULT_BLE_NOT_SUPPORTED = 2;
    /* An error is returned if Bluetooth permissions are missed. */
    int INIT_RESULT_BT_PERMISSIONS_NOT_GRANTED = 3;
    /* An error is returned if ACCESS_COARSE_LOCATION permission is not granted. */
    int INIT_RESULT_COARSE_LOCATION_PERMISSION_NOT_GRANTED = 4;
    /* An error is returned if native Bluetooth Service is unavailable. */
    int INIT_RESULT_BT_SERVICE_UNAVAILABLE = 5;
    /* An error is returned if native Bluetooth Adapter is unavailable or doesn't exist. */
    int INIT_RESULT_BT_ADAPTER_UNAVAILABLE = 6;
    /* An error is returned if the native BT adapter is turned off.*/
    int INIT_RESULT_BT_ADAPTER_NOT_ENABLED = 7;


    /* Success code. */
    int START_SCAN_RESULT_SUCCESS = 0;
    /* An error is returned, if the client object is not initialized. */
    int START_SCAN_RESULT_CLIENT_NOT_INITIALIZED = 1;
    /* An error is returned if scanning is already active. */
    int START_SCAN_RESULT_SCANNING_ALREADY_ACTIVE = 2;
    /* An error is returned if UUIDs are in illegal format. */
    int START_SCAN_RESULT_ILLEGAL_UUID_FORMAT = 3;

    /* Success code. */
    int STOP_SCAN_RESULT_SUCCESS = 0;
    /* An error is returned, if the client object is not initialized. */
    int STOP_SCAN_RESULT_CLIENT_NOT_INITIALIZED = 1;
    /* An error is returned, if scanning was not running. */
    int STOP_SCAN_RESULT_SCAN_NOT_STARTED_YET = 2;


    /**
     * Sets the receiver of scan and adapter events. Results of a scan are reported only through
     * this callback.
     */
    void setScanCallback(BleScanCallback callback);

    /**
     * Initializes the client. This method has to be called before using the client!
     *
     * @return int Returns INIT_RESULT code.
     */
    int init();

    /**
     * Shuts down this client.
     */
    void shutdown();



    // scanning
    /**
     * Starts the scanning process.
     *
     * @param timeoutMs long timeout in milliseconds of maximum scan period.
     * @return int Returns a code of START_SCAN_RESULT_*
     */
    int startScan(long timeoutMs);

    /**
     * Starts the scanning process, filtered by a keyword prefix.
     *
     * @param stepwiseKeyword String find only scan devices by using this keyword prefix for advertising names.
     * @param timeoutMs long timeout in milliseconds of maximum scan period.
     * @return int Returns a code of START_SCAN_RESULT_*
     */
    int startScan(String stepwiseKeyword, long timeoutMs);

    /**
     * Starts the scanning process, filtered by several keyword prefixes.
     *
     * @param stepwiseKeywords String[] find only scan devices by using all of these keyword prefixes for advertising names.
     * @param timeoutMs long timeout in milliseconds of maximum scan period.
     * @return int Returns a code of START_SCAN_RESULT_*
     */
    int startScan(String[] stepwiseKeywords, long timeoutMs);


    /**
     * Stops the ongoing scan process.
     *
     * @return int Returns the stop code. If != 0 see result codes.
     */
    int stopScan();

    /**
     * @param enabled boolean true = enable, false = disable
     * @return boolean operation success or not
     */
    boolean setAdapterState(boolean enabled);


    /**
     *
     * @return int return code: BluetoothAdapter.STATE_* (enabled->12, disabled->10)
     */
    int getAdapterState();


    /**
     * Callback for informations about scanning process.
     */
    public interface BleScanCallback {
        /**
         * Called for a found device. deviceAddress is the value to pass to prepareConnection.
         */
        void onDeviceFound(String deviceAddress, String deviceName, int rssi, BleAdvertisingData advertisingData);
        void onAdapterStateChange(boolean isEnabled);

        public void onStart();

        public void onStop();
    }


    /**
     * this method set a connection to the device for the scanClient
     *
     * @param deviceAddress String devices unique mac address
     * @param callback PrepareConnectionCallback return the connection object
     * @return  PREPARE_CONNECTION_RESULT_CLIENT_NOT_INITIALIZED, PREPARE_CONNECTION_RESULT_UNKNOWN_DEVICE, PREPARE_CONNECTION_RESULT_CB_IS_NULL
     *          or PREPARE_CONNECTION_RESULT_SUCCESS
     */
    int prepareConnection(String deviceAddress, PrepareConnectionCallback callback);

    /**
     * The int from prepareConnection only tells whether preparation started; the connection object
     * itself is delivered here.
     */
    public interface PrepareConnectionCallback {
        public void onSuccess(IBleGattClient ibleGattClient);
    }
}
