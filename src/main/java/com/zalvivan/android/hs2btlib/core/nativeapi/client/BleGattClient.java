/*
 * Wraps one Android BluetoothGatt session with a single remote device behind request methods that
 * return result codes, and forwards each GATT outcome to a BleGattCallback. A request checks the
 * session state and the device and GATT handles, then hands the operation to BluetoothGatt. Most
 * requests also record their UUIDs or value and arm a per-operation timer. The matching
 * BluetoothGattCallback method discards that timer and reports success or error; if no answer
 * comes, the timer's closure reports the error instead. _mSessionState and the recorded fields are
 * shared by the public methods, the platform callbacks and the timeout closures, and all of them
 * access it under _mLock.
 */
package com.zalvivan.android.hs2btlib.core.nativeapi.client;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.utils.Delayer;
import com.zalvivan.android.hs2btlib.core.utils.Delayer.DelayedClosure;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The START_*, CLOSE_*, REQUEST_* and SET_* result codes returned below are not declared in this
 * class, so they come through IBleGattClient.
 */
public class BleGattClient implements IBleGattClient {

    /**
     * Class simple name, passed as the first argument of every logger debug call made through
     * _logDebugAction.
     */
    private static final String _TAG = BleGattClient.class.getSimpleName();

    /**
     * Time limits in milliseconds for each kind of pending operation. When a limit passes without
     * the matching platform callback, the closure armed with that limit reports an error. A
     * connection gets 20500 ms and every other operation gets 10000 ms.
     */
    private static final int _CHANGE_MTU_TIMEOUT_MS = 10000;
    private static final int _CONNECT_TIMEOUT_MS = 20500;
    private static final int _DISCONNECT_TIMEOUT_MS = 10000;
    private static final int _SERVICE_DISCOVER_TIMEOUT_MS = 10000;
    private static final int _READ_CHARACTERISTIC_TIMEOUT_MS = 10000;
    private static final int _WRITE_CHARACTERISTIC_TIMEOUT_MS = 10000;
    private static final int _READ_DESCRIPTOR_TIMEOUT_MS = 10000;
    private static final int _WRITE_DESCRIPTOR_TIMEOUT_MS = 10000;

    /**
     * Passed as the autoConnect argument of every connectGatt call in this class. With true, the
     * platform waits for the device to become available rather than making one direct attempt,
     * which is why the connect timeout is the longest of all.
     */
    private final static boolean _autoConnect = true;
    private final static boolean _debugEnabled = false;

    /**
     * Values of _mSessionState. ST_CONNECTING and ST_DISCONNECTING are set when a request is
     * issued. ST_CONNECTED is set only by the platform state callback. ST_DISCONNECTED is the
     * initial value and is also set by that callback and by the connect timeout.
     */
    private final static int ST_DISCONNECTED = 0;
    private final static int ST_CONNECTING = 1;
    private final static int ST_CONNECTED = 2;
    private final static int ST_DISCONNECTING = 3;

    /**
     * Bluetooth Client Characteristic Configuration Descriptor UUID.
     * setCharacteristicNotificationEnable writes notification values to it, and onDescriptorWrite
     * uses it to route write results to the CCCD-specific callbacks.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * May be null; _logDebugAction then drops every message.
     */
    private final IHSLogger _mLogger;

    private Context _mApplicationContext;
    private BluetoothDevice _mBluetoothDevice;

    /**
     * Open GATT handle. It is null until startConnection gets one from connectGatt, and null again
     * after close. Whether it is present decides if startConnection opens a new connection or
     * reuses this one through connect().
     */
    private BluetoothGatt _mCurrentGattProfile;

    /**
     * Receiver of every result, which may be null because the three-argument constructor passes
     * null. Each report is guarded by _guardCB and is silently dropped while no receiver is set.
     */
    private BleGattCallback _mGattCallback;

    /**
     * Read and written only under _mLock, by the public methods, the platform callbacks and the
     * connect timeout closure.
     */
    private int _mSessionState = ST_DISCONNECTED;

    // THE FOLLOWING MEMBERS ARE USED BY THE 'CLOSURES' WHICH ARE THE EXECUTORS OF THE PENDING ACTIONS AFTER THE ACTIONS ACTUALLY TIME OUT
    private int _mLastMtuRequest = 0;

    /**
     * Set only after the platform has accepted the request, so a timeout closure reports the most
     * recent accepted operation of its kind. A newer request of the same kind overwrites these
     * values before the older one is answered.
     */
    private String _mLastReadCharRequestServiceUuid = null;
    private String _mLastReadCharRequestCharacteristicUuid = null;

    private String _mLastWriteCharRequestServiceUuid = null;
    private String _mLastWriteCharRequestCharacteristicUuid = null;

    private String _mLastReadDescriptorRequestServiceUuid = null;
    private String _mLastReadDescriptorRequestCharacteristicUuid = null;
    private String _mLastReadDescriptorRequestDescriptorUuid = null;

    private String _mLastWriteDescriptorRequestServiceUuid = null;
    private String _mLastWriteDescriptorCharRequestCharacteristicUuid = null;
    private String _mLastWriteDescriptorRequestDescriptorUuid = null;
    /**
     * Stores the caller's array reference as passed, and the write descriptor timeout reports it
     * back unchanged.
     */
    private byte[] _mLastWriteDescriptorRequestValue = null;

    // OBJECTS FOR TIME OUT MANAGEMENT
    private final Delayer _mConnectTimer;
    /**
     * Together with the connect timer, there is one timer per operation kind, so pending
     * operations of different kinds time out independently. A second request of the same kind
     * re-arms the same timer.
     */
    private final Delayer _mDisconnectTimer;
    private final Delayer _mChangeMTUTimer;
    private final Delayer _mDiscoverServiceTimer;
    private final Delayer _mReadCharacteristicTimer;
    private final Delayer _mWriteCharacteristicTimer;
    private final Delayer _mReadDescriptorTimer;
    private final Delayer _mWriteDescriptorTimer;
    // CLOSURES

