/*
 * Drives an HS2 Bluetooth LE device through a BleManager: scanning, connecting, setting MTU,
 * reading device info, searching for and setting up a service, and writing values. Each operation
 * has its own state object, which must start before the matching BleManager call is issued. The
 * result arrives later through the inner IBleManagerListener, which drops events from a replaced
 * manager, ends the state, and reports success or an HSError to the listener for that operation.
 * searchService must succeed for a service before setupService accepts it, and setup must complete
 * before writeValue or cleanupCurrentService are allowed. Every disconnection clears the current
 * service and the list of searched services.
 */
package com.zalvivan.android.hs2btlib.core.transport.wrapper;

import android.content.Context;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.application.HSConstants;
import com.zalvivan.android.hs2btlib.core.nativeapi.client.BleScanClient;
import com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager;
import com.zalvivan.android.hs2btlib.core.nativeapi.manager.IBleManagerListener;
import com.zalvivan.android.hs2btlib.core.nativeapi.manager.ICharacteristicNotificationListener;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleService;
import com.zalvivan.android.hs2btlib.core.protocol.HS2ProtocolsConstants;
import com.zalvivan.android.hs2btlib.core.transport.model.HSBleService;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.utils.MultipleSetupState;
import com.zalvivan.android.hs2btlib.core.utils.OperationOnElementState;
import com.zalvivan.android.hs2btlib.core.utils.OperationState;
import com.zalvivan.android.hs2btlib.core.utils.SetupState;

import java.util.ArrayList;
import java.util.List;

public class HSBleWrapper {
    /**
     * Pairs a device-info characteristic with the bytes read from it. _mValue stays null until
     * onReadCharacteristic stores a successful read for that characteristic.
     */
    private class CharacteristicValue {
        public byte[] _mValue;
        BleCharacteristic _mCharacteristic;

        CharacteristicValue(BleCharacteristic charact) {
            _mCharacteristic = charact;
            _mValue = null;
        }
    }

    /**
     * Holds the service being set up or in use, together with the caller's callbacks. ready turns
     * true only when the last input characteristic has its notification enabled, and
     * _guardCurrentService needs it before writes or cleanup.
     */
    private class HSServiceWrapper {
        final HSBleService service;
        final HSBleInputOutputCallbacks callbacks;
        boolean ready = false;

        HSServiceWrapper(HSBleService hsService, HSBleInputOutputCallbacks hsCallbacks) {
            service = hsService;
            callbacks = hsCallbacks;
        }

    }

    /**
     * Per-service callbacks given to setupService, all keyed by characteristic UUID. valueRead
     * carries notifications from input characteristics, and valueWritten and onWriteError report
     * the outcome of writeValue.
     */
    public static abstract class HSBleInputOutputCallbacks {
        public abstract void valueRead(String inputUuid, byte[] value);

        public abstract void valueWritten(String outputUuid, byte[] value);

        public abstract void onWriteError(String outputUuid, HSError error);
    }

    public interface AdapterStateListener {
        void onAdapterStateChange(boolean newState);
    }


    /**
     * onDeviceFound only receives devices whose advertising data lists an HS2 service. Devices
     * with no advertising data are the exception and are passed through unfiltered. onStop follows
     * a successful stop, and onError covers both discovery and stop failures.
     */
    public interface ScanListener {
        void onDeviceFound(BleDevice device);

        void onStop();

        void onError(HSError error);
    }

    /**
     * onDisconnect answers a disconnectCurrentDevice request. onConnectionLost covers any
     * disconnection nobody requested. onConnectionError reports a failed connect or a failed
     * requested disconnect.
     */
    public interface ConnectionListener {
        void onDisconnect(HSBleDevice device);

        void onConnect(HSBleDevice device);

        void onConnectionLost(HSBleDevice device);

        void onConnectionError(HSError error);
    }

    public interface ServiceDiscoveryListener {
        void onServiceFound(HSBleService service);

        void onServiceNotFound(HSBleService service);

        void onServiceDiscoveryError(HSError error);
    }

    /**
     * onSetupServiceError covers both failed setup (including its rollback) and failed cleanup.
     * onCleanupCompleted fires only after every input notification has been disabled.
     */
    public interface SetupServiceListener {
        void onSetupCompleted();

        void onCleanupCompleted();

        void onSetupServiceError(HSError error);
    }

    /**
     * In onDeviceInfoFound, any of the three byte arrays is null when the device lacks the
     * matching characteristic.
     */
    public interface DeviceInfoListener {
        void onDeviceInfoFound(HSBleDevice device, byte[] serialNumber, byte[] softwareVersion, byte[] hardwareVersion);

        void onDeviceInfoError(HSBleDevice device, HSError error);

        void onDeviceInfoNotFound(HSBleDevice device);
    }

    public interface SetMtuSizeListener {
        void onSet(int mtuSize);

        void onSetMtuError(HSError error);
    }

