package com.zalvivan.android.hs2btlib.core.nativeapi.client;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.utils.InOutMessenger;

/**
 * Wrapper class of native API for Bluetooth classic setup operations.
 */

public class BtcSetupClient implements IBtcSetupClient{

    private final IHSLogger _mLogger;

    //Handler passed to the socket clients
    private InOutMessenger _mMessageHandler;

    //Bluetooth Adapter
    private BluetoothAdapter _mBluetoothAdapter;

    private Context _mApplicationContext;

    private boolean _mInitialized;

    public BtcSetupClient(Context context, IHSLogger logger) {
        _mLogger = logger;
        // Save the application context
        _mApplicationContext = context;
    }

    /**
     * The codes differ from BleScanClient: 1 means no looper, 2 no feature, 3 missing permissions,
     * 4 no manager, 5 no adapter, 6 adapter disabled. The adapter is cleared first, so a failed
     * init leaves the client unusable.
     */
    @Override
    public int init() {
        _mBluetoothAdapter = null;
        _mInitialized = false;

        //Get the Main Looper
        Looper mainLooper = _mApplicationContext.getMainLooper();

        if (mainLooper == null) {
            return INIT_RESULT_THREAD_WITHOUT_LOOPER;
        }

        //Init Handler
        _mMessageHandler = new InOutMessenger(mainLooper);

        //Check if the required feature is supported
        boolean isBtcSupported = _mApplicationContext.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);

        if (!isBtcSupported) {
            return INIT_RESULT_BT_NOT_SUPPORTED;
        }

        //Define required permission
        String permission = Manifest.permission.BLUETOOTH;
        String permissionAdmin = Manifest.permission.BLUETOOTH_ADMIN;

        //Check if BT permission were granted
        boolean isBtPermitted = _mApplicationContext
                .checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

        boolean isBtAdminPermitted = _mApplicationContext
                .checkCallingOrSelfPermission(permissionAdmin) == PackageManager.PERMISSION_GRANTED;


        if (!(isBtPermitted && isBtAdminPermitted)) {
            return INIT_RESULT_BT_PERMISSIONS_NOT_GRANTED;
        }

        //Get the BluetoothManager related to current application context
        BluetoothManager bluetoothManager = (BluetoothManager) _mApplicationContext
                .getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            return INIT_RESULT_BT_SERVICE_UNAVAILABLE;
        }

        //Get the BluetoothAdapter related to current application context
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            return INIT_RESULT_BT_ADAPTER_UNAVAILABLE;
        }

        //Check if BT is enabled
        if (!bluetoothAdapter.isEnabled()) {
            return INIT_RESULT_BT_ADAPTER_NOT_ENABLED;
        }

        // The adapter is stored only after every check has passed.
        _mBluetoothAdapter = bluetoothAdapter;

        //Only if everything went ok we can say that we are initialized
        this._mInitialized = true;

        return INIT_RESULT_SUCCESS;
    }

    @Override
    public int prepareConnection(String btAddress, PrepareConnectionCallback callback) {

        if(!this._mInitialized || !_guardAdapter()) {
            return PREPARE_CONNECTION_RESULT_CLIENT_NOT_INITIALIZED;
        }

        BluetoothDevice device = _getBtRemoteDevice(btAddress);

        if(device == null) {
            return PREPARE_CONNECTION_RESULT_UNKNOWN_DEVICE;
        }

        // Discovery is cancelled before the callback is checked, so it happens even when 4 is
        // returned. The cancel result is ignored.
        _closeClassicDiscovery();

        if (callback == null) {
            return PREPARE_CONNECTION_RESULT_CB_IS_NULL;
        }

        // Every socket client shares the messenger created by the last init.
        callback.onSuccess(new BtcSocketClient(_mMessageHandler, device, _mLogger));

        return PREPARE_CONNECTION_RESULT_SUCCESS;
    }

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

    private boolean _closeClassicDiscovery() {
        boolean success = false;
        // Returns false when the adapter is disabled or when cancelDiscovery reports failure.
        if (_guardAdapter() && _mBluetoothAdapter.cancelDiscovery()) {
            success = true;
        }
        return success;
    }
}