    private final DelayedClosure _mConnectTimeoutClosure = new DelayedClosure() {
        @Override
        public void afterDelay() {
            synchronized (_mLock) {
                // Acts only while the connection is still pending. If onConnectionStateChange has
                // already moved the state on, a late timeout does nothing. Otherwise it asks the
                // handle to disconnect, marks the session disconnected and reports
                // onConnectionError. The handle is not closed, so a later startConnection takes
                // the reconnect branch.
                if (_mSessionState == ST_CONNECTING) {
                    _disconnectFromGattServer();
                    _mSessionState = ST_DISCONNECTED;
                    if (_guardCB()) {
                        _mGattCallback.onConnectionError();
                    }
                }
            }
        }
    };

    private final DelayedClosure _mDisconnectimeoutClosure = new DelayedClosure() {
        @Override
        public void afterDelay() {
            synchronized (_mLock) {
                // Reports the failure without touching _mSessionState, which stays
                // ST_DISCONNECTING. Until a platform state change arrives, a further
                // startDisconnection returns DISCONNECTION_PENDING.
                if (_guardCB()) {
                    _mGattCallback.onDisconnectionError();
                }
            }
        }
    };

    private final DelayedClosure _mChangeMTUTimeoutClosure = new DelayedClosure() {
        @Override
        public void afterDelay() {
            synchronized (_mLock) {
                // Reports the value last passed to startChangeMTU, whereas onMtuChanged's failure
                // path reports the mtu the platform supplied.
                if (_guardCB()) {
                    _mGattCallback.onMTUChangeError(_mLastMtuRequest);
                }
            }
        }
    };

    private final DelayedClosure _mDiscoverServiceTimeoutClosure = new DelayedClosure() {
        @Override
        public void afterDelay() {
            synchronized (_mLock) {
                if (_guardCB()) {
                    _mGattCallback.onServicesDiscoveredError();
                }
            }
        }
    };

    private final DelayedClosure _mReadCharacteristicTimeoutClosure = new DelayedClosure() {
        @Override
        public void afterDelay() {
            synchronized (_mLock) {
                // Reports the UUID strings exactly as the caller passed them, while the platform
                // callbacks report UUID.toString() forms. For example, a caller that passed
                // uppercase hex gets uppercase here but lowercase from onCharacteristicRead.
                if (_guardCB()) {
                    _mGattCallback.onCharacteristicReadError(_mLastReadCharRequestServiceUuid, _mLastReadCharRequestCharacteristicUuid);
                }
            }
        }
    };

    private final DelayedClosure _mWriteCharacteristicTimeoutClosure = new DelayedClosure() {
        @Override
        public void afterDelay() {
            synchronized (_mLock) {
                if (_guardCB()) {
                    _mGattCallback.onCharacteristicWriteError(_mLastWriteCharRequestServiceUuid, _mLastWriteCharRequestCharacteristicUuid);
                }
            }
        }
    };

    private final DelayedClosure _mReadDescriptorTimeoutClosure = new DelayedClosure() {
        @Override
        public void afterDelay() {
            synchronized (_mLock) {
                // Like the other timeouts, this reports the last accepted request of its kind,
                // here the three strings saved by startReadDescriptor.
                if (_guardCB()) {
                    _mGattCallback.onDescriptorReadError(_mLastReadDescriptorRequestServiceUuid,
                            _mLastReadDescriptorRequestCharacteristicUuid, _mLastReadDescriptorRequestDescriptorUuid);
                }
            }
        }
    };

    private final DelayedClosure _mWriteDescriptorTimeoutClosure = new DelayedClosure() {
        @Override
        public void afterDelay() {
            synchronized (_mLock) {
                // Includes the written value, matching the failure report of onDescriptorWrite for
                // non-CCCD descriptors.
                if (_guardCB()) {
                    _mGattCallback.onDescriptorWriteError(_mLastWriteDescriptorRequestServiceUuid,
                            _mLastWriteDescriptorCharRequestCharacteristicUuid, _mLastWriteDescriptorRequestDescriptorUuid,
                            _mLastWriteDescriptorRequestValue);
                }
            }
        }
    };

    // SYNCHRONIZATION LOCK
    private final Object _mLock = new Object();