    /**
     * Advertised service UUIDs accepted during a scan. Order only decides when the matching loop
     * stops.
     */
    private static final String[] HS2_SERVICE_LIST = {
            HS2ProtocolsConstants.HS2_SERVICE_UUID,
            HS2ProtocolsConstants.HS2_LEGACY_SERVICE_UUID
    };
    private static final String _TAG = HSBleWrapper.class.getSimpleName();
    private final IHSLogger _mLogger;
    /**
     * Kept so onAdapterStateChange can build a new BleManager with the same context when the
     * adapter turns on.
     */
    private final Context _mContex;
    /**
     * Not final because onAdapterStateChange replaces it. Most listener callbacks compare the
     * reporting manager against this field to ignore events from an older instance.
     */
    private BleManager _mBleManager;
    private AdapterStateListener _mAdapterStateListener = null;
    private ScanListener _mScanListener = null;
    private ConnectionListener _mConnectionListener = null;
    private ServiceDiscoveryListener _mServiceDiscoveryListener = null;
    private SetupServiceListener _mSetupServiceListener = null;
    private SetMtuSizeListener _mSetMtuSizeListener = null;
    private DeviceInfoListener _mDeviceInfoListener = null;
    /**
     * Set only by a successful onConnect. Cleared by any handled disconnection event or by
     * discardTransmission. It gates connectDevice, setMTUSize, searchService and setupService.
     */
    private boolean _mConnected = false;
    /**
     * Services whose characteristics were confirmed by searchService. setupService rejects any
     * service not in this list. Cleared on disconnection.
     */
    private final List<HSBleService> _mSearchedServiceList = new ArrayList<>();
    /**
     * Assigned when setupService starts. Set to null when setup fails, when cleanup completes, or
     * on disconnection.
     */
    private HSServiceWrapper _mCurrentServiceWrapper;
    private OperationState _mDeviceScan = new OperationState();
    private OperationOnElementState<HSBleDevice> _mDeviceConnection = new OperationOnElementState<>();
    private OperationState _mDeviceDisconnection = new OperationState();
    private OperationState _mMtuSetting = new OperationState();
    private OperationOnElementState<HSBleDevice> _mDeviceInfoSearch = new OperationOnElementState<>();
    /**
     * Walks the device-info characteristics one read at a time; each read is issued only after the
     * previous one succeeds.
     */
    private MultipleSetupState<CharacteristicValue> _mDeviceInfoCharacteristicRead = new MultipleSetupState<>();
    private OperationOnElementState<HSBleService> _mServiceSearch = new OperationOnElementState<>();
    private SetupState<HSBleService> _mServiceSetup = new SetupState<>();
    /**
     * Walks the service's input characteristics one enable request at a time, so there is never
     * more than one outstanding enable.
     */
    private MultipleSetupState<BleCharacteristic> _mInputCharacteristicsSetup = new MultipleSetupState<>();
    private SetupState<HSBleService> _mServiceCleanup = new SetupState<>();
    /**
     * Shared by two flows: rolling back a failed setup, and cleanupCurrentService.
     * onDisableCharacteristicNotification tells them apart by whether _mServiceSetup or
     * _mServiceCleanup is started.
     */
    private MultipleSetupState<BleCharacteristic> _mInputCharacteristicsCleanup = new MultipleSetupState<>();
    private OperationOnElementState<BleCharacteristic> _mWriteValue = new OperationOnElementState<>();

