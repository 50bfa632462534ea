package com.zalvivan.android.hs2btlib.core.nativeapi.client;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.application.HSBtStackConstants;
import com.zalvivan.android.hs2btlib.core.utils.AdvertisingRecordParser;
import com.zalvivan.android.hs2btlib.core.utils.Delayer;

import java.util.UUID;

/**
 * Wrapper class of native API for BTLE scan operations.
 */
public class BleScanClient implements IBleScanClient {

    /**
     * Guards _mScanning and the scan start and stop calls. The timed stopScan runs through the
     * same lock.
     */
    private final Object _mLock = new Object();

    private final AdapterMessageReceiver _mMsgReceiver = new AdapterMessageReceiver();

    private final IHSLogger _mLogger;

    //Ble scan callback; proxy the received native commands
    private final BluetoothAdapter.LeScanCallback _mBleScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            String address = device.getAddress();
            String name = device.getName();

            // The callback may be null or swapped through setScanCallback, so it is checked on
            // every result.
            IBleScanClient.BleScanCallback callback = _mScanCallback;
            if(callback != null)
                callback.onDeviceFound(address, name, rssi, AdvertisingRecordParser.parse(scanRecord));
        }
    };

    //Handler to manage timeouts
    private Delayer _mDelayHandler;

    //Bluetooth Adapter
    private BluetoothAdapter _mBluetoothAdapter;

    //True if scanning
    private boolean _mScanning;

    private IBleScanClient.BleScanCallback _mScanCallback;

    private Context _mApplicationContext;

    private boolean _mInitialized;

    /**
     * The receiver is registered at construction, not in init, so adapter on/off changes are
     * reported even before init. shutdown must be called to unregister it.
     */
    public BleScanClient(Context context, BleScanCallback callback, IHSLogger logger) {
        _mLogger = logger;
        // Save the application context
        _mApplicationContext = context;
        // Save the Custom BLE callback
        _mScanCallback = callback;
        //registerReceiver
        _mApplicationContext.registerReceiver(_mMsgReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public BleScanClient(Context context, IHSLogger logger) {
        this(context, null,logger);
    }

    /*
    * Override BLE callback
    * */
    @Override
    public void setScanCallback(IBleScanClient.BleScanCallback scanCallback) {
        //Override the custom BLE callback
        this._mScanCallback = scanCallback;
    }

    /**
     * Init the bluetooth scan context
     *
     * @return
     *      0 on success
     * or
     *      1 if the main looper is missing
     * or
     *      2 if BLE is not supported
     * or
     *      3 if the Bluetooth permissions are missing
     * or
     *      4 if the coarse location permission is missing
     * or
     *      5 if the Bluetooth manager is missing
     * or
     *      6 if the Bluetooth adapter is not available
     * or
     *      7 if the Bluetooth adapter is not enabled
     */
    @Override
    public int init() {

        //Reset status
        this._mInitialized = false;

        //Get the BluetoothManager related to current application context
        BluetoothManager bluetoothManager = (BluetoothManager) _mApplicationContext
                .getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            return INIT_RESULT_BT_SERVICE_UNAVAILABLE;
        }

        //Get the BluetoothAdapter related to current application context
        _mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks run in the order shown, and the first failure decides the code. For example, a
        // disabled adapter returns 7 even if the permissions are also missing. _mInitialized is
        // cleared first, so a failed re-init blocks scanning until init succeeds.
        if (_mBluetoothAdapter == null) {
            return INIT_RESULT_BT_ADAPTER_UNAVAILABLE;
        }

        //Check if BT is enabled
        if (!_mBluetoothAdapter.isEnabled()) {
            return INIT_RESULT_BT_ADAPTER_NOT_ENABLED;
        }

        //Get the Main Looper
        Looper mainLooper = _mApplicationContext.getMainLooper();

        if (mainLooper == null) {
            return INIT_RESULT_THREAD_WITHOUT_LOOPER;
        }

        //Init Handler
        _mDelayHandler = new Delayer(mainLooper);

        //Check if the required feature is supported
        boolean isBleSupported = _mApplicationContext.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (!isBleSupported) {
            return INIT_RESULT_BLE_NOT_SUPPORTED;
        }

        //Define required permission
        String permission = Manifest.permission.BLUETOOTH;
        String permissionAdmin = Manifest.permission.BLUETOOTH_ADMIN;

        //Check if BTLE permission were granted
        boolean isBlePermitted = _mApplicationContext
                .checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

        boolean isBleAdminPermitted = _mApplicationContext
                .checkCallingOrSelfPermission(permissionAdmin) == PackageManager.PERMISSION_GRANTED;


        if (!(isBlePermitted && isBleAdminPermitted)) {
            return INIT_RESULT_BT_PERMISSIONS_NOT_GRANTED;
        }


        //Check if ACCESS_COARSE_LOCATION permission was granted.
        String coarseLocationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
        boolean isCoarseLocationPermitted = _mApplicationContext
                .checkCallingOrSelfPermission(coarseLocationPermission) == PackageManager.PERMISSION_GRANTED;

        if (!isCoarseLocationPermitted) {
            return INIT_RESULT_COARSE_LOCATION_PERMISSION_NOT_GRANTED;
        }

        //Only if everything went ok we can say that we are initialized
        this._mInitialized = true;

        return INIT_RESULT_SUCCESS;
    }

    /**
     * Shut down the component
     */
    @Override
    public void shutdown() {
        _mApplicationContext.unregisterReceiver(_mMsgReceiver);
    }

    /**
     * Start scanning for BTLE device. The scan is stopped and the callback onStop() is called
     * after {@code timeout} milliseconds
     *
     * @param timeout scan duration time
     *
     * @return
     *      0 on success
     * or
     *      1 if not initialized
     * or
     *      2 if already scanning
     */
    @Override
    public int startScan(long timeout) {

        //check if everything is properly set up
        if(!this._mInitialized || !_guardAdapter()) {
            // The adapter is rechecked here because Bluetooth can be turned off after init.
            return START_SCAN_RESULT_CLIENT_NOT_INITIALIZED;
        }

        synchronized (_mLock) {
            //Check if already scanning
            if (this._mScanning) {
                return START_SCAN_RESULT_SCANNING_ALREADY_ACTIVE;
            }

            //Schedule stop scan call
            _mDelayHandler.executeAfterDelayOf(timeout, new Delayer.DelayedClosure() {
                @Override
                public void afterDelay() {
                    //Stop scan after timeout
                    stopScan();
                }
            });

            //Start discover
            this._mScanning = true;
            _startBleScan();

            //Inform caller that scan started
            if (_guardCB())
                _mScanCallback.onStart();

        }

        return START_SCAN_RESULT_SUCCESS;
    }

    /**
     * Start scanning for BTLE device with associated the specified service UUID.
     * The scan is stopped and the callback onStop() is called after {@code timeout} milliseconds
     *
     * @param serviceUUID service to look for
     * @param timeout scan duration time
     *
     * @return
     *      0 on success
     * or
     *      1 if not initialized
     * or
     *      2 if already scanning
     * or
     *      3 if the UUID is invalid
     */
    @Override
    public int startScan(String serviceUUID, long timeout) {
        // A single UUID is wrapped in an array so it shares validation and return codes with the
        // array overload.
        return startScan(new String[]{serviceUUID}, timeout);
    }

    /**
     * Start scanning for BTLE device associated to one of specified UUIDs.
     * The scan is stopped and the callback onStop() is called after {@code timeout} milliseconds
     *
     * @param serviceUUIDs devices to look for
     * @param timeout scan duration in millis
     *
     * @return
     *      0 on success
     * or
     *      1 if not initialized
     * or
     *      3 if one of the UUIDs is invalid
     * or
     *      2 if already scanning
     */
    @Override
    public int startScan(String[] serviceUUIDs, long timeout) {

        //check if everything is properly set up
        if(!this._mInitialized || !_guardAdapter()) {
            return START_SCAN_RESULT_CLIENT_NOT_INITIALIZED;
        }

        //Analyse argument
        UUID[] uuids = new UUID[serviceUUIDs.length];

        try {
            int i = 0;
            for (String serviceUUID : serviceUUIDs) {
                uuids[i] = UUID.fromString(serviceUUID);
                i++;
            }
        } catch (IllegalArgumentException e) {
            return START_SCAN_RESULT_ILLEGAL_UUID_FORMAT;
        }

        synchronized (_mLock) {
            //Check if already scanning
            if (this._mScanning) {
                return START_SCAN_RESULT_SCANNING_ALREADY_ACTIVE;
            }

            //Schedule stop scan call
            _mDelayHandler.executeAfterDelayOf(timeout, new Delayer.DelayedClosure() {
                @Override
                public void afterDelay() {
                    //Stop scan after timeout
                    stopScan();
                }
            });

            //Start discover
            this._mScanning = true;
            _startBleScan(uuids);

            //Inform caller that scan started
            if (_guardCB())
                _mScanCallback.onStart();

        }

        return START_SCAN_RESULT_SUCCESS;

    }

    /**
     * Stop any ongoing scan. If client provided an {@see BleScanCallback},
     * a call to the method onStop() will be done.
     *
     * @return
     *      0 on success
     * or
     *      1 if not initialized
     * or
     *      2 if not scanning
     */
    @Override
    public int stopScan() {

        synchronized (_mLock) {
            // An adapter switched off meanwhile still ends the scan; _stopBleScan skips it.
            if(!this._mInitialized) {
                return STOP_SCAN_RESULT_CLIENT_NOT_INITIALIZED;
            }

            // Returns 2 also when the delay handler is missing or not started, even if the
            // scanning flag is set.
            if(!this._mScanning || !_guardHandler()) {
                return STOP_SCAN_RESULT_SCAN_NOT_STARTED_YET;
            }

            // The pending timer is dropped so that a stale timeout cannot stop a later scan.
            _mDelayHandler.discard();

            _stopBleScan();
            //Reset scan flag
            _mScanning = false;
            //Fire the onStop callback
            if(_guardCB())
                _mScanCallback.onStop();
        }

        return STOP_SCAN_RESULT_SUCCESS;
    }

    /**
     *
     * Prepare a connection to a BTLE device. The client is ready when the
     * {@see onSuccess} callback of the {@see PrepareConnectionCallback} is called with
     * the GattClient.
     *
     * @param btAddress the address of the device to connect
     * @param callback the {@see PrepareConnectionCallback} to use
     *
     * @return
     *      0 on success
     * or
     *      1 if not initialized
     * or
     *      2 if the device is missing
     * or
     *      3 if the callback is null
     */
    @Override
    public int prepareConnection(String btAddress, PrepareConnectionCallback callback) {

        if(!this._mInitialized || !_guardAdapter()) {
            return PREPARE_CONNECTION_RESULT_CLIENT_NOT_INITIALIZED;
        }

        BluetoothDevice device = _getBtRemoteDevice(btAddress);

        if(device == null) {
            return PREPARE_CONNECTION_RESULT_UNKNOWN_DEVICE;
        }

        if(callback == null) {
            return PREPARE_CONNECTION_RESULT_CB_IS_NULL;
        }

        // The callback runs synchronously, before 0 is returned.
        callback.onSuccess(new BleGattClient(_mApplicationContext, device,_mLogger));

        return PREPARE_CONNECTION_RESULT_SUCCESS;
    }

    /**
     * Get the current Bluetooth adapter state.
     *
     * @return 0 if on, 1 if off, 2 if no adapter is available
     */
    @Override
    public int getAdapterState() {

        // The adapter is set only by init, so before init this returns 2.
        if(_mBluetoothAdapter == null) {
            return HSBtStackConstants.SCAN_CLIENT_ADAPTER_STATE_UNAVAILABLE;
        }

        if(_mBluetoothAdapter.isEnabled()) {
            return HSBtStackConstants.SCAN_CLIENT_ADAPTER_STATE_ON;
        } else {
            return HSBtStackConstants.SCAN_CLIENT_ADAPTER_STATE_OFF;
        }
    }

    /**
     * Turn on / off phone Bluetooth adapter. The operation is allowed only if we are not
     * scanning
     *
     * @param setOn set to true to turn on the adapter
     *
     * @return true if the request was issued. False otherwise.
     */
    @Override
    public boolean setAdapterState(boolean setOn) {

        if(_mBluetoothAdapter == null) {
            return false;
        }

        // Turning the adapter on or off is refused while a scan is flagged active.
        if(_mScanning) {
            return false;
        }

        if(setOn) {
            _mBluetoothAdapter.enable();
        } else {
            _mBluetoothAdapter.disable();
        }

        return true;
    }

    /**
     * Return true if the callback is not null.
     */
    private boolean _guardCB() {
        return this._mScanCallback != null;
    }

    /**
     * Return true if the Bluetooth Adapter is enabled
     */
    private boolean _guardAdapter() {
        return this._mBluetoothAdapter != null && _mBluetoothAdapter.isEnabled();
    }

    private BluetoothDevice _getBtRemoteDevice(String btAddress) {

        if (!_guardAdapter()) {
            return null;
        }

        // A malformed or lower-case address names no device.
        return BluetoothAdapter.checkBluetoothAddress(btAddress) ? _mBluetoothAdapter.getRemoteDevice(btAddress) : null;

    }

    /**
     * Return true if the handler is not null and is started
     */
    private boolean _guardHandler() {

        return this._mDelayHandler != null && this._mDelayHandler.isStarted();
    }

    /**
     * Start BLE Scanning all services
     */
    private void _startBleScan() {

        // null selects the unfiltered startLeScan overload.
        _startBleScan((UUID[]) null);
    }

    /**
     * Start BLE Scanning the given UUID
     */
    private void _startBleScan(UUID uuid) {

        _startBleScan(new UUID[]{uuid});
    }

    /**
     * Start BLE Scanning the given UUIDs
     */
    private void _startBleScan(UUID[] uuids) {

        if (_guardAdapter()) {

            if (uuids == null) {
                _mBluetoothAdapter.startLeScan(_mBleScanCallback);
            } else {
                _mBluetoothAdapter.startLeScan(uuids, _mBleScanCallback);
            }

        }

    }

    /**
     * Stop BLE scanning
     */
    private void _stopBleScan() {

        if (_guardAdapter()) {
            //Stop bluetooth discover
            _mBluetoothAdapter.stopLeScan(_mBleScanCallback);
        }

    }

    /**
     * Private class to manage OS messages for adapter state changes.
     */
    private class AdapterMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            //Check for broadcast message for bluetooth action
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                //Get the state change
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Only the final on and off states are forwarded. Transitional states and the
                // ERROR default are ignored.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (_mScanCallback != null)
                            //Notify if someone is listening
                            _mScanCallback.onAdapterStateChange(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (_mScanCallback != null)
                            //Notify if someone is listening
                            _mScanCallback.onAdapterStateChange(true);
                        break;
                }
            }
        }
    }

}
