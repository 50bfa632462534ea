/*
 * Wraps a BLE scan client and a GATT client behind one manager. Their integer result codes become
 * OUTCOME_* codes, which go to a single IBleManagerListener. setup() must succeed before discovery
 * or connectTo will act. connectTo has the scan client prepare a GATT client, attaches
 * _mGattCallback to it and starts the connection; service discovery, MTU, reads, writes and
 * notification changes then need that GATT client to be connected. Operations that fail to start
 * report to the listener at once, while their success results arrive later through the scan and
 * GATT callbacks. Per-characteristic notification listeners live in a map that the GATT callback
 * reads when a value changes.
 */
package com.zalvivan.android.hs2btlib.core.nativeapi.manager;

import com.zalvivan.android.hs2btlib.common.HSLibVersion;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.application.HSBtStackConstants;
import com.zalvivan.android.hs2btlib.core.nativeapi.client.IBleGattClient;
import com.zalvivan.android.hs2btlib.core.nativeapi.client.IBleScanClient;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleAdvertisingData;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleManager {

    //-------------------------------- Constant --------------------------------

    //----- Ble Manager Error IDs

    public static final int OUTCOME_SUCCESS = 0;
    public static final int OUTCOME_GENERIC_ERROR = 1;
    /**
     * Reported by discoverDevicesForServices, stopDiscoveringDevices and connectTo when setup()
     * has not yet returned BT_STACK_SETUP_SUCCESS; the GATT operations do not test the initialized
     * flag and report OUTCOME_NOT_CONNECTED instead.
     */
    public static final int OUTCOME_INIT_ERROR = 2;

    /**
     * Sent together with a null device when the scan client reports a device whose address is
     * null.
     */
    public static final int OUTCOME_BAD_DEVICE = 3;
    public static final int OUTCOME_UUID_FORMAT_ERROR = 4;
    /**
     * Returned when the scan client answers that a scan is already active.
     */
    public static final int OUTCOME_DEVICES_DISCOVERING_BUSY = 5;
    public static final int OUTCOME_DEVICES_DISCOVERING_ERROR = 6;
    public static final int OUTCOME_UNKNOWN_DEVICE_ERROR = 7;
    /**
     * Sent by connectTo when the existing GATT client is connected and its address differs from
     * the requested device's UUID.
     */
    public static final int OUTCOME_ANOTHER_DEVICE_CONNECTED = 8;
    /**
     * Sent when the GATT client answers that a connection attempt is already pending; no further
     * action is taken for the new request.
     */
    public static final int OUTCOME_CONNECTION_BUSY = 9;
    public static final int OUTCOME_CONNECTION_ERROR = 10;
    /**
     * Used when no GATT client exists (disconnect) or when it exists but is not connected (MTU,
     * services, read, write, notifications).
     */
    public static final int OUTCOME_NOT_CONNECTED = 11;
    public static final int OUTCOME_DISCONNECTION_BUSY = 12;
    public static final int OUTCOME_DISCONNECTION_ERROR = 13;
    /**
     * Sent through onDisconnect when the link dropped but closing the GATT client did not return
     * success, which includes a client that was already closed.
     */
    public static final int OUTCOME_CLOSING_ERROR = 14;

    public static final int OUTCOME_SERVICES_DISCOVERING_ERROR = 15;
    public static final int OUTCOME_UNKNOWN_SERVICE_ERROR = 16;
    public static final int OUTCOME_UNKNOWN_CHARACTERISTIC_ERROR = 17;
    public static final int OUTCOME_READ_CHARACTERISTIC_ERROR = 18;
    public static final int OUTCOME_WRITE_CHARACTERISTIC_ERROR = 19;
    /**
     * Means the characteristic has no CCCD descriptor, so its notifications cannot be switched on
     * or off.
     */
    public static final int OUTCOME_CHARACTERISTIC_WITHOUT_CCCD = 20;
    public static final int OUTCOME_ENABLE_CHARACTERISTIC_NOTIFICATION_ERROR = 21;
    public static final int OUTCOME_DISABLE_CHARACTERISTIC_NOTIFICATION_ERROR = 22;

    /**
     * Only setMtuSize produces this, when the GATT client reports its API-level restriction.
     */
    public static final int OUTCOME_NOT_SUPPORTED_API = 23;
    public static final int OUTCOME_SET_MTU_SIZE_ERROR = 24;
    /**
     * Comes only from onCCCDWriteError; the enable and disable notification error codes come from
     * start failures or from onDescriptorWriteError.
     */
    public static final int OUTCOME_CCCD_WRITE_ERROR = 25;

    //----- Characteristic write modes

    public static final int WRITE_WITHOUT_ACK = 0;
    /**
     * writeCharacteristic tests only for WRITE_WITHOUT_ACK, so WRITE_WITH_ACK and any other value,
     * for example 7, all send false as the no-ack flag.
     */
    public static final int WRITE_WITH_ACK = 1;

    //-------------------------------- Inner Objects --------------------------------

    //----- Inner Objects

    //----- Scan Callback
    private final IBleScanClient.BleScanCallback _mScanCallback = new IBleScanClient.BleScanCallback() {
        // Passes adapter on/off changes straight to the listener without looking at the
        // initialized flag.
        @Override
        public void onAdapterStateChange(boolean adapterState) {
            _mBleManagerListener.onAdapterStateChange(BleManager.this, adapterState);
        }

        @Override
        public void onStart() {
            // Only logged; the listener hears nothing when a scan starts, since a successful start
            // is already implied by the absence of an onDiscoverDevicesError call.
            _logDebug("Devices Discovering", "Device discovering started.");
        }

        // Each stop the scan client reports reaches the listener as OUTCOME_SUCCESS through
        // onStopDiscoverDevices, the same method stopDiscoveringDevices uses for its immediate
        // failures, so listeners must read the outcome code.
        @Override
        public void onStop() {
            _logDebug("Devices Discovering", "Device discovering stopped.");
            _mBleManagerListener.onStopDiscoverDevices(BleManager.this, OUTCOME_SUCCESS);
        }

        @Override
        public void onDeviceFound(String uuid, String name, int rssi, BleAdvertisingData advertisingData) {
            _logDebug("Devices Discovering", "Device found!");
            // A device without an address is not wrapped; the listener gets OUTCOME_BAD_DEVICE and
            // a null device in its place.
            if(uuid != null){
                // The name is optional, and a null name selects the message that leaves it out.
                String msg = (name == null)?
                        String.format("Found device with address: [%s] and rssi %d.", uuid, rssi): String.format("Found device with address: [%s] and name %s and rssi %d.", uuid, name, rssi);
                _logDebug("Devices Discovering", msg);
                // The device keeps the address, name, rssi and advertising data exactly as the
                // scan client delivered them.
                BleDevice device = new BleDevice(uuid, name, rssi, advertisingData);
                _mBleManagerListener.onDeviceDiscovered(BleManager.this, OUTCOME_SUCCESS, device);
            }else{
                _logWarning("Devices Discovering", "Found device with bad address.");
                _mBleManagerListener.onDeviceDiscovered(BleManager.this, OUTCOME_BAD_DEVICE, null);
            }
        }
    };

    //----- Gatt Callback
    private final IBleGattClient.BleGattCallback _mGattCallback = new IBleGattClient.BleGattCallback() {
        // High priority is requested on every connect, before the listener is told, and
        // _setHighPriority's result is only logged, so the listener hears OUTCOME_SUCCESS even if
        // that request fails. The device passed is the one stored when the connection was
        // prepared.
        @Override
        public void onConnect() {
            _logDebug("Gatt Connection", "Ble device is connected.");
            _setHighPriority();
            _mBleManagerListener.onConnect(BleManager.this, OUTCOME_SUCCESS, _mCurrentDevice);
        }

        @Override
        public void onDisconnect() {
            _logDebug("Gatt Disconnection", "Ble device is disconnected.");
            // Closing the client comes first, and only a successful close clears the notification
            // listeners, so after a failed close they stay registered. _mGattClient and
            // _mCurrentDevice are kept in both cases, so a later connectTo with the same address
            // reuses this client through _connectGatt.
            if(_closeGatt()) {
                _mNotificationListenerDictionary.clear();
                _mBleManagerListener.onDisconnect(BleManager.this, OUTCOME_SUCCESS, _mCurrentDevice);
            }else
                _mBleManagerListener.onDisconnect(BleManager.this, OUTCOME_CLOSING_ERROR, _mCurrentDevice);
        }

        @Override
        public void onConnectionError() {
            _logWarning("Gatt Connection", "Ble Gatt Remote connection failed.");
            _mGattClient = null;    // Gatt envirnoment creates at connection requesting
            // The listener is called before _mCurrentDevice is cleared so it still receives the
            // device that failed; swapping these two lines would hand it null. Nulling
            // _mGattClient above makes the next connectTo prepare a new client instead of reusing
            // this one.
            _mBleManagerListener.onConnect(BleManager.this, OUTCOME_CONNECTION_ERROR, _mCurrentDevice);
            _mCurrentDevice = null; // The connection request has failed. This Device is not targeted anymore.
        }

        @Override
        public void onDisconnectionError() {
            _logWarning("Gatt Disconnection", "Ble Gatt Remote disconnection failed.");
            // Client and current device stay in place, so disconnect() can be called again on the
            // same client.
            _mBleManagerListener.onDisconnect(BleManager.this, OUTCOME_DISCONNECTION_ERROR, _mCurrentDevice);
        }

        @Override
        public void onMTUChanged(int mtu) {
            _logDebug("Gatt Set MTU", "New MTU Size has set.");
            // Forwards the MTU value carried by the GATT callback, paired with OUTCOME_SUCCESS.
            _mBleManagerListener.onMtuSet(BleManager.this, OUTCOME_SUCCESS, mtu);
        }

        @Override
        public void onMTUChangeError(int mtu) {
            _logWarning("Gatt Set MTU", "New MTU Size has not set.");
            // Forwards the MTU value carried by the error callback, paired with
            // OUTCOME_SET_MTU_SIZE_ERROR.
            _mBleManagerListener.onMtuSet(BleManager.this, OUTCOME_SET_MTU_SIZE_ERROR, mtu);
        }

        @Override
        public void onServicesDiscovered(Map<String, Map<String, List<String>>> servicesData) {
            _logDebug("Search Gatt Services", "Services discovered.");
            List<BleService> services = new ArrayList<>();
            // Each entry maps a service UUID to an inner map keyed by characteristic UUID, and
            // BleService.create builds the service from both. The list follows the map's iteration
            // order, and an empty map yields an empty list with OUTCOME_SUCCESS.
            for (Map.Entry<String, Map<String, List<String>>> entryService : servicesData.entrySet()) {
                services.add(BleService.create(entryService.getKey(), entryService.getValue()));
            }
            _mBleManagerListener.onDiscoverServices(BleManager.this, OUTCOME_SUCCESS, services);
        }

        @Override
        public void onServicesDiscoveredError() {
            _logWarning("Search Gatt Services", "Services Remote discovering failed.");
            // Failure sends a null list rather than an empty one, so a null list marks the error
            // case.
            _mBleManagerListener.onDiscoverServices(BleManager.this, OUTCOME_SERVICES_DISCOVERING_ERROR, null);
        }

        @Override
        public void onCharacteristicValueRead(String serviceUuid, String characteristicUuid, byte[] characteristicValue) {
            _logDebug("Read Gatt Characteristic", "Characteristic Value read.");
            // The listener receives a new BleCharacteristic built only from the two UUID strings
            // and linked to a new BleService, not the object passed to readCharacteristic.
            BleCharacteristic readCharacteristic = new BleCharacteristic(characteristicUuid);
            readCharacteristic.setParentService(new BleService(serviceUuid));
            _mBleManagerListener.onReadCharacteristic(BleManager.this, OUTCOME_SUCCESS, readCharacteristic, characteristicValue);
        }

        @Override
        public void onCharacteristicReadError(String serviceUuid, String characteristicUuid) {
            _logWarning("Read Gatt Characteristic", "Characteristic Value reading failed.");
            BleCharacteristic readCharacteristic = new BleCharacteristic(characteristicUuid);
            readCharacteristic.setParentService(new BleService(serviceUuid));
            // A failed read hands the listener a null value.
            _mBleManagerListener.onReadCharacteristic(BleManager.this, OUTCOME_READ_CHARACTERISTIC_ERROR, readCharacteristic, null);
        }

        @Override
        public void onCharacteristicWrite(String serviceUuid, String characteristicUuid, byte[] characteristicValue) {
            _logDebug("Write Gatt Characteristic", "Characteristic Value written.");
            // Built from the UUID strings in the same way as the read case; the value forwarded is
            // the one this callback carries.
            BleCharacteristic readCharacteristic = new BleCharacteristic(characteristicUuid);
            readCharacteristic.setParentService(new BleService(serviceUuid));
            _mBleManagerListener.onWriteCharacteristic(BleManager.this, OUTCOME_SUCCESS, readCharacteristic, characteristicValue);
        }

        @Override
        public void onCharacteristicWriteError(String serviceUuid, String characteristicUuid) {
            _logWarning("Write Gatt Characteristic", "Characteristic Value writing failed.");
            BleCharacteristic readCharacteristic = new BleCharacteristic(characteristicUuid);
            readCharacteristic.setParentService(new BleService(serviceUuid));
            // A failed write hands the listener a null value.
            _mBleManagerListener.onWriteCharacteristic(BleManager.this, OUTCOME_WRITE_CHARACTERISTIC_ERROR, readCharacteristic, null);
        }

        // This is where the listener learns that an enable or disable request finished. The branch
        // depends on the written value: only exactly two zero bytes count as disable, while a null
        // array, a single zero byte or any other content goes to
        // onEnableCharacteristicNotification.
        @Override
        public void onCCCDWrite(String serviceUuid, String characteristicUuid, byte[] cccdValue) {
            // An all-zero CCCD value means the notification was disabled
            if(Arrays.equals(cccdValue, new byte[]{0x00, 0x00})){
                _logDebug("Disable Gatt Characteristic Notification", "Characteristic Notification disabled.");
                BleCharacteristic characteristic = new BleCharacteristic(characteristicUuid);
                characteristic.setParentService(new BleService(serviceUuid));
                _mBleManagerListener.onDisableCharacteristicNotification(BleManager.this, OUTCOME_SUCCESS, characteristic);
            }else {
                _logDebug("Enable Gatt Characteristic Notification", "Characteristic Notification enabled.");
                BleCharacteristic characteristic = new BleCharacteristic(characteristicUuid);
                characteristic.setParentService(new BleService(serviceUuid));
                _mBleManagerListener.onEnableCharacteristicNotification(BleManager.this, OUTCOME_SUCCESS, characteristic);
            }
        }

        // Uses the same value test as onCCCDWrite, but the outcome is OUTCOME_CCCD_WRITE_ERROR.
        // The listener-map entry added or removed when the request started is left as it is.
        @Override
        public void onCCCDWriteError(String serviceUuid, String characteristicUuid, byte[] cccdValue) {
            // An all-zero CCCD value means the notification was being disabled
            if(Arrays.equals(cccdValue, new byte[]{0x00, 0x00})) {
                _logWarning("Disable Gatt Characteristic Notification", "Characteristic Notification disable write on CCCD error.");
                BleCharacteristic characteristic = new BleCharacteristic(characteristicUuid);
                characteristic.setParentService(new BleService(serviceUuid));
                _mBleManagerListener.onDisableCharacteristicNotification(BleManager.this, OUTCOME_CCCD_WRITE_ERROR, characteristic);
            }else{
                _logWarning("Enable Gatt Characteristic Notification", "Characteristic Notification enable write on CCCD error.");
                BleCharacteristic characteristic = new BleCharacteristic(characteristicUuid);
                characteristic.setParentService(new BleService(serviceUuid));
                _mBleManagerListener.onEnableCharacteristicNotification(BleManager.this, OUTCOME_CCCD_WRITE_ERROR, characteristic);
            }
        }

        // Uses the same value test again, but this path reports the general enable or disable
        // error codes rather than OUTCOME_CCCD_WRITE_ERROR, and the descriptor UUID is not passed
        // on.
        @Override
        public void onDescriptorWriteError(String serviceUuid, String characteristicUuid, String descriptorUuid, byte[] descriptorValue) {
            // An all-zero descriptor value means the notification was being disabled
            if(Arrays.equals(descriptorValue, new byte[]{0x00, 0x00})) {
                _logWarning("Disable Gatt Characteristic Notification", "Characteristic Notification disabling failed.");
                BleCharacteristic characteristic = new BleCharacteristic(characteristicUuid);
                characteristic.setParentService(new BleService(serviceUuid));
                _mBleManagerListener.onDisableCharacteristicNotification(BleManager.this, OUTCOME_DISABLE_CHARACTERISTIC_NOTIFICATION_ERROR, characteristic);
            }else{
                _logWarning("Enable Gatt Characteristic Notification", "Characteristic Notification enabling failed.");
                BleCharacteristic characteristic = new BleCharacteristic(characteristicUuid);
                characteristic.setParentService(new BleService(serviceUuid));
                _mBleManagerListener.onEnableCharacteristicNotification(BleManager.this, OUTCOME_ENABLE_CHARACTERISTIC_NOTIFICATION_ERROR, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(String serviceUuid, String characteristicUuid, byte[] characteristicValue) {
            // Rebuilt from the UUID strings so it can serve both as the map key and as the object
            // handed to the notification listener.
            BleCharacteristic characteristic = new BleCharacteristic(characteristicUuid);
            characteristic.setParentService(new BleService(serviceUuid));

            // The lookup uses a freshly built key, so it finds a listener only if
            // BleCharacteristic's equals and hashCode treat it as equal to the key stored by
            // enableCharacteristicNotification. Changes with no registered listener, or with a
            // null one, are dropped without telling the manager listener.
            ICharacteristicNotificationListener notificationListener = _mNotificationListenerDictionary.get(characteristic);
            if(notificationListener != null)
                notificationListener.onChanged(characteristic, characteristicValue);
        }
    };

    //-------------------------------- Members --------------------------------

    //----- Members

    private static final String _Tag = BleManager.class.getSimpleName();
    /**
     * May be null; the three log helpers then do nothing.
     */
    private final IHSLogger _mLogger;

    /**
     * Dereferenced without a null check in every callback and every operation that reports a
     * result, so it must not be null.
     */
    private final IBleManagerListener _mBleManagerListener;
    /**
     * Null until a prepareConnection succeeds and set back to null only by onConnectionError. It
     * is kept after a disconnect, so the same device can be reconnected through _connectGatt.
     */
    private IBleGattClient _mGattClient;
    /**
     * Provides discovery, adapter state and, through prepareConnection, the GATT client for each
     * new connection.
     */
    private final IBleScanClient _mScanClient;
    /**
     * Keyed by characteristic: enable adds, disable removes, a successful close in onDisconnect
     * clears it, and onCharacteristicChanged reads it. A HashMap is not thread-safe, so all these
     * accesses rely on calls and callbacks arriving on one thread.
     */
    private Map<BleCharacteristic, ICharacteristicNotificationListener> _mNotificationListenerDictionary = new HashMap<>();

    /**
     * Only a successful setup() sets it to true, and nothing in this class sets it back,
     * shutdown() included.
     */
    private boolean _mInitialized = false; // Check is initialized to avoid NULL pointers on BLE layers (misconfiguration)
    /**
     * Set when prepareConnection succeeds and cleared only in onConnectionError. It is the device
     * attached to connect and disconnect results, except the connectTo refusals, which pass their
     * own argument.
     */
    private BleDevice _mCurrentDevice = null; // To keep the current device related to a connection

    //-------------------------------- Methods --------------------------------

    //----- Basic manager methods

    public BleManager(IBleScanClient bleScanClient,
                      IBleManagerListener bleManagerListener,
                      IHSLogger bleLogger){
        // The constructor does not initialize BLE; setup() must be called and succeed before
        // discovery or connecting will do anything.
        _mLogger = bleLogger;
        _mScanClient = bleScanClient;

        // The scan callback is attached once, here, so it is already in place when setup()
        // initializes the scan client.
        _mScanClient.setScanCallback(_mScanCallback);

        _mBleManagerListener = bleManagerListener;
    }

    /**
     * Maps the scan client's init code to a HSBtStackConstants setup code. Only
     * INIT_RESULT_SUCCESS marks the manager initialized, so after a failure such as Bluetooth
     * being off, the caller can fix the cause and call setup() again.
     */
    public int setup(){
        _logInfo("Ble Setup", String.format("HS2BleLibrary ver %s date %s", HSLibVersion.HS_BTLIB_VERSION, HSLibVersion.HS_BTLIB_DATE));
        int scanInitMgrResult = _mScanClient.init();
        switch(scanInitMgrResult){
            case IBleScanClient.INIT_RESULT_SUCCESS:
                _logDebug("Ble Setup", "BLE environment is initialized.");
                _mInitialized = true;
                return HSBtStackConstants.BT_STACK_SETUP_SUCCESS;
            case IBleScanClient.INIT_RESULT_THREAD_WITHOUT_LOOPER:
                // The scan client refuses to initialize from a thread without a Looper, so setup()
                // must run on such a thread.
                _logWarning("Ble Setup", "Your current Thread is without a Looper.");
                return HSBtStackConstants.BT_STACK_SETUP_THREAD_WITHOUT_LOOPER;
            case IBleScanClient.INIT_RESULT_BLE_NOT_SUPPORTED:
                _logWarning("Ble Setup", "Your Device or OS does not support BLE.");
                return HSBtStackConstants.BT_STACK_SETUP_BLE_NOT_SUPPORTED;
            case IBleScanClient.INIT_RESULT_BT_PERMISSIONS_NOT_GRANTED:
                _logWarning("Ble Setup", "Bluetooth Permission is not granted.");
                return HSBtStackConstants.BT_STACK_SETUP_BT_PERMISSION_NOT_GRANTED;
            case IBleScanClient.INIT_RESULT_COARSE_LOCATION_PERMISSION_NOT_GRANTED:
                _logWarning("Ble Setup", "Coarse Location Permission is not granted.");
                return HSBtStackConstants.BT_STACK_SETUP_COARSE_LOCATION_PERMISSION_NOT_GRANTED;
            case IBleScanClient.INIT_RESULT_BT_SERVICE_UNAVAILABLE:
                _logWarning("Ble Setup", "Bluetooth System Service is not available.");
                return HSBtStackConstants.BT_STACK_SETUP_BT_SERVICE_UNAVAILABLE;
            case IBleScanClient.INIT_RESULT_BT_ADAPTER_UNAVAILABLE:
                _logWarning("Ble Setup", "Default BluetoothAdapter is not available.");
                return HSBtStackConstants.BT_STACK_SETUP_BT_ADAPTER_UNAVAILABLE;
            case IBleScanClient.INIT_RESULT_BT_ADAPTER_NOT_ENABLED:
                _logWarning("Ble Setup", "Bluetooth is disabled. Turn it on.");
                return HSBtStackConstants.BT_STACK_SETUP_BT_ADAPTER_NOT_ENABLED;
            // Any code not listed maps to BT_STACK_SETUP_UNKOWN_ERROR and leaves the initialized
            // flag unchanged.
            default:
                _logWarning("Ble Setup", "Unknown error.");
                return HSBtStackConstants.BT_STACK_SETUP_UNKOWN_ERROR;
        }
    }

    /**
     * Only the scan client is shut down; any GATT client is neither disconnected nor closed here,
     * and the initialized flag stays true.
     */
    public void shutdown(){
        // Unintialize BLE resources
        _mScanClient.shutdown();
    }

    //----- BLE Actions

    public void discoverDevices(int discoveryTime/*ms*/){
        // A null service list means no UUID filter, so every advertising device the scan finds is
        // reported.
        discoverDevicesForServices(discoveryTime, null);
    }

    public void discoverDevicesForService(int discoveryTime/*ms*/, String serviceUuidStr){
        // The goal of prototype method is only to pass null and transform the parameter for 'discoverDevicesForServices'
        if(serviceUuidStr == null)
            discoverDevicesForServices(discoveryTime, null);
        else {
            // A single UUID becomes a one-element array, so both public entry points share the
            // filtered scan path.
            String[] servicesUuidStr = {serviceUuidStr};
            discoverDevicesForServices(discoveryTime, servicesUuidStr);
        }
    }

    /**
     * Starts an asynchronous scan, passing discoveryTime milliseconds to the scan client. Found
     * devices arrive through onDeviceFound and the end of the scan through onStop; only start
     * failures are reported here, through onDiscoverDevicesError.
     */
    public void discoverDevicesForServices(int discoveryTime/*ms*/, String[] servicesUuidStr){

        // Without a successful setup() the request is refused with OUTCOME_INIT_ERROR before the
        // scan client is touched.
        if(!_init()){
            _mBleManagerListener.onDiscoverDevicesError(this, OUTCOME_INIT_ERROR);
            return;
        }

        // Asynchronus Ble method
        // The time is already in milliseconds, as the scan client needs it
        long discoveryTimeInMillis = discoveryTime;

        // The int time is only widened to long, with no range check, so zero or negative values
        // reach the scan client as they are.
        int scanMgrResult;

        // Which prototype of Ble scan method?
        if(servicesUuidStr == null)                     // All services will be discovered, for any devices!
            scanMgrResult = _mScanClient.startScan(discoveryTimeInMillis);
        else                                            // Only devices with the exposed UUID services will be discovered!
            scanMgrResult = _mScanClient.startScan(servicesUuidStr, discoveryTimeInMillis);

        // Success only logs, and the listener's next signal is onDeviceDiscovered or
        // onStopDiscoverDevices. An empty but non-null UUID array still took the filtered
        // startScan overload above.
        switch (scanMgrResult){
            case IBleScanClient.START_SCAN_RESULT_SUCCESS:
                _logDebug("Devices Discovering (for Service)", "Device discovering is starting...");
                break;
            case IBleScanClient.START_SCAN_RESULT_CLIENT_NOT_INITIALIZED:
                _logWarning("Devices Discovering (for Service)", "BLE Scan Client is not initialized. This is shameful.");
                _mBleManagerListener.onDiscoverDevicesError(this, OUTCOME_DEVICES_DISCOVERING_ERROR);
                return;
            case IBleScanClient.START_SCAN_RESULT_SCANNING_ALREADY_ACTIVE:
                _logWarning("Devices Discovering (for Service)", "Wait, a devices discovering is already active.");
                _mBleManagerListener.onDiscoverDevicesError(this, OUTCOME_DEVICES_DISCOVERING_BUSY);
                return;
            case IBleScanClient.START_SCAN_RESULT_ILLEGAL_UUID_FORMAT:
                _logWarning("Devices Discovering (for Service)", "Check your service UUID string format.");
                _mBleManagerListener.onDiscoverDevicesError(this, OUTCOME_UUID_FORMAT_ERROR);
                return;
            default:
                _logWarning("Devices Discovering (for Service)", "Unknown error.");
                _mBleManagerListener.onDiscoverDevicesError(this, OUTCOME_DEVICES_DISCOVERING_ERROR);
                return;
        }
    }

    /**
     * Only asks the scan client to stop. Success is reported later by onStop in the scan callback,
     * not by this method.
     */
    public void stopDiscoveringDevices(){

        // Check is BLE library Initialized
        if(!_mInitialized) {
            _logWarning("Stop Devices Discovering", "BLE is not initialized.");
            _mBleManagerListener.onStopDiscoverDevices(this, OUTCOME_INIT_ERROR);
            return;
        }

        // Let's stop BLE discovering!
        int scanMgrResult = _mScanClient.stopScan();
        // Every non-success code, including a scan that was never started, falls through to a
        // single OUTCOME_DEVICES_DISCOVERING_ERROR at the end.
        switch (scanMgrResult){
            case IBleScanClient.STOP_SCAN_RESULT_SUCCESS:
                _logDebug("Stop Devices Discovering", "Device discovering is stopping...");
                return;
            case IBleScanClient.STOP_SCAN_RESULT_CLIENT_NOT_INITIALIZED:
                _logWarning("Stop Devices Discovering", "BLE Scan Client is not initialized. This is shameful.");
                break;
            case IBleScanClient.STOP_SCAN_RESULT_SCAN_NOT_STARTED_YET:
                _logWarning("Stop Devices Discovering", "Devices discovering has not started yet. It will be ignored.");
                break;
            default:
                _logWarning("Stop Devices Discovering", "Unknown error.");
                break;
        }
        _mBleManagerListener.onStopDiscoverDevices(this, OUTCOME_DEVICES_DISCOVERING_ERROR);
    }

    /**
     * The device is dereferenced without a null check. Every outcome comes through onConnect: at
     * once for refusals and start failures here, and later from the GATT callback once the
     * connection settles.
     */
    public void connectTo(final BleDevice device){
        if (!_init()) {
            _mBleManagerListener.onConnect(this, OUTCOME_INIT_ERROR, device);
            return;
        }

        // Read once, so the state check and prepareConnection compare and use the same string.
        final String deviceUuid = device.getUuid();

        // Check 'states', avoid a good device is bad managed
        if((_mGattClient != null) && (deviceUuid.equals(_mGattClient.getDeviceAddress()) || _mGattClient.isConnected())) {

            // Reached when a GATT client exists and either has this address or is connected. With
            // a client for A that is connected, connectTo(B) gives
            // OUTCOME_ANOTHER_DEVICE_CONNECTED; connectTo(A) reuses the client through
            // _connectGatt whether or not it is connected. A client for A that is not connected
            // skips this block for B, and a new client is prepared.
            if(!deviceUuid.equals(_mGattClient.getDeviceAddress())) {
                if (_mGattClient.isConnected()) {
                    _mBleManagerListener.onConnect(this, OUTCOME_ANOTHER_DEVICE_CONNECTED, device);
                }
                return;
            } else {
                // Reusing the client leaves _mCurrentDevice as stored at the earlier preparation
                // rather than the device passed in now; both have the same address.
                _connectGatt();
                return;
            }
        }

        // Prepare Gatt Bluetooth Connection
        int prepConnMgrResult = _mScanClient.prepareConnection(deviceUuid,
                new IBleScanClient.PrepareConnectionCallback() {
                    @Override
                    public void onSuccess(IBleGattClient bleGattClient) {
                        _logDebug("Prepare Connection", "Gatt Connection is ready.");
                        // The client and device are stored and the callback attached before
                        // _connectGatt runs, so connection events reach _mGattCallback and
                        // onConnect carries this device.
                        _mGattClient = bleGattClient;
                        _mGattClient.setGattCallback(_mGattCallback);
                        _mCurrentDevice = device;
                        _connectGatt();
                    }
                }
        );
        // Success only means preparation was accepted; the connection continues in onSuccess
        // above.
        switch (prepConnMgrResult){
            case IBleScanClient.PREPARE_CONNECTION_RESULT_SUCCESS:
                return;
            case IBleScanClient.PREPARE_CONNECTION_RESULT_CLIENT_NOT_INITIALIZED:
                _logWarning("Prepare Connection", "BLE Scan Client is not initialized. This is shameful.");
                break;
            // An unknown address has its own outcome, meaning discovery must find the device
            // first; the not-initialized, null-callback and unlisted codes fall through to
            // OUTCOME_CONNECTION_ERROR below.
            case IBleScanClient.PREPARE_CONNECTION_RESULT_UNKNOWN_DEVICE:
                _logWarning("Prepare Connection", "This Remote Device is unknown. Let's start Discover Devices before.");
                _mBleManagerListener.onConnect(this, OUTCOME_UNKNOWN_DEVICE_ERROR, device);
                return;
            case IBleScanClient.PREPARE_CONNECTION_RESULT_CB_IS_NULL:
                _logWarning("Prepare Connection", "Prepare Connection Callback is null. This is shameful.");
                break;
            default:
                _logWarning("Prepare Connection", "Unknown error.");
                break;
        }
        _mBleManagerListener.onConnect(this, OUTCOME_CONNECTION_ERROR, device);
    }

    /**
     * Shared gate for discovery and connectTo; stopDiscoveringDevices reads the flag directly
     * instead.
     */
    private boolean _init(){
        // Each Ble methods need to be initialized before, because BleClient and BleScanClient have to exist!
        return _mInitialized;
    }

    /**
     * Requires _mGattClient to be non-null, which both callers ensure. A pending connection yields
     * OUTCOME_CONNECTION_BUSY and every other failure OUTCOME_CONNECTION_ERROR, both with
     * _mCurrentDevice. The client is kept after these failures; only onConnectionError drops it.
     */
    private void _connectGatt(){
        int connMgrResult = _mGattClient.startConnection();
        switch (connMgrResult){
            case IBleGattClient.START_CONNECTION_RESULT_SUCCESS:
                _logDebug("Gatt Connection", "Device connection is starting...");
                return;
            case IBleGattClient.START_CONNECTION_RESULT_CONNECTION_PENDING:
                _logWarning("Gatt Connection", "Wait, a connection is already in progress.");
                _mBleManagerListener.onConnect(this, OUTCOME_CONNECTION_BUSY, _mCurrentDevice);
                return;
            case IBleGattClient.START_CONNECTION_RESULT_BT_DEVICE_INIT_ERROR:
                _logWarning("Gatt Connection", "BLE Remote Device Infos are wrong. This is shameful.");
                break;
            case IBleGattClient.START_CONNECTION_RESULT_BT_GATT_INIT_ERROR:
                _logWarning("Gatt Connection", "BLE Gatt Client is not initialized. This is shameful.");
                break;
            case IBleGattClient.START_CONNECTION_RESULT_BT_GATT_RECONNECTION_FAILED:
                _logWarning("Gatt Connection", "BLE Gatt Client is not able to reconnect to the remote device.");
                break;
            default:
                _logWarning("Gatt Connection", "Unknown error.");
                break;
        }
        _mBleManagerListener.onConnect(this, OUTCOME_CONNECTION_ERROR, _mCurrentDevice);
    }

    /**
     * Returns true only for REQUEST_HIGH_PRIORITY_RESULT_SUCCESS, and its only caller, onConnect,
     * ignores the value.
     */
    private boolean _setHighPriority(){
        int prioMgrResult = _mGattClient.setHighPriority();
        switch (prioMgrResult){
            case IBleGattClient.REQUEST_HIGH_PRIORITY_RESULT_SUCCESS:
                _logDebug("Gatt High Priority Request", "Ble Gatt Client High Priority requested");
                return true;
            case IBleGattClient.REQUEST_HIGH_PRIORITY_RESULT_CLIENT_NOT_CONNECTED:
                _logWarning("Gatt High Priority Request", "BLE Gatt Client is not connected to a remote device.");
                return false;
            case IBleGattClient.REQUEST_HIGH_PRIORITY_RESULT_CLIENT_NOT_INITIALIZED:
                _logWarning("Gatt High Priority Request", "BLE Gatt Client is not initialized. This is shameful.");
                return false;
            case IBleGattClient.REQUEST_HIGH_PRIORITY_RESULT_API_21_VERSION_ERROR:
                _logWarning("Gatt High Priority Request", "This is a function supported on API >= 21 only. It will be ignored.");
                return false;
            case IBleGattClient.REQUEST_HIGH_PRIORITY_RESULT_BT_GATT_PARAM_SET_FAILED:
                _logWarning("Gatt High Priority Request", "BLE Gatt Client is not able to set this parameter.");
                return false;
            default:
                _logWarning("Gatt High Priority Request", "Unknown error.");
                return false;
        }
    }

    /**
     * Returns true only for CLOSE_RESULT_SUCCESS, so an already-closed client also counts as a
     * failure and onDisconnect then reports OUTCOME_CLOSING_ERROR.
     */
    private boolean _closeGatt(){
        int gattMgrResult = _mGattClient.close();
        switch (gattMgrResult){
            case IBleGattClient.CLOSE_RESULT_SUCCESS:
                _logDebug("Gatt Close", "Ble Gatt Client is closed.");
                return true;
            case IBleGattClient.CLOSE_RESULT_BT_DEVICE_INIT_ERROR:
                _logWarning("Gatt Close", "BLE Gatt Client is not initialized. This is shameful.");
                return false;
            case IBleGattClient.CLOSE_RESULT_CLIENT_STILL_CONNECTED:
                _logWarning("Gatt Close", "BLE Gatt Client is still connected. Please disconnect it before.");
                return false;
            case IBleGattClient.CLOSE_RESULT_ALREADY_CLOSE:
                _logWarning("Gatt Close", "BLE Gatt Client is already close. It will be ignored");
                return false;
            case IBleGattClient.CLOSE_RESULT_BT_GATT_CLOSING_FAILED:
                _logWarning("Gatt Close", "BLE Gatt Client is not able to close itself.");
                return false;
            default:
                _logWarning("Gatt Close", "Unknown error.");
                return false;
        }
    }

    /**
     * Does not test isConnected; the GATT client decides. With no client the listener gets
     * OUTCOME_NOT_CONNECTED and a null device, because _mCurrentDevice and _mGattClient both start
     * null, are set together in onSuccess and are cleared together in onConnectionError.
     */
    public void disconnect(){
        // Disconnect from the current remote device
        if(_mGattClient != null) {
            int gattMgrResult = _mGattClient.startDisconnection();
            // On success the final result arrives later through onDisconnect or
            // onDisconnectionError in the GATT callback.
            switch (gattMgrResult) {
                case IBleGattClient.START_DISCONNECTION_RESULT_SUCCESS:
                    _logDebug("Gatt Disconnection", "Device disconnection is starting...");
                    return;
                case IBleGattClient.START_DISCONNECTION_RESULT_DISCONNECTION_PENDING:
                    _logWarning("Gatt Disconnection", "Wait, a disconnection is already in progress.");
                    _mBleManagerListener.onDisconnect(this, OUTCOME_DISCONNECTION_BUSY, _mCurrentDevice);
                    return;
                case IBleGattClient.START_DISCONNECTION_RESULT_CLIENT_NOT_INITIALIZED:
                    _logWarning("Gatt Disconnection", "BLE Gatt Client is not initialized. This is shameful.");
                    break;
                case IBleGattClient.START_DISCONNECTION_RESULT_BT_GATT_DISCONNECTION_FAILED:
                    _logWarning("Gatt Disconnection", "BLE Gatt Client is not able to perform a disconnection from remote device.");
                    break;
                default:
                    _logWarning("Gatt Disconnection", "Unknown error.");
                    break;
            }
            _mBleManagerListener.onDisconnect(this, OUTCOME_DISCONNECTION_ERROR, _mCurrentDevice);
        }else{
            _mBleManagerListener.onDisconnect(this, OUTCOME_NOT_CONNECTED, _mCurrentDevice);
        }
    }

    /**
     * The connection is checked first, so a missing or disconnected client gives
     * OUTCOME_NOT_CONNECTED without calling the GATT client. mtuSize is not range-checked here,
     * and on success the result arrives through onMTUChanged.
     */
    public void setMtuSize(int mtuSize/*bytes*/){
        if(_mGattClient != null && _mGattClient.isConnected()){
            int mtuSetMgrResult = _mGattClient.startChangeMTU(mtuSize);
            switch (mtuSetMgrResult){
                case IBleGattClient.START_CHANGE_MTU_RESULT_SUCCESS:
                    _logDebug("Gatt Set MTU", "MTU Update Request is starting...");
                    return;
                // If the client still answers not connected after the check above, the result is
                // OUTCOME_SET_MTU_SIZE_ERROR, not OUTCOME_NOT_CONNECTED.
                case IBleGattClient.START_CHANGE_MTU_RESULT_CLIENT_NOT_CONNECTED:
                    _logWarning("Gatt Set MTU", "BLE Gatt Client is not connected to a remote device.");
                    break;
                case IBleGattClient.START_CHANGE_MTU_RESULT_CLIENT_NOT_INITIALIZED:
                    _logWarning("Gatt Set MTU", "BLE Gatt Client is not initialized. This is shameful.");
                    break;
                // The API restriction is the only failure here with its own outcome, returning
                // early with OUTCOME_NOT_SUPPORTED_API.
                case IBleGattClient.START_CHANGE_MTU_RESULT_API_21_VERSION_ERROR:
                    _logWarning("Gatt Set MTU", "This is a function supported on API >= 21 only. It will be ignored.");
                    _mBleManagerListener.onMtuSet(this, OUTCOME_NOT_SUPPORTED_API, mtuSize);
                    return;
                case IBleGattClient.START_CHANGE_MTU_RESULT_BT_GATT_SET_MTU_FAILED:
                    _logWarning("Gatt Set MTU", "BLE Gatt Client is not able to set the MTU size.");
                    break;
                default:
                    _logWarning("Gatt Set MTU", "Unknown error.");
                    break;
            }
            _mBleManagerListener.onMtuSet(this, OUTCOME_SET_MTU_SIZE_ERROR, mtuSize);
        } else {
            _mBleManagerListener.onMtuSet(this, OUTCOME_NOT_CONNECTED, mtuSize);
        }
    }

    /**
     * Services arrive later as a list through onServicesDiscovered, and both immediate failure
     * paths here pass a null list.
     */
    public void discoverServices(){
        if(_mGattClient != null && _mGattClient.isConnected()) {
            int searchGattMgrResult = _mGattClient.startDiscoverServices();
            switch (searchGattMgrResult) {
                case IBleGattClient.START_DISCOVER_SERVICES_RESULT_SUCCESS:
                    _logDebug("Search Gatt Services", "Discover services is starting...");
                    return;
                case IBleGattClient.START_DISCOVER_SERVICES_RESULT_CLIENT_NOT_CONNECTED:
                    _logWarning("Search Gatt Services", "BLE Gatt Client is not connected to a remote device.");
                    break;
                case IBleGattClient.START_DISCOVER_SERVICES_RESULT_CLIENT_NOT_INITIALIZED:
                    _logWarning("Search Gatt Services", "BLE Gatt Client is not initialized. This is shameful.");
                    break;
                case IBleGattClient.START_DISCOVER_SERVICES_RESULT_BT_GATT_DISCOVERING_FAILED:
                    _logWarning("Search Gatt Services", "BLE Gatt Client is not able to discover remote devices.");
                    break;
                default:
                    _logWarning("Search Gatt Services", "Unknown error.");
                    break;
            }
            _mBleManagerListener.onDiscoverServices(this, OUTCOME_SERVICES_DISCOVERING_ERROR, null);
        } else
            _mBleManagerListener.onDiscoverServices(this, OUTCOME_NOT_CONNECTED, null);

    }

    /**
     * The characteristic and its parent service are dereferenced without null checks, so the
     * characteristic needs a parent set through setParentService or BleService.create. The value
     * arrives later in onCharacteristicValueRead on a rebuilt characteristic object.
     */
    public void readCharacteristic(BleCharacteristic characteristic){
        if(_mGattClient != null && _mGattClient.isConnected()){
            String serviceUuidStr = characteristic.getParentService().getUuid();
            String characteristicUuidStr = characteristic.getUuid();

            int readMgrResult = _mGattClient.startReadCharacteristic(serviceUuidStr, characteristicUuidStr);
            switch (readMgrResult){
                case IBleGattClient.START_READ_CHARACTERISTIC_RESULT_SUCCESS:
                    _logDebug("Read Gatt Characteristic Value", "Read characteristic is starting...");
                    return;
                case IBleGattClient.START_READ_CHARACTERISTIC_RESULT_CLIENT_NOT_CONNECTED:
                    _logWarning("Read Gatt Characteristic Value", "BLE Gatt Client is not connected to a remote device.");
                    break;
                case IBleGattClient.START_READ_CHARACTERISTIC_RESULT_CLIENT_NOT_INITIALIZED:
                    _logWarning("Read Gatt Characteristic Value", "BLE Gatt Client is not initialized. This is shameful.");
                    break;
                // UUID format, unknown service and unknown characteristic each have their own
                // outcome and return early; the remaining failures share
                // OUTCOME_READ_CHARACTERISTIC_ERROR.
                case IBleGattClient.START_READ_CHARACTERISTIC_RESULT_ILLEGAL_UUID_FORMAT:
                    _logWarning("Read Gatt Characteristic Value", "Check your service or characteristic UUID string format.");
                    _mBleManagerListener.onReadCharacteristic(this, OUTCOME_UUID_FORMAT_ERROR, characteristic, null);
                    return;
                case IBleGattClient.START_READ_CHARACTERISTIC_RESULT_BT_GATT_SERVICE_NOT_FOUND:
                    _logWarning("Read Gatt Characteristic Value", "This parent Gatt Service is unknown.");
                    _mBleManagerListener.onReadCharacteristic(this, OUTCOME_UNKNOWN_SERVICE_ERROR, characteristic, null);
                    return;
                case IBleGattClient.START_READ_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND:
                    _logWarning("Read Gatt Characteristic Value", "This Gatt Characteristic is unknown.");
                    _mBleManagerListener.onReadCharacteristic(this, OUTCOME_UNKNOWN_CHARACTERISTIC_ERROR, characteristic, null);
                    return;
                case IBleGattClient.START_READ_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_READING_FAILED:
                    _logWarning("Read Gatt Characteristic Value", "BLE Gatt Client is not able to read this characteristic.");
                    break;
                default:
                    _logWarning("Read Gatt Characteristic Value", "Unknown error.");
                    break;
            }
            _mBleManagerListener.onReadCharacteristic(this, OUTCOME_READ_CHARACTERISTIC_ERROR, characteristic, null);
        }else
            _mBleManagerListener.onReadCharacteristic(this, OUTCOME_NOT_CONNECTED, characteristic, null);
    }

    /**
     * writeData is passed to the GATT client as given, with no null or length check here.
     * Completion is reported later by onCharacteristicWrite with the value that callback carries.
     */
    public void writeCharacteristic(BleCharacteristic characteristic, byte[] writeData, int writeMode){
        // True selects a write without acknowledgement: writeMode 0 gives true, and 1 gives false.
        boolean preAckForWriting = (writeMode == WRITE_WITHOUT_ACK);

        if(_mGattClient != null && _mGattClient.isConnected()){
            String serviceUuidStr = characteristic.getParentService().getUuid();
            String characteristicUuidStr = characteristic.getUuid();

            int writeMgrResult = _mGattClient.startWriteCharacteristic(serviceUuidStr, characteristicUuidStr, writeData, preAckForWriting);
            switch (writeMgrResult) {
                case IBleGattClient.START_WRITE_CHARACTERISTIC_RESULT_SUCCESS:
                    _logDebug("Write Gatt Characteristic", "Write characteristic is starting...");
                    return;
                case IBleGattClient.START_WRITE_CHARACTERISTIC_RESULT_CLIENT_NOT_CONNECTED:
                    _logWarning("Write Gatt Characteristic", "BLE Gatt Client is not connected to a remote device.");
                    break;
                case IBleGattClient.START_WRITE_CHARACTERISTIC_RESULT_CLIENT_NOT_INITIALIZED:
                    _logWarning("Write Gatt Characteristic", "BLE Gatt Client is not initialized. This is shameful.");
                    break;
                case IBleGattClient.START_WRITE_CHARACTERISTIC_RESULT_ILLEGAL_UUID_FORMAT:
                    _logWarning("Write Gatt Characteristic", "Check your service or characteristic UUID string format.");
                    _mBleManagerListener.onWriteCharacteristic(this, OUTCOME_UUID_FORMAT_ERROR, characteristic, null);
                    return;
                case IBleGattClient.START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_SERVICE_NOT_FOUND:
                    _logWarning("Write Gatt Characteristic", "This parent Gatt Service is unknown.");
                    _mBleManagerListener.onWriteCharacteristic(this, OUTCOME_UNKNOWN_SERVICE_ERROR, characteristic, null);
                    return;
                case IBleGattClient.START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND:
                    _logWarning("Write Gatt Characteristic", "This Gatt Characteristic is unknown.");
                    _mBleManagerListener.onWriteCharacteristic(this, OUTCOME_UNKNOWN_CHARACTERISTIC_ERROR, characteristic, null);
                    return;
                // Set-value and writing failures both end in OUTCOME_WRITE_CHARACTERISTIC_ERROR
                // below.
                case IBleGattClient.START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_SET_VALUE_FAILED:
                    _logWarning("Write Gatt Characteristic", "Setting Characteristic value has failed.");
                    break;
                case IBleGattClient.START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_WRITING_FAILED:
                    _logWarning("Write Gatt Characteristic", "BLE Gatt Client is not able to write this characteristic.");
                    break;
                default:
                    _logWarning("Write Gatt Characteristic", "Unknown error.");
                    break;
            }
            _mBleManagerListener.onWriteCharacteristic(this, OUTCOME_WRITE_CHARACTERISTIC_ERROR, characteristic, null);
        }else
            _mBleManagerListener.onWriteCharacteristic(this, OUTCOME_NOT_CONNECTED, characteristic, null);
    }

    /**
     * The listener is stored as soon as the request starts, before the CCCD write is confirmed,
     * and a later error callback does not remove it. A second call for an equal characteristic
     * replaces the earlier listener. Success is reported later through onCCCDWrite.
     */
    public void enableCharacteristicNotification(BleCharacteristic characteristic, ICharacteristicNotificationListener listener){
        if(_mGattClient != null && _mGattClient.isConnected()) {
            String serviceUuidStr = characteristic.getParentService().getUuid();
            String characteristicUuidStr = characteristic.getUuid();

            int enableNotMgrResult = _mGattClient.setCharacteristicNotificationEnable(serviceUuidStr, characteristicUuidStr, true);
            switch (enableNotMgrResult) {
                // Only this success path touches the map; every failure leaves it unchanged.
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_SUCCESS:
                    _logDebug("Enable Gatt Characteristic Notification", "Enable Characteristic notification is starting...");
                    _mNotificationListenerDictionary.put(characteristic, listener);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_CLIENT_NOT_CONNECTED:
                    _logWarning("Enable Gatt Characteristic Notification", "BLE Gatt Client is not connected to a remote device.");
                    break;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_CLIENT_NOT_INITIALIZED:
                    _logWarning("Enable Gatt Characteristic Notification", "BLE Gatt Client is not initialized. This is shameful.");
                    break;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_ILLEGAL_UUID_FORMAT:
                    _logWarning("Enable Gatt Characteristic Notification", "Check your service or characteristic UUID string format.");
                    _mBleManagerListener.onEnableCharacteristicNotification(this, OUTCOME_UUID_FORMAT_ERROR, characteristic);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_SERVICE_NOT_FOUND:
                    _logWarning("Enable Gatt Characteristic Notification", "This parent Gatt Service is unknown.");
                    _mBleManagerListener.onEnableCharacteristicNotification(this, OUTCOME_UNKNOWN_SERVICE_ERROR, characteristic);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND:
                    _logWarning("Enable Gatt Characteristic Notification", "This Gatt Characteristic is unknown.");
                    _mBleManagerListener.onEnableCharacteristicNotification(this, OUTCOME_UNKNOWN_CHARACTERISTIC_ERROR, characteristic);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_SET_CHARACTERISTIC_NOTIFICATION_FAILED:
                    _logWarning("Enable Gatt Characteristic Notification", "Setting Characteristic Notification Enable value has failed.");
                    break;
                // A missing CCCD has its own outcome. Set-value and writing failures for the
                // characteristic or its CCCD all end in
                // OUTCOME_ENABLE_CHARACTERISTIC_NOTIFICATION_ERROR.
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_NOT_FOUND:
                    _logWarning("Enable Gatt Characteristic Notification", "CCCD of this Characteristic was not found.");
                    _mBleManagerListener.onEnableCharacteristicNotification(this, OUTCOME_CHARACTERISTIC_WITHOUT_CCCD, characteristic);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_SET_VALUE_FAILED:
                    _logWarning("Enable Gatt Characteristic Notification", "Setting CCCD of this Characteristic value has failed.");
                    break;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_WRITING_FAILED:
                    _logWarning("Enable Gatt Characteristic Notification", "BLE Gatt Client is not able to write this CCCD.");
                    break;
                default:
                    _logWarning("Enable Gatt Characteristic Notification", "Unknown error.");
                    break;
            }
            _mBleManagerListener.onEnableCharacteristicNotification(this, OUTCOME_ENABLE_CHARACTERISTIC_NOTIFICATION_ERROR, characteristic);
        }else
            _mBleManagerListener.onEnableCharacteristicNotification(this, OUTCOME_NOT_CONNECTED, characteristic);
    }

    /**
     * The listener is removed as soon as the disable request starts, so value changes arriving
     * before the CCCD write completes are dropped. A failure here leaves any registered listener
     * in place.
     */
    public void disableCharacteristicNotification(BleCharacteristic characteristic){
        if (_mGattClient != null && _mGattClient.isConnected()) {
            String serviceUuidStr = characteristic.getParentService().getUuid();
            String characteristicUuidStr = characteristic.getUuid();

            int disableNotMgrResult = _mGattClient.setCharacteristicNotificationEnable(serviceUuidStr, characteristicUuidStr, false);
            switch (disableNotMgrResult){
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_SUCCESS:
                    _logDebug("Disable Gatt Characteristic Notification", "Disable Characteristic notification is starting...");
                    _mNotificationListenerDictionary.remove(characteristic);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_CLIENT_NOT_CONNECTED:
                    _logWarning("Disable Gatt Characteristic Notification", "BLE Gatt Client is not connected to a remote device.");
                    break;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_CLIENT_NOT_INITIALIZED:
                    _logWarning("Disable Gatt Characteristic Notification", "BLE Gatt Client is not initialized. This is shameful.");
                    break;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_ILLEGAL_UUID_FORMAT:
                    _logWarning("Disable Gatt Characteristic Notification", "Check your service or characteristic UUID string format.");
                    _mBleManagerListener.onDisableCharacteristicNotification(this, OUTCOME_UUID_FORMAT_ERROR, characteristic);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_SERVICE_NOT_FOUND:
                    _logWarning("Disable Gatt Characteristic Notification", "This parent Gatt Service is unknown.");
                    _mBleManagerListener.onDisableCharacteristicNotification(this, OUTCOME_UNKNOWN_SERVICE_ERROR, characteristic);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND:
                    _logWarning("Disable Gatt Characteristic Notification", "This Gatt Characteristic is unknown.");
                    _mBleManagerListener.onDisableCharacteristicNotification(this, OUTCOME_UNKNOWN_CHARACTERISTIC_ERROR, characteristic);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_SET_CHARACTERISTIC_NOTIFICATION_FAILED:
                    _logWarning("Disable Gatt Characteristic Notification", "Setting Characteristic Notification Enable value has failed.");
                    break;
                // These branches mirror enableCharacteristicNotification, with the general
                // failures ending in OUTCOME_DISABLE_CHARACTERISTIC_NOTIFICATION_ERROR.
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_NOT_FOUND:
                    _logWarning("Disable Gatt Characteristic Notification", "CCCD of this Characteristic was not found.");
                    _mBleManagerListener.onDisableCharacteristicNotification(this, OUTCOME_CHARACTERISTIC_WITHOUT_CCCD, characteristic);
                    return;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_SET_VALUE_FAILED:
                    _logWarning("Disable Gatt Characteristic Notification", "Setting CCCD of this Characteristic value has failed.");
                    break;
                case IBleGattClient.SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_WRITING_FAILED:
                    _logWarning("Disable Gatt Characteristic Notification", "BLE Gatt Client is not able to write this CCCD.");
                    break;
                default:
                    _logWarning("Disable Gatt Characteristic Notification", "Unknown error.");
                    break;
            }
            _mBleManagerListener.onDisableCharacteristicNotification(this, OUTCOME_DISABLE_CHARACTERISTIC_NOTIFICATION_ERROR, characteristic);
        }else
            _mBleManagerListener.onDisableCharacteristicNotification(this, OUTCOME_NOT_CONNECTED, characteristic);
    }

    /**
     * Returns the scan client's code unchanged, without looking at the initialized flag.
     */
    public int getAdapterState(){
        return _mScanClient.getAdapterState();
    }

    /**
     * Returns the scan client's boolean unchanged; an actual state change is reported through
     * onAdapterStateChange in the scan callback.
     */
    public boolean setAdapterState(boolean enable){
        return _mScanClient.setAdapterState(enable);
    }

    //----- Logging methods

    private void _logWarning(String category, String msg){
        // With no logger, messages are dropped silently; the same null guard protects the info and
        // debug helpers.
        if(_mLogger == null)
            return;
        _mLogger.warning(_Tag, category, msg);
    }

    /**
     * Used only by setup() for the library version line.
     */
    private void _logInfo(String category, String msg){
        if(_mLogger == null)
            return;
        _mLogger.info(_Tag, category, msg);
    }

    private void _logDebug(String category, String msg){
        if(_mLogger == null)
            return;
        _mLogger.debug(_Tag, category, msg);
    }
}