    /**
     * The single listener handed to every BleManager this wrapper creates. Each callback pushes
     * one operation's state machine forward, or ignores the event when that operation isn't
     * running.
     */
    private final IBleManagerListener _mBleManagerListener = new IBleManagerListener() {
        @Override
        public void onDeviceDiscovered(BleManager bleManager, int status, BleDevice bleDevice) {
            // Events from a manager replaced in onAdapterStateChange are dropped, so they cannot
            // touch the current operation states.
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            // Discoveries that arrive after the scan has ended are ignored, for example after
            // discardScan or a stop.
            if (!_mDeviceScan.isStarted()) {
                return;
            }

            // Only devices advertising one of the HS2 services are reported
            if (bleDevice != null && bleDevice.getAdvData() != null) {
                // Linear search that stops at the first listed UUID the device advertises.
                // Reaching the array length means none matched. Example: a device advertising only
                // the legacy UUID fails at i=0, matches at i=1, and since 1 < 2 it is reported.
                int i = 0;
                while (i < HS2_SERVICE_LIST.length && !bleDevice.getAdvData().containsService(HS2_SERVICE_LIST[i])) {
                    ++i;
                }
                if (i == HS2_SERVICE_LIST.length) {
                    return;
                }
            }

            if (status == BleManager.OUTCOME_SUCCESS) {
                if (_mScanListener != null) {
                    _mScanListener.onDeviceFound(bleDevice);
                }
            } else {
                String msg = "BleManager start discover device error (" + status + ").";
                HSError hsError = new HSError(msg);
                if (_mScanListener != null) {
                    _mScanListener.onError(hsError);
                }
            }
        }

        @Override
        public void onDiscoverDevicesError(BleManager bleManager, int status) {
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            if (!_mDeviceScan.isStarted()) {
                return;
            }

            // An error ends the scan state, so a later startDeviceScan can start again.
            _mDeviceScan.stop();

            String msg = "BleManager start discover device error (" + status + ").";
            HSError hsError = new HSError(msg);
            if (_mScanListener != null) {
                _mScanListener.onError(hsError);
            }
        }

        @Override
        public void onStopDiscoverDevices(BleManager bleManager, int status) {
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            if (!_mDeviceScan.isStarted()) {
                return;
            }

            // The scan state ends before the status is checked, so even a failed stop finishes the
            // scan operation.
            _mDeviceScan.stop();

            if (status == BleManager.OUTCOME_SUCCESS) {
                if (_mScanListener != null) {
                    _mScanListener.onStop();
                }
            } else {
                String msg = "BleManager stop discover device error (" + status + ").";
                HSError hsError = new HSError(msg);
                if (_mScanListener != null) {
                    _mScanListener.onError(hsError);
                }
            }
        }

        @Override
        public void onConnect(BleManager bleManager, int status, BleDevice bleDevice) {
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            // The result is handled even when no connection was pending. This covers a connection
            // that disconnectCurrentDevice already cancelled by stopping the state.
            if (_mDeviceConnection.isStarted()) {
                _mDeviceConnection.stop();
            }

            if (status == BleManager.OUTCOME_SUCCESS) {
                _mConnected = true;
                // The reported device is built from the BleDevice the manager returns, not from
                // the object passed to connectDevice.
                HSBleDevice hsDevice = HSBleDevice.create(bleDevice);
                if (_mConnectionListener != null) {
                    _mConnectionListener.onConnect(hsDevice);
                }
            } else {
                String msg = "BleManager connect to device error (" + status + ").";
                HSError hsError = new HSError(msg);
                if (_mConnectionListener != null) {
                    _mConnectionListener.onConnectionError(hsError);
                }
            }

        }

        @Override
        public void onDisconnect(BleManager bleManager, int status, BleDevice bleDevice) {
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            // Without a requested disconnection, the event counts as a lost connection. The
            // session is cleared and the status is not consulted.
            if (!_mDeviceDisconnection.isStarted()) {
                _mConnected = false;
                _cleanCurrentSessionOnDisconnection();

                HSBleDevice hsDevice = HSBleDevice.create(bleDevice);
                if (_mConnectionListener != null) {
                    _mConnectionListener.onConnectionLost(hsDevice);
                }
                return;
            }

            _mDeviceDisconnection.stop();

            // A failed requested disconnect leaves _mConnected and the session unchanged and
            // reports only a connection error.
            if (status == BleManager.OUTCOME_SUCCESS) {
                _mConnected = false;
                _cleanCurrentSessionOnDisconnection();

                HSBleDevice hsDevice = HSBleDevice.create(bleDevice);
                if (_mConnectionListener != null) {
                    _mConnectionListener.onDisconnect(hsDevice);
                }
            } else {
                String msg = "BleManager disconnect device error (" + status + ").";
                HSError hsError = new HSError(msg);
                if (_mConnectionListener != null) {
                    _mConnectionListener.onConnectionError(hsError);
                }
            }
        }

        @Override
        public void onMtuSet(BleManager bleManager, int status, int mtuSize) {
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            // MTU results outside a pending setMTUSize call are ignored.
            if (!_mMtuSetting.isStarted()) {
                return;
            }

            _mMtuSetting.stop();

            if (status == BleManager.OUTCOME_SUCCESS) {
                if (_mSetMtuSizeListener != null) {
                    _mSetMtuSizeListener.onSet(mtuSize);
                }
            } else {
                String msg = "BleManager set mtu error (" + status + ").";
                HSError hsError = new HSError(msg);
                if (_mSetMtuSizeListener != null) {
                    _mSetMtuSizeListener.onSetMtuError(hsError);
                }
            }
        }

        @Override
        public void onDiscoverServices(BleManager bleManager, int status, List<BleService> serviceList) {
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            // Service discovery feeds two operations. A pending device-info search takes priority.
            // If neither is started, the result is dropped.
            if (_mDeviceInfoSearch.isStarted()) {
                _notifyDeviceInfo(bleManager, status, serviceList);
            } else if (_mServiceSearch.isStarted()) {
                // The requested service is taken before the search state is stopped, then handed
                // to _notifyServiceSearch.
                HSBleService service = _mServiceSearch.getCurrentElement();
                _mServiceSearch.stop();

                _notifyServiceSearch(service, bleManager, status, serviceList);
            }
        }

        @Override
        public void onReadCharacteristic(BleManager bleManager, int status, BleCharacteristic bleCharacteristic, byte[] value) {
            // Only the device-info sequence issues characteristic reads, so any read result
            // outside it is ignored.
            if (!_mDeviceInfoCharacteristicRead.isRunning()) {
                return;
            }

            CharacteristicValue charVal = _mDeviceInfoCharacteristicRead.getCurrentElement();

            // A successful read reported for a different UUID than the one requested is treated as
            // a failure.
            if (status == BleManager.OUTCOME_SUCCESS && bleCharacteristic.getUuid().equals(charVal._mCharacteristic.getUuid())) {
                charVal._mValue = value;
                _mDeviceInfoCharacteristicRead.currentElementSetUpCorrectly();
                // Either issues the next read or, when every characteristic is read, reports the
                // collected values.
                _readNextCharacteristic();
            } else {
                // Any failed read ends the device-info search. The manager disconnects only inside
                // the listener check.
                _mDeviceInfoCharacteristicRead.currentElementUnableToSetUp();

                HSBleDevice operationDevice = _mDeviceInfoSearch.getCurrentElement();
                _mDeviceInfoSearch.stop();

                if (_mDeviceInfoListener != null) {
                    String msg = "Error in reading characteristic";
                    HSError error = new HSError(msg);
                    _mDeviceInfoListener.onDeviceInfoError(operationDevice, error);
                    _mBleManager.disconnect();
                }
            }
        }

        @Override
        public void onWriteCharacteristic(BleManager bleManager, int status, BleCharacteristic bleCharacteristic, byte[] value) {
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            if (!_mWriteValue.isStarted()) {
                return;
            }

            // The requested characteristic is taken before the write operation is stopped, for
            // comparison with the reported one.
            BleCharacteristic requestedCharacteristic = _mWriteValue.getCurrentElement();
            _mWriteValue.stop();

            if (status == BleManager.OUTCOME_SUCCESS) {
                // A successful write on a different characteristic is reported as a write error.
                // Both outcomes reach the current service's callbacks, and nothing is reported
                // when there is no current service.
                if (requestedCharacteristic.equals(bleCharacteristic)) {
                    _notifyOutputCharacteristicWrite(bleCharacteristic, value);
                } else {
                    String errorMessage = "BleManager write characteristic error";
                    HSError error = new HSError(errorMessage);
                    _notifyOutputCharacteristicWriteError(bleCharacteristic, error);
                }
            } else {
                String errorMessage = "BleManager write characteristic error (" + status + ").";
                HSError error = new HSError(errorMessage);
                _notifyOutputCharacteristicWriteError(bleCharacteristic, error);
            }
        }

        @Override
        public void onEnableCharacteristicNotification(BleManager bleManager, int status, BleCharacteristic bleCharacteristic) {
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            // Enable results matter only while a setup is running and its characteristic walk is
            // still in progress.
            if (!_mServiceSetup.isStarted() || !_mInputCharacteristicsSetup.isRunning()) {
                return;
            }

            if (status == BleManager.OUTCOME_SUCCESS) {
                BleCharacteristic requestedCharacteristic = _mInputCharacteristicsSetup.getCurrentElement();
                if (requestedCharacteristic.equals(bleCharacteristic)) {
                    _mInputCharacteristicsSetup.currentElementSetUpCorrectly();

                    // Example with inputs A and B. A succeeds, the state is not done, and B's
                    // enable is sent. B succeeds, the state is done, and the service becomes ready
                    // and onSetupCompleted fires.
                    if (_mInputCharacteristicsSetup.isDone()) {
                        _mServiceSetup.stop();

                        _mCurrentServiceWrapper.ready = true;

                        if (_mSetupServiceListener != null) {
                            _mSetupServiceListener.onSetupCompleted();
                        }
                    } else {
                        // Relies on the setup state having moved to the next element after
                        // currentElementSetUpCorrectly.
                        BleCharacteristic nextCharacteristic = _mInputCharacteristicsSetup.getCurrentElement();
                        _setupInputCharacteristic(nextCharacteristic);
                    }
                } else {
                    // A mismatched characteristic is handled as a failure. Characteristics already
                    // enabled go to the cleanup state while _mServiceSetup stays started, which
                    // onDisableCharacteristicNotification reads as a rollback. Example: A enabled
                    // and B failing gives the list [A].
                    _mInputCharacteristicsSetup.currentElementUnableToSetUp();

                    List<BleCharacteristic> list = _mInputCharacteristicsSetup.getAllElementsSetupCorrectly();
                    if (!list.isEmpty()) {
                        _mInputCharacteristicsCleanup.start(list);
                    } else {
                        // Nothing was enabled yet, so setup fails immediately and the current
                        // service is dropped.
                        _mServiceSetup.unableToSetUp();
                        _mCurrentServiceWrapper = null;

                        String errorMessage = "Error on characteristic notification enable.";
                        HSError error = new HSError(errorMessage);

                        if (_mSetupServiceListener != null) {
                            _mSetupServiceListener.onSetupServiceError(error);
                        }
                    }
                }
            } else {
                // A failing status follows the same rollback path as a mismatched characteristic.
                _mInputCharacteristicsSetup.currentElementUnableToSetUp();

                List<BleCharacteristic> list = _mInputCharacteristicsSetup.getAllElementsSetupCorrectly();
                if (!list.isEmpty()) {
                    _mInputCharacteristicsCleanup.start(list);
                } else {
                    _mServiceSetup.unableToSetUp();
                    _mCurrentServiceWrapper = null;

                    String errorMessage = "Error on characteristic notification enable.";
                    HSError error = new HSError(errorMessage);

                    if (_mSetupServiceListener != null) {
                        _mSetupServiceListener.onSetupServiceError(error);
                    }
                }
            }
        }

        @Override
        public void onDisableCharacteristicNotification(BleManager bleManager, int status, BleCharacteristic bleCharacteristic) {
            if (bleManager != HSBleWrapper.this._mBleManager) {
                return;
            }

            // Disable results count only during a setup rollback or a cleanup. Otherwise they are
            // ignored.
            if (!_mServiceSetup.isStarted() && !_mServiceCleanup.isStarted()) {
                return;
            }

            if (status == BleManager.OUTCOME_SUCCESS) {
                // Rollback path. When every enabled characteristic is disabled again, the setup
                // ends as a failure, not as a completed cleanup.
                if (_mServiceSetup.isStarted() && _mInputCharacteristicsCleanup.isRunning()) {
                    BleCharacteristic requestedCharacteristic = _mInputCharacteristicsCleanup.getCurrentElement();

                    if (requestedCharacteristic.equals(bleCharacteristic)) {
                        _mInputCharacteristicsCleanup.currentElementSetUpCorrectly();

                        if (_mInputCharacteristicsCleanup.isDone()) {
                            _mServiceSetup.unableToSetUp();
                            _mCurrentServiceWrapper = null;

                            String errorMessage = "Error on characteristic notification enable.";
                            HSError error = new HSError(errorMessage);

                            if (_mSetupServiceListener != null) {
                                _mSetupServiceListener.onSetupServiceError(error);
                            }
                        } else {
                            // Continues the rollback with the next characteristic the cleanup
                            // state points at.
                            BleCharacteristic nextCharacteristic = _mInputCharacteristicsCleanup.getCurrentElement();
                            _cleanupInputCharacteristic(nextCharacteristic);
                        }
                    } else {
                        _mInputCharacteristicsCleanup.currentElementUnableToSetUp();
                        _mServiceSetup.unableToSetUp();
                        _mCurrentServiceWrapper = null;

                        String errorMessage = "Error on characteristic notification enable.";
                        HSError error = new HSError(errorMessage);

                        if (_mSetupServiceListener != null) {
                            _mSetupServiceListener.onSetupServiceError(error);
                        }
                    }
                } else if (_mServiceCleanup.isStarted() && _mInputCharacteristicsCleanup.isRunning()) {
                    BleCharacteristic requestedCharacteristic = _mInputCharacteristicsCleanup.getCurrentElement();
                    if (requestedCharacteristic.equals(bleCharacteristic)) {
                        _mInputCharacteristicsCleanup.currentElementSetUpCorrectly();

                        if (_mInputCharacteristicsCleanup.isDone()) {
                            _mServiceCleanup.stop();
                            // Dropping the current service makes later writeValue and
                            // cleanupCurrentService calls fail their guard.
                            _mCurrentServiceWrapper = null;

                            if (_mSetupServiceListener != null) {
                                _mSetupServiceListener.onCleanupCompleted();
                            }
                        } else {
                            BleCharacteristic nextCharacteristic = _mInputCharacteristicsCleanup.getCurrentElement();
                            _cleanupInputCharacteristic(nextCharacteristic);
                        }
                    } else {
                        // A mismatch fails the cleanup but leaves _mCurrentServiceWrapper in
                        // place.
                        _mInputCharacteristicsCleanup.currentElementUnableToSetUp();
                        _mServiceCleanup.unableToSetUp();

                        String errorMessage = "Error on characteristic notification disable.";
                        HSError error = new HSError(errorMessage);

                        if (_mSetupServiceListener != null) {
                            _mSetupServiceListener.onSetupServiceError(error);
                        }
                    }
                }
            } else {
                // A failing status ends whichever of setup or cleanup is running. The current
                // service is dropped only for setup.
                _mInputCharacteristicsCleanup.currentElementUnableToSetUp();

                if (_mServiceSetup.isStarted()) {
                    _mServiceSetup.unableToSetUp();
                    _mCurrentServiceWrapper = null;
                }

                if (_mServiceCleanup.isStarted()) {
                    _mServiceCleanup.unableToSetUp();
                }

                String errorMessage = "Error on characteristic notification disable (" + status + ").";
                HSError error = new HSError(errorMessage);

                if (_mSetupServiceListener != null) {
                    _mSetupServiceListener.onSetupServiceError(error);
                }
            }
        }

        @Override
        public void onAdapterStateChange(BleManager bleManager, boolean newState) {
            // When the adapter turns on, the old manager is shut down and a fresh one is built and
            // set up. Events still coming from the old one fail the instance checks. When the
            // adapter turns off, the manager is kept. Either way the adapter listener is told.
            if (newState) {
                _mBleManager.shutdown();

                _mBleManager = new BleManager(new BleScanClient(_mContex, _mLogger), _mBleManagerListener, _mLogger);
                _mBleManager.setup();
            }

            if (_mAdapterStateListener != null) {
                _mAdapterStateListener.onAdapterStateChange(newState);
            }
        }
    };