    /**
     * Platform callback given to every connectGatt call. Each method takes _mLock so it cannot
     * interleave with a request or a timeout closure. Each method that answers a request first
     * discards that request's timer, then reports success or error to _mGattCallback.
     */
    private final BluetoothGattCallback _mBleGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (_mLock) {
                // Both timers are cleared on any state change, whatever its status, because this
                // one event answers either a pending connect or a pending disconnect.
                if (_mConnectTimer.isStarted()) {
                    _mConnectTimer.discard();
                }

                if (_mDisconnectTimer.isStarted()) {
                    _mDisconnectTimer.discard();
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // With a success status, only the connected and disconnected new states are
                    // handled. Any other new state leaves both the session state and the receiver
                    // untouched.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        _mSessionState = ST_CONNECTED;

                        if (_guardCB()) {
                            _mGattCallback.onConnect();
                        }

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        _mSessionState = ST_DISCONNECTED;

                        if (_guardCB()) {
                            _mGattCallback.onDisconnect();
                        }
                    }
                } else {
                    // A failed status is reported according to what the client was doing. Idle and
                    // connected sessions both get onDisconnect. A disconnected new state (a link
                    // the peripheral dropped) ends the session before the callback is made.
                    final int previousState = _mSessionState;
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        _mSessionState = ST_DISCONNECTED;
                    }
                    if (_guardCB()) {
                        // Example: a connect attempt fails with a non-success status and a
                        // disconnected new state. _mSessionState becomes ST_DISCONNECTED, but
                        // previousState is still ST_CONNECTING, so onConnectionError is reported
                        // rather than onDisconnect.
                        switch (previousState) {
                            case ST_DISCONNECTED:
                                // falls through: reported as a disconnection
                            case ST_CONNECTED:
                                _mGattCallback.onDisconnect();
                                break;
                            case ST_CONNECTING:
                                _mGattCallback.onConnectionError();
                                break;
                            // If the new state is not disconnected, the session stays
                            // ST_DISCONNECTING after this report.
                            case ST_DISCONNECTING:
                                _mGattCallback.onDisconnectionError();
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (_mLock) {
                if (_mDiscoverServiceTimer.isStarted()) {
                    _mDiscoverServiceTimer.discard();
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Builds a snapshot that maps service UUID to characteristic UUID to a list of
                    // descriptor UUIDs, all as UUID.toString() strings, so the receiver gets no
                    // platform objects. Because these are HashMap keys, a service or
                    // characteristic UUID that appears twice keeps only the last instance's
                    // entries.
                    Map<String, Map<String, List<String>>> mGattSvcProfile = new HashMap<>();

                    // HashMap iteration does not keep the platform's service order; only the
                    // descriptor lists keep their original order.
                    for (BluetoothGattService service : gatt.getServices()) {
                        String serviceUuid = service.getUuid().toString();

                        Map<String, List<String>> mCharacteristics = new HashMap<>();

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            String characteristicUuid = characteristic.getUuid().toString();

                            List<String> listDescriptorsUuid = new ArrayList<>();

                            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                                listDescriptorsUuid.add(descriptor.getUuid().toString());
                            }

                            mCharacteristics.put(characteristicUuid, listDescriptorsUuid);
                        }

                        mGattSvcProfile.put(serviceUuid, mCharacteristics);
                    }

                    if (_guardCB()) {
                        _mGattCallback.onServicesDiscovered(mGattSvcProfile);
                    }
                } else {
                    if (_guardCB()) {
                        _mGattCallback.onServicesDiscoveredError();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (_mLock) {
                if (_mReadCharacteristicTimer.isStarted()) {
                    _mReadCharacteristicTimer.discard();
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // UUIDs are taken from the characteristic object the platform returned, not
                    // from the fields recorded by startReadCharacteristic.
                    String serviceUuid = characteristic.getService().getUuid().toString();
                    String characteristicUuid = characteristic.getUuid().toString();
                    // The value is whatever the characteristic object holds when this callback
                    // runs.
                    byte[] value = characteristic.getValue();

                    if (_guardCB()) {
                        _mGattCallback.onCharacteristicValueRead(serviceUuid, characteristicUuid, value);
                    }
                } else {
                    String serviceUuid = characteristic.getService().getUuid().toString();
                    String characteristicUuid = characteristic.getUuid().toString();

                    if (_guardCB()) {
                        _mGattCallback.onCharacteristicReadError(serviceUuid, characteristicUuid);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (_mLock) {
                if (_mWriteCharacteristicTimer.isStarted()) {
                    _mWriteCharacteristicTimer.discard();
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Reports the value staged on the characteristic object, which
                    // startWriteCharacteristic set before writing.
                    String serviceUuid = characteristic.getService().getUuid().toString();
                    String characteristicUuid = characteristic.getUuid().toString();
                    byte[] value = characteristic.getValue();

                    if (_guardCB()) {
                        _mGattCallback.onCharacteristicWrite(serviceUuid, characteristicUuid, value);
                    }
                } else {
                    String serviceUuid = characteristic.getService().getUuid().toString();
                    String characteristicUuid = characteristic.getUuid().toString();
                    if (_guardCB()) {
                        _mGattCallback.onCharacteristicWriteError(serviceUuid, characteristicUuid);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            synchronized (_mLock) {
                // No timer is involved: these are unsolicited value updates, delivered for
                // characteristics whose notifications were enabled through
                // setCharacteristicNotificationEnable.
                String serviceUuid = characteristic.getService().getUuid().toString();
                String characteristicUuid = characteristic.getUuid().toString();
                byte[] value = characteristic.getValue();

                if (_guardCB()) {
                    _mGattCallback.onCharacteristicChanged(serviceUuid, characteristicUuid, value);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (_mLock) {
                if (_mReadDescriptorTimer.isStarted()) {
                    _mReadDescriptorTimer.discard();
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    String serviceUuid = descriptor.getCharacteristic().getService().getUuid().toString();
                    String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
                    String descriptorUuid = descriptor.getUuid().toString();
                    byte[] value = descriptor.getValue();

                    if (_guardCB()) {
                        _mGattCallback.onDescriptorValueRead(serviceUuid, characteristicUuid, descriptorUuid, value);
                    }
                } else {
                    String serviceUuid = descriptor.getCharacteristic().getService().getUuid().toString();
                    String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
                    String descriptorUuid = descriptor.getUuid().toString();
                    if (_guardCB()) {
                        _mGattCallback.onDescriptorReadError(serviceUuid, characteristicUuid, descriptorUuid);
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (_mLock) {
                if (_mWriteDescriptorTimer.isStarted()) {
                    _mWriteDescriptorTimer.discard();
                }

                // Writes to the CCCD, including the one setCharacteristicNotificationEnable
                // issues, go to onCCCDWrite or onCCCDWriteError together with the descriptor's
                // value. Any other descriptor goes to onDescriptorWrite, which gets no value, or
                // to onDescriptorWriteError, which does.
                boolean isCccdWrite = descriptor.getUuid().equals(CCCD);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    String serviceUuid = descriptor.getCharacteristic().getService().getUuid().toString();
                    String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
                    String descriptorUuid = descriptor.getUuid().toString();

                    if (!isCccdWrite) {
                        if (_guardCB()) {
                            _mGattCallback.onDescriptorWrite(serviceUuid, characteristicUuid, descriptorUuid);
                        }
                    } else {
                        byte[] value = descriptor.getValue();
                        if (_guardCB()) {
                            _mGattCallback.onCCCDWrite(serviceUuid, characteristicUuid, value);
                        }
                    }

                } else {
                    String serviceUuid = descriptor.getCharacteristic().getService().getUuid().toString();
                    String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
                    String descriptorUuid = descriptor.getUuid().toString();
                    byte[] value = descriptor.getValue();
                    if (!isCccdWrite) {
                        if (_guardCB()) {
                            _mGattCallback.onDescriptorWriteError(serviceUuid, characteristicUuid, descriptorUuid, value);
                        }
                    } else {
                        if (_guardCB()) {
                            _mGattCallback.onCCCDWriteError(serviceUuid, characteristicUuid, value);
                        }
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            synchronized (_mLock) {
                if (_mChangeMTUTimer.isStarted()) {
                    _mChangeMTUTimer.discard();
                }

                // On success the receiver gets the MTU the platform settled on, which can differ
                // from the value requested.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (_guardCB()) {
                        _mGattCallback.onMTUChanged(mtu);
                    }
                } else {
                    if (_guardCB()) {
                        _mGattCallback.onMTUChangeError(mtu);
                    }
                }
            }
        }

    };

    // PUBLIC INTERFACE:

    public BleGattClient(Context applicationContext, BluetoothDevice bluetoothDevice, BleGattCallback gattClientCallbacks, IHSLogger logger) {
        _mLogger = logger;
        _mApplicationContext = applicationContext;
        _mBluetoothDevice = bluetoothDevice;
        _mGattCallback = gattClientCallbacks;

        // Each timer is given the application context's main looper, so the context must not be
        // null.
        _mConnectTimer = new Delayer(applicationContext.getMainLooper());
        _mDisconnectTimer = new Delayer(applicationContext.getMainLooper());
        _mChangeMTUTimer = new Delayer(applicationContext.getMainLooper());
        _mDiscoverServiceTimer = new Delayer(applicationContext.getMainLooper());
        _mReadCharacteristicTimer = new Delayer(applicationContext.getMainLooper());
        _mWriteCharacteristicTimer = new Delayer(applicationContext.getMainLooper());
        _mReadDescriptorTimer = new Delayer(applicationContext.getMainLooper());
        _mWriteDescriptorTimer = new Delayer(applicationContext.getMainLooper());
    }

    public BleGattClient(Context applicationContext, BluetoothDevice bluetoothDevice, IHSLogger logger) {
        // Leaves the receiver null; results are dropped until setGattCallback supplies one.
        this(applicationContext, bluetoothDevice, null, logger);
    }

    public void setGattCallback(BleGattCallback gattClientCallbacks) {
        synchronized (_mLock) {
            // Callbacks and closures report while holding this same lock, so a report already in
            // progress finishes with the old receiver before the swap.
            _mGattCallback = gattClientCallbacks;
        }
    }

    public String getDeviceAddress() {
        synchronized (_mLock) {
            // Precondition: a non-null device was supplied, because unlike the request methods
            // this calls getAddress without _guardDevice.
            return _mBluetoothDevice.getAddress();
        }
    }

    public boolean isConnected() {
        synchronized (_mLock) {
            return _mSessionState == ST_CONNECTED;
        }
    }

    public int startConnection() {
        synchronized (_mLock) {
            // With no handle yet (the first call, or after close), a new connection is opened.
            // With a handle, the existing one is reused through connect().
            if (!_guardGattProfile()) {
                if (!_guardDevice()) {
                    return START_CONNECTION_RESULT_BT_DEVICE_INIT_ERROR;
                }
                // A repeated call while a connection is pending returns the pending code instead
                // of opening another handle.
                if (_mSessionState == ST_CONNECTING) {
                    return START_CONNECTION_RESULT_CONNECTION_PENDING;
                }
                // The timer is armed before connectGatt, and the state becomes ST_CONNECTING only
                // once a handle is obtained. If connectGatt returns null, the state is not
                // ST_CONNECTING when this timer fires, so its closure does nothing.
                _mConnectTimer.executeAfterDelayOf(_CONNECT_TIMEOUT_MS, _mConnectTimeoutClosure);

                BluetoothGatt bluetoothGatt = _connectToGattServerWithNewTransportOption();
                if (bluetoothGatt == null) {
                    return START_CONNECTION_RESULT_BT_GATT_INIT_ERROR;
                }
                _mCurrentGattProfile = bluetoothGatt;

                _mSessionState = ST_CONNECTING;
            } else {
                // Any state other than ST_CONNECTING reaches connect(), including ST_CONNECTED and
                // ST_DISCONNECTING.
                if (_mSessionState == ST_CONNECTING) {
                    return START_CONNECTION_RESULT_CONNECTION_PENDING;
                }
                if (!_reconnectToGattServer()) {
                    return START_CONNECTION_RESULT_BT_GATT_RECONNECTION_FAILED;
                }
                // In this branch the timer is armed only after connect() has accepted the request.
                _mConnectTimer.executeAfterDelayOf(_CONNECT_TIMEOUT_MS, _mConnectTimeoutClosure);

                _mSessionState = ST_CONNECTING;
            }
            return START_CONNECTION_RESULT_SUCCESS;
        }
    }

    public int setHighPriority() {
        synchronized (_mLock) {
            // The checks run in order: connection, then handles, then API level 21. No timer is
            // armed and no callback follows, so the returned code is the only result.
            if (_mSessionState != ST_CONNECTED) {
                return REQUEST_HIGH_PRIORITY_RESULT_CLIENT_NOT_CONNECTED;
            }
            if (_guardDevice() && _guardGattProfile()) {
                if (!_checkApi21Support()) {
                    return REQUEST_HIGH_PRIORITY_RESULT_API_21_VERSION_ERROR;
                }

                if (_requestHighPriorityConnection()) {
                    return REQUEST_HIGH_PRIORITY_RESULT_SUCCESS;
                }

                return REQUEST_HIGH_PRIORITY_RESULT_BT_GATT_PARAM_SET_FAILED;
            }
            return REQUEST_HIGH_PRIORITY_RESULT_CLIENT_NOT_INITIALIZED;
        }
    }

    public int startDisconnection() {
        synchronized (_mLock) {
            // Only a repeated request while ST_DISCONNECTING is refused. From any other state,
            // including ST_DISCONNECTED and ST_CONNECTING, disconnect() is issued.
            if (!(_guardDevice() && _guardGattProfile())) {
                return START_DISCONNECTION_RESULT_CLIENT_NOT_INITIALIZED;
            }
            if (_mSessionState == ST_DISCONNECTING) {
                return START_DISCONNECTION_RESULT_DISCONNECTION_PENDING;
            }
            // BluetoothGatt.disconnect returns nothing, so _disconnectFromGattServer reports
            // failure only when the handle is null.
            if (!_disconnectFromGattServer()) {
                return START_DISCONNECTION_RESULT_BT_GATT_DISCONNECTION_FAILED;
            }
            // A later STATE_DISCONNECTED callback discards this timer and sets ST_DISCONNECTED.
            _mSessionState = ST_DISCONNECTING;
            _mDisconnectTimer.executeAfterDelayOf(_DISCONNECT_TIMEOUT_MS, _mDisconnectimeoutClosure);
            return START_DISCONNECTION_RESULT_SUCCESS;
        }
    }

    /**
     * The checks run in order: device, then connected state, then handle. Closing while connecting
     * or disconnecting is allowed. After close the handle is null, so the next startConnection
     * calls connectGatt again. _mSessionState is not changed here.
     */
    public int close() {
        synchronized (_mLock) {
            if (!_guardDevice()) {
                return CLOSE_RESULT_BT_DEVICE_INIT_ERROR;
            }
            if (_mSessionState == ST_CONNECTED) {
                return CLOSE_RESULT_CLIENT_STILL_CONNECTED;
            }
            if (!_guardGattProfile()) {
                return CLOSE_RESULT_ALREADY_CLOSE;
            }

            if (!_closeGattProfile()) {
                return CLOSE_RESULT_BT_GATT_CLOSING_FAILED;
            }
            return CLOSE_RESULT_SUCCESS;
        }
    }

    public int startChangeMTU(int value) {
        synchronized (_mLock) {
            if (_mSessionState != ST_CONNECTED) {
                return START_CHANGE_MTU_RESULT_CLIENT_NOT_CONNECTED;
            }
            if (!_guardDevice() || !_guardGattProfile()) {
                return START_CHANGE_MTU_RESULT_CLIENT_NOT_INITIALIZED;
            }

            if (!_checkApi21Support()) {
                return START_CHANGE_MTU_RESULT_API_21_VERSION_ERROR;
            }

            // _configureMTU repeats the API-level and handle checks before calling requestMtu, and
            // its boolean reports only whether the platform accepted the request.
            if (!_configureMTU(value)) {
                return START_CHANGE_MTU_RESULT_BT_GATT_SET_MTU_FAILED;
            }
            // Recorded after the platform has accepted the request, so the timeout closure reports
            // this value.
            _mLastMtuRequest = value;
            _mChangeMTUTimer.executeAfterDelayOf(_CHANGE_MTU_TIMEOUT_MS, _mChangeMTUTimeoutClosure);
            return START_CHANGE_MTU_RESULT_SUCCESS;
        }
    }

    public int startDiscoverServices() {
        synchronized (_mLock) {
            if (_mSessionState != ST_CONNECTED) {
                return START_DISCOVER_SERVICES_RESULT_CLIENT_NOT_CONNECTED;
            }
            if (!_guardDevice() || !_guardGattProfile()) {
                return START_DISCOVER_SERVICES_RESULT_CLIENT_NOT_INITIALIZED;
            }

            // On success, completion arrives in onServicesDiscovered, which cancels this timer and
            // sends the service map to the receiver.
            if (!_discoverGattServices()) {
                return START_DISCOVER_SERVICES_RESULT_BT_GATT_DISCOVERING_FAILED;
            }

            _mDiscoverServiceTimer.executeAfterDelayOf(_SERVICE_DISCOVER_TIMEOUT_MS, _mDiscoverServiceTimeoutClosure);
            return START_DISCOVER_SERVICES_RESULT_SUCCESS;
        }
    }

    public int startReadCharacteristic(String uuidService, String uuidCharacteristic) {
        synchronized (_mLock) {
            if (_mSessionState != ST_CONNECTED) {
                return START_READ_CHARACTERISTIC_RESULT_CLIENT_NOT_CONNECTED;
            }
            if (!_guardDevice() || !_guardGattProfile()) {
                return START_READ_CHARACTERISTIC_RESULT_CLIENT_NOT_INITIALIZED;
            }

            UUID svcUuid, chrUuid;

            try {
                // UUID.fromString rejects a malformed string with IllegalArgumentException, which
                // maps here to ILLEGAL_UUID_FORMAT before any platform call is made.
                svcUuid = UUID.fromString(uuidService);
                chrUuid = UUID.fromString(uuidCharacteristic);
            } catch (IllegalArgumentException e) {
                return START_READ_CHARACTERISTIC_RESULT_ILLEGAL_UUID_FORMAT;
            }

            // getService searches the services the handle has discovered, so before discovery has
            // succeeded this lookup comes back null and the call returns SERVICE_NOT_FOUND.
            BluetoothGattService gattService = _getGattService(svcUuid);
            if (gattService == null) {
                return START_READ_CHARACTERISTIC_RESULT_BT_GATT_SERVICE_NOT_FOUND;
            }

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(chrUuid);
            if (characteristic == null) {
                return START_READ_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND;
            }

            if (!_readGattCharacteristic(characteristic)) {
                return START_READ_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_READING_FAILED;
            }

            // The strings are stored as the caller passed them, and only after readCharacteristic
            // has accepted the request.
            _mLastReadCharRequestServiceUuid = uuidService;
            _mLastReadCharRequestCharacteristicUuid = uuidCharacteristic;
            _mReadCharacteristicTimer.executeAfterDelayOf(_READ_CHARACTERISTIC_TIMEOUT_MS, _mReadCharacteristicTimeoutClosure);
            return START_READ_CHARACTERISTIC_RESULT_SUCCESS;
        }
    }

    public int startWriteCharacteristic(String uuidService, String uuidCharacteristic, byte[] value, boolean noResponse) {
        synchronized (_mLock) {
            if (_mSessionState != ST_CONNECTED) {
                return START_WRITE_CHARACTERISTIC_RESULT_CLIENT_NOT_CONNECTED;
            }
            if (!_guardDevice() || !_guardGattProfile()) {
                return START_WRITE_CHARACTERISTIC_RESULT_CLIENT_NOT_INITIALIZED;
            }

            UUID svcUuid, chrUuid;

            try {
                svcUuid = UUID.fromString(uuidService);
                chrUuid = UUID.fromString(uuidCharacteristic);
            } catch (IllegalArgumentException e) {
                return START_WRITE_CHARACTERISTIC_RESULT_ILLEGAL_UUID_FORMAT;
            }

            BluetoothGattService gattService = _getGattService(svcUuid);
            if (gattService == null) {
                return START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_SERVICE_NOT_FOUND;
            }

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(chrUuid);
            if (characteristic == null) {
                return START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND;
            }

            // The bytes are staged on the characteristic object, and writeCharacteristic then
            // sends that staged value.
            if (!characteristic.setValue(value)) {
                return START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_SET_VALUE_FAILED;
            }

            // Both write types still arm the write timer below, whose closure reports an error if
            // onCharacteristicWrite does not come in time.
            if (noResponse) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }

            if (!_writeGattCharacteristic(characteristic)) {
                return START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_WRITING_FAILED;
            }

            _mLastWriteCharRequestServiceUuid = uuidService;
            _mLastWriteCharRequestCharacteristicUuid = uuidCharacteristic;
            _mWriteCharacteristicTimer.executeAfterDelayOf(_WRITE_CHARACTERISTIC_TIMEOUT_MS, _mWriteCharacteristicTimeoutClosure);
            return START_WRITE_CHARACTERISTIC_RESULT_SUCCESS;
        }
    }

    /**
     * Two steps are needed. setCharacteristicNotification only lets the platform route changes to
     * onCharacteristicChanged, while writing the CCCD tells the device to send them. No timer is
     * armed here; the CCCD write result arrives as onCCCDWrite or onCCCDWriteError.
     */
    public int setCharacteristicNotificationEnable(String uuidService, String uuidCharacteristic, boolean enable) {
        synchronized (_mLock) {
            if (_mSessionState != ST_CONNECTED) {
                return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_CLIENT_NOT_CONNECTED;
            }
            if (!_guardDevice() || !_guardGattProfile()) {
                return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_CLIENT_NOT_INITIALIZED;
            }

            UUID svcUuid, chrUuid;

            try {
                svcUuid = UUID.fromString(uuidService);
                chrUuid = UUID.fromString(uuidCharacteristic);
            } catch (IllegalArgumentException e) {
                return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_ILLEGAL_UUID_FORMAT;
            }

            BluetoothGattService bleSvc = _getGattService(svcUuid);
            if (bleSvc == null) {
                return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_SERVICE_NOT_FOUND;
            }

            BluetoothGattCharacteristic bleChar = bleSvc.getCharacteristic(chrUuid);
            if (bleChar == null) {
                return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND;
            }

            // The local flag is changed before the CCCD lookup, so it stays changed if any later
            // step returns an error code.
            if (!_setGattCharacteristicNotificationEnable(bleChar, enable)) {
                return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_SET_CHARACTERISTIC_NOTIFICATION_FAILED;
            }

            BluetoothGattDescriptor descriptor = bleChar.getDescriptor(CCCD);
            if (descriptor == null) {
                return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_NOT_FOUND;
            }

            // The enable path requests notifications, not indications.
            byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

            if (!descriptor.setValue(value)) {
                return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_SET_VALUE_FAILED;
            }

            if (!_writeGattDescriptor(descriptor)) {
                return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_WRITING_FAILED;
            }

            return SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_SUCCESS;
        }
    }

    public int startReadDescriptor(String uuidService, String uuidCharacteristic, String uuidDescriptor) {
        synchronized (_mLock) {
            if (_mSessionState != ST_CONNECTED) {
                return START_READ_DESCRIPTOR_RESULT_CLIENT_NOT_CONNECTED;
            }
            if (!_guardDevice() || !_guardGattProfile()) {
                return START_READ_DESCRIPTOR_RESULT_CLIENT_NOT_INITIALIZED;
            }

            UUID svcUuid, chrUuid, dscUuid;

            try {
                svcUuid = UUID.fromString(uuidService);
                chrUuid = UUID.fromString(uuidCharacteristic);
                dscUuid = UUID.fromString(uuidDescriptor);
            } catch (IllegalArgumentException e) {
                return START_READ_DESCRIPTOR_RESULT_ILLEGAL_UUID_FORMAT;
            }

            BluetoothGattService gattService = _getGattService(svcUuid);
            if (gattService == null) {
                return START_READ_DESCRIPTOR_RESULT_BT_GATT_SERVICE_NOT_FOUND;
            }

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(chrUuid);
            if (characteristic == null) {
                return START_READ_DESCRIPTOR_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND;
            }

            // Each level is looked up inside the one found before it, and each has its own
            // not-found code, so the caller learns which UUID was missing.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(dscUuid);
            if (descriptor == null) {
                return START_READ_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_NOT_FOUND;
            }

            if (!_readGattDescriptor(descriptor)) {
                return START_READ_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_READING_FAILED;
            }

            _mLastReadDescriptorRequestServiceUuid = uuidService;
            _mLastReadDescriptorRequestCharacteristicUuid = uuidCharacteristic;
            _mLastReadDescriptorRequestDescriptorUuid = uuidDescriptor;
            _mReadDescriptorTimer.executeAfterDelayOf(_READ_DESCRIPTOR_TIMEOUT_MS, _mReadDescriptorTimeoutClosure);
            return START_READ_DESCRIPTOR_RESULT_SUCCESS;
        }
    }

    public int startWriteDescriptor(String uuidService, String uuidCharacteristic, String uuidDescriptor, byte[] value) {
        synchronized (_mLock) {
            if (_mSessionState != ST_CONNECTED) {
                return START_WRITE_DESCRIPTOR_RESULT_CLIENT_NOT_CONNECTED;
            }
            if (!_guardDevice() || !_guardGattProfile()) {
                return START_WRITE_DESCRIPTOR_RESULT_CLIENT_NOT_INITIALIZED;
            }

            UUID svcUuid, chrUuid, dscUuid;

            try {
                svcUuid = UUID.fromString(uuidService);
                chrUuid = UUID.fromString(uuidCharacteristic);
                dscUuid = UUID.fromString(uuidDescriptor);
            } catch (IllegalArgumentException e) {
                return START_WRITE_DESCRIPTOR_RESULT_ILLEGAL_UUID_FORMAT;
            }

            BluetoothGattService gattService = _getGattService(svcUuid);
            if (gattService == null) {
                return START_WRITE_DESCRIPTOR_RESULT_BT_GATT_SERVICE_NOT_FOUND;
            }

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(chrUuid);
            if (characteristic == null) {
                return START_WRITE_DESCRIPTOR_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND;
            }

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(dscUuid);
            if (descriptor == null) {
                return START_WRITE_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_NOT_FOUND;
            }

            // As with characteristics, the value is staged on the descriptor object and
            // writeDescriptor sends it.
            if (!descriptor.setValue(value)) {
                return START_WRITE_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_SET_VALUE_FAILED;
            }

            if (!_writeGattDescriptor(descriptor)) {
                return START_WRITE_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_WRITING_FAILED;
            }

            _mLastWriteDescriptorRequestServiceUuid = uuidService;
            _mLastWriteDescriptorCharRequestCharacteristicUuid = uuidCharacteristic;
            _mLastWriteDescriptorRequestDescriptorUuid = uuidDescriptor;
            // The value is recorded only after writeDescriptor has accepted the request, so the
            // timeout closure reports what was sent.
            _mLastWriteDescriptorRequestValue = value;
            _mWriteDescriptorTimer.executeAfterDelayOf(_WRITE_DESCRIPTOR_TIMEOUT_MS, _mWriteDescriptorTimeoutClosure);
            return START_WRITE_DESCRIPTOR_RESULT_SUCCESS;
        }
    }

    /**
     * Check whether a valid @see BleGattCallback has been associated with the BleClient.
     */
    private boolean _guardCB() {
        // Every caller holds _mLock, so the receiver cannot be swapped between this check and its
        // use.
        return _mGattCallback != null;
    }

    /**
     * Check whether a valid @see BluetoothDevice has been associated with the BleClient.
     */
    private boolean _guardDevice() {
        return _mBluetoothDevice != null;
    }

    /**
     * Check whether a valid @see BluetoothGatt has been opened and associated with the BleClient.
     */
    private boolean _guardGattProfile() {
        return _mCurrentGattProfile != null;
    }

    private BluetoothGatt _connectToGattServer() {
        if (_guardDevice()) {
            // Uses the connectGatt overload that has no transport parameter.
            return _mBluetoothDevice.connectGatt(_mApplicationContext, _autoConnect, _mBleGattCallback);
        } else {
            return null;
        }
    }

    private BluetoothGatt _connectToGattServerWithNewTransportOption(  ) {
        if (_guardDevice()) {
            // From API 23 the overload that takes a transport is public and is called directly
            // with LE. Below API 23 it is reached through reflection.
            if (Build.VERSION.SDK_INT >= 23) {
                return _mBluetoothDevice.connectGatt(_mApplicationContext, _autoConnect, _mBleGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                return _hackGattConnectionNew();
            }
        } else {
            return null;
        }
    }

    /**
     * Connect to the GATT device over the LE transport by calling the connectGatt() overload with the transport
     * parameter through reflection. If that overload is missing, the overload without the transport parameter is
     * called instead.
     *
     * @return - the opened <code>BluetoothGatt</code>, or <code>null</code> if the connection couldn't be started
     */
    private BluetoothGatt _hackGattConnectionNew() {
        try {
            // getMethod finds only public methods. Exceptions thrown inside connectGatt arrive
            // wrapped in InvocationTargetException, and those, like access failures, turn into a
            // null result.
            return (BluetoothGatt) _mBluetoothDevice.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class)
                    .invoke(_mBluetoothDevice, _mApplicationContext, _autoConnect, _mBleGattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (NoSuchMethodException e1) {
            // FALL BACK TO THE OVERLOAD WITHOUT THE TRANSPORT PARAMETER
            try {
                // Without a transport argument, the platform chooses the transport itself.
                return (BluetoothGatt) _mBluetoothDevice.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class)
                        .invoke(_mBluetoothDevice, _mApplicationContext, _autoConnect, _mBleGattCallback);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e2) {
                return null;
            }
        } catch (IllegalAccessException e3) {
            return null;
        } catch (InvocationTargetException e4) {
            return null;
        }
    }

    private boolean _checkApi21Support() {
        // API 21 is Lollipop, the first level with requestMtu and requestConnectionPriority.
        return Build.VERSION.SDK_INT >= 21;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean _requestHighPriorityConnection() {
        // The && short-circuits, so on older platforms the Lollipop-only method is never reached.
        // @TargetApi only silences the lint warning.
        return _checkApi21Support() && _guardGattProfile() && _mCurrentGattProfile.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean _configureMTU(int value) {
        return _checkApi21Support() && _guardGattProfile() && _mCurrentGattProfile.requestMtu(value);
    }

    private boolean _reconnectToGattServer() {
        // Reuses the existing handle and its callback; connect() returns false when the platform
        // refuses the request.
        return _guardGattProfile() && _mCurrentGattProfile.connect();
    }

    private boolean _disconnectFromGattServer() {
        if (_guardGattProfile()) {
            // Success here means only that a handle existed; the real outcome arrives in
            // onConnectionStateChange.
            _mCurrentGattProfile.disconnect();
            return true;
        }
        return false;
    }

    private boolean _closeGattProfile() {
        if (_guardGattProfile()) {
            _mCurrentGattProfile.close();
            // Clearing the field makes the guards treat the client as uninitialised and sends the
            // next startConnection down the new-connection path.
            _mCurrentGattProfile = null;
            return true;
        }
        return false;
    }

    private BluetoothGattService _getGattService(UUID gattServiceUuid) {
        if (_guardGattProfile()) {
            return _mCurrentGattProfile.getService(gattServiceUuid);
        }
        return null;
    }

    private boolean _discoverGattServices() {
        if (_guardGattProfile()) {
            return _mCurrentGattProfile.discoverServices();
        }
        return false;
    }

    private boolean _readGattCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        if (_guardGattProfile()) {
            return _mCurrentGattProfile.readCharacteristic(gattCharacteristic);
        }
        return false;
    }

    private boolean _writeGattCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        if (_guardGattProfile()) {
            return _mCurrentGattProfile.writeCharacteristic(gattCharacteristic);
        }
        return false;
    }

    private boolean _setGattCharacteristicNotificationEnable(BluetoothGattCharacteristic gattCharacteristic, boolean enable) {
        if (_guardGattProfile()) {
            return _mCurrentGattProfile.setCharacteristicNotification(gattCharacteristic, enable);
        }
        return false;
    }

    private boolean _readGattDescriptor(BluetoothGattDescriptor gattDescriptor) {
        if (_guardGattProfile()) {
            return _mCurrentGattProfile.readDescriptor(gattDescriptor);
        }
        return false;
    }

    private boolean _writeGattDescriptor(BluetoothGattDescriptor gattDescriptor) {
        if (_guardGattProfile()) {
            return _mCurrentGattProfile.writeDescriptor(gattDescriptor);
        }
        return false;
    }

    /**
     * Compose and print a log with the value of a characteristic
     */
    private void _characteristicValueLog(String logDescription, BluetoothGattCharacteristic chrc) {
        byte[] valRaw = chrc.getValue();

        //Process the Raw Characteristic's Value
        int nullC = 0;
        // Counts the bytes before the first zero byte; that byte and everything after it are not
        // printed.
        for (byte b : valRaw) {
            if (b == 0) {
                break;
            }
            nullC++;
        }

        String valLog = logDescription + " - " + Integer.toString(valRaw.length) + " of which " + Integer.toString(nullC) + " non null: ";
        for (int idx = 0; idx < nullC; idx++) {

            // Bytes from 32 to 126 print as characters and all other bytes print as unsigned
            // numbers in parentheses. Example: {72, 5, -1, 0, 65} gives a count of 3 and prints
            // "desc - 5 of which 3 non null: H(5)(255)", because -1 + 256 = 255.
            if (valRaw[idx] < 32 || valRaw[idx] > 126) {
                //Value is numeric: print the value!
                valLog += String.format("(%d)", valRaw[idx] < 0 ? valRaw[idx] + 256 : valRaw[idx]);
            } else {
                //Value is ASCII: print the corresponding character
                valLog += String.format("%c", valRaw[idx]);
            }
        }

        _logDebugAction("_characteristicValueLog", valLog);
    }

    private void _logDebugAction(String tag, String message) {
        // A null logger silently drops the message.
        if(_mLogger == null){
            return;
        }

        // The class's simple name is the first tag, and the caller's method label is the second.
        _mLogger.debug(_TAG, tag, message);
    }
}