    /**
     * Builds the BleManager but does not set it up. Callers must invoke setup() before other
     * operations.
     */
    public HSBleWrapper(Context context, IHSLogger logger) {
        _mLogger = logger;
        _mContex = context;
        _mBleManager = new BleManager(new BleScanClient(context, _mLogger), _mBleManagerListener, _mLogger);
    }

    /**
     * Accepts null, unlike most setters below, which ignore null so that only the remove methods
     * clear a listener.
     */
    public synchronized void setAdapterStateListener(AdapterStateListener l) {
        _mAdapterStateListener = l;
    }

    public synchronized void removeAdapterStateListener() {
        _mAdapterStateListener = null;
    }

    /**
     * Listener setters and removers lock the wrapper. The operation methods and BleManager
     * callbacks do not take this lock.
     */
    public synchronized void setScanListener(ScanListener l) {
        if (l == null) {
            return;
        }

        _mScanListener = l;
    }

    public synchronized void removeScanListener() {
        _mScanListener = null;
    }

    public synchronized void setConnectionListener(ConnectionListener l) {
        if (l == null) {
            return;
        }

        _mConnectionListener = l;
    }

    public synchronized void removeConnectionListener() {
        _mConnectionListener = null;
    }

    public synchronized void setServiceDiscoveryListener(ServiceDiscoveryListener l) {
        if (l == null) {
            return;
        }

        _mServiceDiscoveryListener = l;
    }

    public synchronized void removeServiceDiscoveryListener() {
        _mServiceDiscoveryListener = null;
    }

    public synchronized void setSetupServiceListener(SetupServiceListener l) {
        if (l == null) {
            return;
        }

        _mSetupServiceListener = l;
    }

    public synchronized void removeSetupServiceListener() {
        _mSetupServiceListener = null;
    }

    public synchronized void setSetMtuSizeListener(SetMtuSizeListener l) {
        if (l == null) {
            return;
        }

        _mSetMtuSizeListener = l;
    }

    public synchronized void removeSetMtuSizeListener() {
        _mSetMtuSizeListener = null;
    }

    /**
     * Accepts null, which has the same effect as removeDeviceInfoListener.
     */
    public synchronized void setDeviceInfoListener(DeviceInfoListener l) {
        _mDeviceInfoListener = l;
    }

    public synchronized void removeDeviceInfoListener() {
        _mDeviceInfoListener = null;
    }

    /**
     * Returns the BleManager setup outcome unchanged.
     */
    public int setup() {
        return _mBleManager.setup();
    }

    public void shutdown() {
        this._mBleManager.shutdown();
    }

    /**
     * Only one scan may run. The timeout is passed to BleManager unchanged, and results arrive
     * through onDeviceDiscovered and onStopDiscoverDevices.
     */
    public void startDeviceScan(int timeout) {
        boolean started = _mDeviceScan.start();
        if (started) {
            _mBleManager.discoverDevices(timeout);
        } else {
            String msg = "It has already started.";
            _logError("Start Device Scan", msg);
        }
    }

    /**
     * Only requests the stop. The scan state ends later in onStopDiscoverDevices or
     * onDiscoverDevicesError.
     */
    public void stopDeviceScan() {
        boolean started = _mDeviceScan.isStarted();
        if (started) {
            _mBleManager.stopDiscoveringDevices();
        } else {
            String msg = "There is not a scan operation in progress.";
            _logError("Stop Device Scan", msg);
        }
    }

    /**
     * Refused while connected. The device becomes the connection state's element, and the outcome
     * arrives in onConnect.
     */
    public void connectDevice(HSBleDevice mDevice) {
        if (_mConnected) {
            String msg = "There is already a connected device";
            _logError("Connect Device", msg);
            return;
        }

        boolean started = _mDeviceConnection.start(mDevice);
        if (started) {
            _mBleManager.connectTo(mDevice);
        } else {
            String msg = "It has already started.";
            _logError("Connect Device", msg);
        }
    }

    public void disconnectCurrentDevice() {
        // A connection still pending is cancelled by disconnecting and stopping its state at once.
        // No disconnection state starts, so any resulting onDisconnect is reported as a lost
        // connection.
        if (_mDeviceConnection.isStarted()) {
            _mBleManager.disconnect();
            _mDeviceConnection.stop();
            return;
        }

        if (!_mConnected) {
            String msg = "There is not a connected device.";
            _logError("Disconnect Current Device", msg);
            return;
        }

        // Only one requested disconnection may run at a time. The result is handled in
        // onDisconnect.
        boolean started = _mDeviceDisconnection.start();
        if (started) {
            _mBleManager.disconnect();
        } else {
            String msg = "It has already started.";
            _logError("Disconnect Current Device", msg);
        }
    }

    /**
     * Needs a connection and allows one request at a time. The size is passed through unchanged
     * and answered in onMtuSet.
     */
    public void setMTUSize(int mtuSize) {
        if (!_mConnected) {
            String msg = "There is not a connected device.";
            _logError("Set MTU Size", msg);
            return;
        }

        boolean started = _mMtuSetting.start();
        if (started) {
            _mBleManager.setMtuSize(mtuSize);
        } else {
            String msg = "It has already started.";
            _logError("Set MTU Size", msg);
        }
    }

    /**
     * Unlike searchService, this does not check _mConnected. The discovery result is routed to
     * _notifyDeviceInfo because this state is checked first.
     */
    public void  searchDeviceInfo(HSBleDevice device) {
        boolean started = _mDeviceInfoSearch.start(device);
        if (started) {
            _mBleManager.discoverServices();
        } else {
            String msg = "It has already started.";
            _logError("Device Info Search", msg);
        }
    }

    /**
     * Needs a connection and allows one search at a time. The result reaches _notifyServiceSearch
     * through onDiscoverServices.
     */
    public void searchService(HSBleService service) {
        if (!_mConnected) {
            String msg = "There is not a connected device.";
            _logError("Search Service", msg);
            return;
        }

        boolean started = _mServiceSearch.start(service);
        if (started) {
            _mBleManager.discoverServices();
        } else {
            String msg = "It has already started.";
            _logError("Search Service", msg);
        }
    }

    /**
     * Checks run in this order: connected, service found by searchService, non-empty input and
     * output UUID lists, then non-null callbacks. Only after all four does the setup state start.
     */
    public void setupService(HSBleService service, HSBleInputOutputCallbacks callbacks) {
        if (!_mConnected) {
            String msg = "There is not a connected device.";
            _logError("Setup Service", msg);
            return;
        }

        // contains relies on HSBleService equality with the instance that searchService added.
        if (_mSearchedServiceList.isEmpty() || !_mSearchedServiceList.contains(service)) {
            String msg = "Service unknown. Start Search Service before.";
            _logWarning("Setup Service", msg);
            return;
        }

        boolean ok = _checkThisService("Setup Service", service);
        if (!ok) {
            return;
        }

        if (callbacks == null) {
            String msg = "Callbacks reference is null.";
            _logError("Setup Service", msg);
            return;
        }

        boolean started = _mServiceSetup.start(service);
        if (started) {
            // The wrapper is created before the first enable so notification listeners and later
            // callbacks can reach the caller's callbacks.
            _mCurrentServiceWrapper = new HSServiceWrapper(service, callbacks);

            List<BleCharacteristic> inputs = service.getInputBleCharacteristicStubs();
            boolean started2 = _mInputCharacteristicsSetup.start(inputs);
            if (started2) {
                // Only the first input is enabled here. The rest are chained from
                // onEnableCharacteristicNotification.
                BleCharacteristic nextCharact = inputs.get(0);
                _setupInputCharacteristic(nextCharact);
            } else {
                // If the characteristic walk cannot start, the setup is ended as failed and the
                // error is only logged.
                _mServiceSetup.unableToSetUp();

                String msg = "It has already started.";
                _logError("Setup Input Characteristic", msg);
            }
        } else {
            String msg = "It has already started.";
            _logError("Setup Service", msg);
        }
    }

    /**
     * Needs a service whose setup completed. Inputs are disabled one by one, with the first
     * request sent here and the rest chained from onDisableCharacteristicNotification.
     */
    public void cleanupCurrentService() {
        boolean isReady = _guardCurrentService();
        if (!isReady) {
            String msg = "There is not a set-up service.";
            _logError("Cleanup Service", msg);
            return;
        }

        boolean started = _mServiceCleanup.start(_mCurrentServiceWrapper.service);
        if (started) {
            List<BleCharacteristic> inputs = _mCurrentServiceWrapper.service.getInputBleCharacteristicStubs();
            boolean started2 = _mInputCharacteristicsCleanup.start(inputs);
            if (started2) {
                BleCharacteristic nextCharact = inputs.get(0);
                _cleanupInputCharacteristic(nextCharact);
            } else {
                _mServiceCleanup.unableToSetUp();

                String msg = "It has already started.";
                _logError("Cleanup Input Characteristic", msg);
            }
        } else {
            String msg = "It has already started.";
            _logError("Cleanup Service", msg);
        }
    }

    /**
     * uuid must exactly match (String.equals) one of the current service's output characteristics.
     * Only one write may be pending, typeWrite is passed through, and the outcome arrives in
     * onWriteCharacteristic.
     */
    public void writeValue(String uuid, byte[] value, int typeWrite) {
        boolean ok = _guardCurrentService();
        if (!ok) {
            String msg = "There is not a set-up service.";
            _logError("Write value", msg);
            return;
        }

        BleCharacteristic wChar = null;
        for (BleCharacteristic characteristic : _mCurrentServiceWrapper.service.getOutputBleCharacteristicStubs()) {
            if (characteristic.getUuid().equals(uuid)) {
                wChar = characteristic;
                break;
            }
        }

        if (wChar == null) {
            String msg = "The uuid of the output characteristic is unknown.";
            _logError("Write Value", msg);
            return;
        }

        boolean started = _mWriteValue.start(wChar);
        if (started) {
            _mBleManager.writeCharacteristic(wChar, value, typeWrite);
        } else {
            String msg = "It has already started.";
            _logError("Write Value", msg);
        }
    }

    /**
     * The listener is removed and the scan state stopped before the manager stops. Late discovery
     * or stop events are then ignored and reach no one.
     */
    public void discardScan() {
        String msg = "Warning! All data will be lost.";
        _logWarning("Discard Scan", msg);

        removeScanListener();
        _mDeviceScan.stop();
        _mBleManager.stopDiscoveringDevices();
    }

    /**
     * Removes the connection, discovery, setup and MTU listeners and stops every transmission
     * state without callbacks. It then disconnects and clears the session. The device-info search,
     * its reads and its listener are left as they are.
     */
    public void discardTransmission() {
        String msg = "Warning! All data will be lost.";
        _logWarning("Discard Transmission", msg);

        _removeTransmissionListeners();
        _mDeviceConnection.stop();
        _mDeviceDisconnection.stop();
        _mMtuSetting.stop();
        _mServiceSearch.stop();
        _mServiceSetup.stop();
        _mInputCharacteristicsSetup.stop();
        _mServiceCleanup.stop();
        _mInputCharacteristicsCleanup.stop();
        _mWriteValue.stop();

        _mBleManager.disconnect();
        _mConnected = false;
        _cleanCurrentSessionOnDisconnection();
    }

    /**
     * Returns the BleManager value unchanged.
     */
    public int getAdapterState() {
        return _mBleManager.getAdapterState();
    }

    public boolean setAdapterState(boolean enable) {
        return _mBleManager.setAdapterState(enable);
    }

    /**
     * Scans every discovered service. The device-info service starts sequential reads of up to
     * three characteristics. The legacy and new HS2 services mark which protocol variant the
     * device supports. Without a device-info read in progress, the search ends as not found.
     */
    private void _notifyDeviceInfo(BleManager manager, int status, List<BleService> serviceList) {
        if (status == BleManager.OUTCOME_SUCCESS) {
            boolean foundAtLeastOneCharacteristic = false;

            for (BleService service : serviceList) {
                String serviceUuid = service.getUuid();
                if (HS2ProtocolsConstants.DEVICE_INFO_SERVICE_UUID.equals(serviceUuid)) {
                    // Only system ID, model number and manufacturer name are collected. Other
                    // device-info characteristics are skipped.
                    List<CharacteristicValue> charactValList = new ArrayList<>();

                    List<BleCharacteristic> bleCharactList = service.getCharacteristicList();
                    for (BleCharacteristic bleCharact : bleCharactList) {
                        String charactUuid = bleCharact.getUuid();

                        if (HS2ProtocolsConstants.SYSTEM_ID_CHARACTERISTIC_UUID.equals(charactUuid) ||
                                HS2ProtocolsConstants.MODEL_NUM_UUID.equals(charactUuid) ||
                                HS2ProtocolsConstants.MANUFACTURER_NAME_UUID.equals(charactUuid)) {
                            charactValList.add(new CharacteristicValue(bleCharact));
                        }
                    }

                    // A device-info service without any of the three characteristics starts no
                    // reads, so it ends as not found below.
                    if (charactValList.size() > 0) {
                        boolean started = _mDeviceInfoCharacteristicRead.start(charactValList);
                        if (started) {
                            foundAtLeastOneCharacteristic = true;
                            _readNextCharacteristic();
                        } else {
                            String msg = "It has already started.";
                            _logError("Read Device Info Characteristic", msg);
                        }
                    }
                } else if (HS2ProtocolsConstants.HS2_LEGACY_SERVICE_UUID.equals(serviceUuid)) {
                    boolean write01 = false;
                    boolean write02 = false;
                    boolean write03 = false;

                    boolean read01 = false;
                    boolean read02 = false;
                    boolean read03 = false;

                    List<BleCharacteristic> bleCharactList = service.getCharacteristicList();
                    for (BleCharacteristic bleCharact : bleCharactList) {
                        String charactUuid = bleCharact.getUuid();
                        if (HS2ProtocolsConstants.HS2_LEGACY_INPUT_CHARACTERISTIC_0_UUID.equals(charactUuid)) {
                            write01 = true;
                        }

                        if (HS2ProtocolsConstants.HS2_LEGACY_INPUT_CHARACTERISTIC_1_UUID.equals(charactUuid)) {
                            write02 = true;
                        }

                        if (HS2ProtocolsConstants.HS2_LEGACY_INPUT_CHARACTERISTIC_2_UUID.equals(charactUuid)) {
                            write03 = true;
                        }

                        if (HS2ProtocolsConstants.HS2_LEGACY_OUTPUT_CHARACTERISTIC_0_UUID.equals(charactUuid)) {
                            read01 = true;
                        }

                        if (HS2ProtocolsConstants.HS2_LEGACY_OUTPUT_CHARACTERISTIC_1_UUID.equals(charactUuid)) {
                            read02 = true;
                        }

                        if (HS2ProtocolsConstants.HS2_LEGACY_OUTPUT_CHARACTERISTIC_2_UUID.equals(charactUuid)) {
                            read03 = true;
                        }
                    }

                    // All three legacy inputs and all three outputs must be present. Example: five
                    // of the six found means the device is not marked as legacy.
                    if (write01 && write02 && write03 && read01 && read02 && read03) {
                        _mDeviceInfoSearch.getCurrentElement().setHs2ProtocolAvailable(HSConstants.TYPE_BLE_OLD);
                    }
                } else if (HS2ProtocolsConstants.HS2_SERVICE_UUID.equals(serviceUuid)) {
                    boolean write16 = false;
                    boolean read16 = false;
                    boolean write128 = false;
                    boolean read128 = false;

                    List<BleCharacteristic> charactistics = service.getCharacteristicList();
                    for (BleCharacteristic character : charactistics) {
                        String charactUuid = character.getUuid();

                        if (HS2ProtocolsConstants.HS2_INPUT_CHARACTERISTIC_0_UUID_16.equals(charactUuid)) {
                            write16 = true;
                        }

                        if (HS2ProtocolsConstants.HS2_OUTPUT_CHARACTERISTIC_0_UUID_16.equals(charactUuid)) {
                            read16 = true;
                        }

                        if (HS2ProtocolsConstants.HS2_INPUT_CHARACTERISTIC_0_UUID_128.equals(charactUuid)) {
                            write128 = true;
                        }

                        if (HS2ProtocolsConstants.HS2_OUTPUT_CHARACTERISTIC_0_UUID_128.equals(charactUuid)) {
                            read128 = true;
                        }
                    }

                    // Both pairs present means setHs2ProtocolAvailable is called with the 16-bit id,
                    // then with the 128-bit id.
                    if (write16 && read16) {
                        _mDeviceInfoSearch.getCurrentElement().setHs2ProtocolAvailable(HSConstants.TYPE_BLE_NEW_UUID_16);
                    }

                    if (write128 && read128) {
                        _mDeviceInfoSearch.getCurrentElement().setHs2ProtocolAvailable(HSConstants.TYPE_BLE_NEW_UUID_128);
                    }
                }
            }

            // Not finding the three characteristics ends the search as not found and marks info
            // unavailable, even if an HS2 protocol was marked above.
            if (!foundAtLeastOneCharacteristic) {
                HSBleDevice device = _mDeviceInfoSearch.getCurrentElement();
                _mDeviceInfoSearch.stop();
                device.setDeviceInfoUnavailable();

                if (_mDeviceInfoListener != null) {
                    _mDeviceInfoListener.onDeviceInfoNotFound(device);
                    _mBleManager.disconnect();
                }
            }
        } else {
            // A failed discovery ends the search with an error. The disconnect runs only inside
            // the listener check.
            HSBleDevice device = _mDeviceInfoSearch.getCurrentElement();
            _mDeviceInfoSearch.stop();

            if (_mDeviceInfoListener != null) {
                String msg = "BleManager device info get error (" + status + ").";
                HSError error = new HSError(msg);
                _mDeviceInfoListener.onDeviceInfoError(device, error);
                _mBleManager.disconnect();
            }
        }
    }

    /**
     * Called after the reads start and after each successful read. When the walk is done it
     * reports the values; otherwise it requests the current characteristic.
     */
    private void _readNextCharacteristic() {
        if (_mDeviceInfoCharacteristicRead.isDone()) {
            byte[] serialNumber = null;
            byte[] softwareVersion = null;
            byte[] hardwareVersion = null;

            // Mapping: manufacturer name goes to serialNumber, system ID to softwareVersion, and
            // model number to hardwareVersion. A characteristic the device lacked leaves its value
            // null.
            List<CharacteristicValue> values = _mDeviceInfoCharacteristicRead.getAllElementsSetupCorrectly();
            for (CharacteristicValue value : values) {
                if (HS2ProtocolsConstants.MANUFACTURER_NAME_UUID.equals(value._mCharacteristic.getUuid())) {
                    serialNumber = value._mValue;
                }

                if (HS2ProtocolsConstants.SYSTEM_ID_CHARACTERISTIC_UUID.equals(value._mCharacteristic.getUuid())) {
                    softwareVersion = value._mValue;
                }

                if (HS2ProtocolsConstants.MODEL_NUM_UUID.equals(value._mCharacteristic.getUuid())) {
                    hardwareVersion = value._mValue;
                }
            }

            HSBleDevice device = _mDeviceInfoSearch.getCurrentElement();

            // Both states end before listeners run, so a new device-info search may start from
            // inside the callback.
            _mDeviceInfoCharacteristicRead.stop();
            _mDeviceInfoSearch.stop();

            if (_mDeviceInfoListener != null) {
                // setDeviceInfo takes software, serial, hardware, while the listener receives
                // serial, software, hardware.
                device.setDeviceInfo(softwareVersion, serialNumber, hardwareVersion);
                _mDeviceInfoListener.onDeviceInfoFound(device, serialNumber, softwareVersion, hardwareVersion);
            }

            // Unlike the error paths, this disconnect runs whether or not a listener is
            // registered.
            _mBleManager.disconnect();
        } else {
            CharacteristicValue value = _mDeviceInfoCharacteristicRead.getCurrentElement();
            // The result comes back through onReadCharacteristic, which checks its UUID against
            // this element.
            _mBleManager.readCharacteristic(value._mCharacteristic);
        }
    }

    /**
     * Only the first discovered service with the same UUID is checked. It must contain every input
     * and output stub by BleCharacteristic equality. Missing stubs or a missing UUID report not
     * found, and a match is added to _mSearchedServiceList.
     */
    private void _notifyServiceSearch(HSBleService service, BleManager manager, int status, List<BleService> serviceList) {
        if (status == BleManager.OUTCOME_SUCCESS) {
            String serviceUuid = service.getUuid();
            List<BleCharacteristic> inputStubs = service.getInputBleCharacteristicStubs();
            List<BleCharacteristic> outputStubs = service.getOutputBleCharacteristicStubs();

            for (BleService bleService : serviceList) {
                if (serviceUuid.equals(bleService.getUuid())) {
                    List<BleCharacteristic> characteristicList = bleService.getCharacteristicList();
                    if (!characteristicList.containsAll(inputStubs) ||
                            !characteristicList.containsAll(outputStubs)) {
                        if (_mServiceDiscoveryListener != null) {
                            _mServiceDiscoveryListener.onServiceNotFound(service);
                        }
                        return;
                    }

                    _mSearchedServiceList.add(service);

                    if (_mServiceDiscoveryListener != null) {
                        _mServiceDiscoveryListener.onServiceFound(service);
                    }
                    return;
                }
            }

            if (_mServiceDiscoveryListener != null) {
                _mServiceDiscoveryListener.onServiceNotFound(service);
            }
        } else {
            String msg = "BleManager discover services error (" + status + ").";
            HSError error = new HSError(msg);

            if (_mServiceDiscoveryListener != null) {
                _mServiceDiscoveryListener.onServiceDiscoveryError(error);
            }
        }
    }

    /**
     * Requests notifications for one input characteristic. The listener reads
     * _mCurrentServiceWrapper when each value arrives, so values go to the service current at that
     * time. Returns false, and sends nothing, when no service is current.
     */
    private boolean _setupInputCharacteristic(BleCharacteristic characteristic) {
        boolean ok = _mCurrentServiceWrapper != null;

        if (ok) {
            ICharacteristicNotificationListener mListener = new ICharacteristicNotificationListener() {
                @Override
                public void onChanged(BleCharacteristic characteristic, byte[] value) {
                    _mCurrentServiceWrapper.callbacks.valueRead(characteristic.getUuid(), value);
                }

            };
            _mBleManager.enableCharacteristicNotification(characteristic, mListener);
        }

        return ok;
    }

    /**
     * Requests that notifications stop for one characteristic. Returns false, and sends nothing,
     * when no service is current.
     */
    private boolean _cleanupInputCharacteristic(BleCharacteristic characteristic) {
        boolean ok = _mCurrentServiceWrapper != null;

        if (ok) {
            _mBleManager.disableCharacteristicNotification(characteristic);
        }

        return ok;
    }

    /**
     * Returns whether a current service existed to receive the notification.
     */
    private boolean _notifyOutputCharacteristicWrite(BleCharacteristic characteristic, byte[] value) {
        boolean ok = _mCurrentServiceWrapper != null;
        if (ok) {
            _mCurrentServiceWrapper.callbacks.valueWritten(characteristic.getUuid(), value);
        }

        return ok;
    }

    private boolean _notifyOutputCharacteristicWriteError(BleCharacteristic characteristic, HSError error) {
        boolean ok = _mCurrentServiceWrapper != null;
        if (ok) {
            _mCurrentServiceWrapper.callbacks.onWriteError(characteristic.getUuid(), error);
        }

        return ok;
    }

    /**
     * Checks only that the service exists and declares at least one input and one output UUID.
     * Each failure is logged under the given operation name.
     */
    private boolean _checkThisService(String operation, HSBleService service) {
        if (service == null) {
            String msg = "Service reference is null.";
            _logError(operation, msg);
            return false;
        }

        List<String> inputUuidList = service.getInputCharacteristicUuidList();
        if (inputUuidList == null || inputUuidList.isEmpty()) {
            String msg = "Service input characteristic list is empty.";
            _logError(operation, msg);
            return false;
        }

        List<String> outputUuidList = service.getOutputCharacteristicUuidList();
        if (outputUuidList == null || outputUuidList.isEmpty()) {
            String msg = "Service output characteristic list is empty.";
            _logError(operation, msg);
            return false;
        }

        return true;
    }

    /**
     * True only for a service whose setup completed and that has not been cleaned up or dropped by
     * a disconnection.
     */
    private boolean _guardCurrentService() {
        return (_mCurrentServiceWrapper != null && _mCurrentServiceWrapper.ready);
    }

    /**
     * Only the service session is cleared. Operation states and listeners are left untouched.
     */
    private void _cleanCurrentSessionOnDisconnection() {
        _mCurrentServiceWrapper = null;
        _mSearchedServiceList.clear();
    }

    /**
     * The scan, adapter-state and device-info listeners are kept.
     */
    private void _removeTransmissionListeners() {
        removeConnectionListener();
        removeServiceDiscoveryListener();
        removeSetupServiceListener();
        removeSetMtuSizeListener();
    }

    /**
     * A null logger silently disables logging. The same applies to _logError.
     */
    private void _logWarning(String tag, String msg) {
        if (_mLogger == null) {
            return;
        }

        _mLogger.warning(_TAG, tag, msg);
    }

    private void _logError(String tag, String msg) {
        if (_mLogger == null) {
            return;
        }

        _mLogger.error(_TAG, tag, msg);
    }

}
