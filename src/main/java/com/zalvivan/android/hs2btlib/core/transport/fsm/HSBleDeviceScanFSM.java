/*
 * Runs a two-phase BLE discovery: a timed scan collects advertised devices keyed by UUID, then the
 * collected devices are walked one at a time, and each device at or above the RSSI threshold is
 * classified. Only devices that have a name and advertise one of the two HS2 service UUIDs are
 * connected and queried for device info. The current state lives in one int field, and every
 * listener callback switches on it, so events that arrive in an unexpected state are dropped. The
 * scan listener fills _mCollectedDevices, the connection listener moves the walk on through
 * _connectNext, and the device info listener records results in _mDetectedDevices. Each change
 * pushes a merged list to the output callback, and the walk ends with onStopScan.
 */
package com.zalvivan.android.hs2btlib.core.transport.fsm;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleAdvertisingData;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;
import com.zalvivan.android.hs2btlib.core.protocol.HS2ProtocolsConstants;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * State Machine that executes a custom BLE device scan.
 *
 * It makes a standard scan on the first stage, collecting the found devices.
 * After that, the FSM connects to each collected Zalvivan device to read its device info.
 */
public class HSBleDeviceScanFSM
{
    private static final String _TAG = HSBleDeviceScanFSM.class.getSimpleName();

    /**
     * Scan lifecycle: IDLE, then STARTED while scanning, then CONNECTING while walking collected
     * devices, then STOPPED; stopScan moves STARTED to SCAN_STOPPING and CONNECTING to
     * DISCONNECTING, and a scan error sends STARTED back to IDLE.
     */
    private static final int STATE_IDLE = 0;

    private static final int STATE_STARTED = 1;

    private static final int STATE_SCAN_STOPPING = 2;

    private static final int STATE_STOPPED = 3;

    private static final int STATE_CONNECTING = 4;

    private static final int STATE_DISCONNECTING = 5;

    /**
     * Each device's advertising data is checked against these service UUIDs in _connectNext; a
     * match with either one is what makes a device worth connecting to.
     */
    private static final String _hs2TransportServiceArray[] =
            { HS2ProtocolsConstants.HS2_LEGACY_SERVICE_UUID, HS2ProtocolsConstants.HS2_SERVICE_UUID};

    /**
     * Every public method and listener callback switches on this value; startScan begins a new
     * scan directly only from STATE_IDLE.
     */
    private int _mCurrentState = STATE_IDLE;

    private final HSBleWrapper _mBleWrapper;
    private final IHSLogger _mLogger;

    /**
     * May stay null; each _notify method checks it before calling, so the FSM runs without an
     * observer.
     */
    private HSBleDeviceScanCallback _mOutputCallback;

    /**
     * Devices heard while scanning, keyed by UUID, so a device reported twice replaces its earlier
     * entry; null before startScan, and set back to null after a scan error or a restart from
     * STOPPED.
     */
    private Map<String, BleDevice> _mCollectedDevices = null;

    /**
     * Cursor used by _connectNext; it is created once, when the scan ends with devices, and each
     * call moves it forward, so every collected device is visited at most once, in the map's
     * iteration order.
     */
    private Iterator<Map.Entry<String, BleDevice>> _mCollectedDevicesIter = null;

    /**
     * Classification results keyed by UUID; when a UUID has an entry here, it replaces the raw
     * collected device in the list sent to the callback.
     */
    private Map<String, HSBleDevice> _mDetectedDevices = null;

    /**
     * A threshold below any RSSI, so no device is filtered out.
     */
    public static final int NO_RSSI_THRESHOLD = -255;

    /**
     * Compared with >= in _connectNext; with the default of -255, any device reporting -255 or
     * more is inspected.
     */
    private int _mRssiThreshold = NO_RSSI_THRESHOLD;

    private final HSBleWrapper.ScanListener _mScanListener = new HSBleWrapper.ScanListener() {

        // Devices are collected only in STARTED, so reports that arrive after stopScan
        // (SCAN_STOPPING) are neither stored nor sent on.
        @Override
        public void onDeviceFound(BleDevice device)
        {
            _logDebug("onDeviceFound()", String.format("Scan listener - found device %s", _deviceToString(device)));
            switch (_mCurrentState)
            {
                case STATE_STARTED:
                    final String deviceUuid = device.getUuid();
                    _mCollectedDevices.put(deviceUuid, device);
                    _notifyDeviceListUpdate(_getDeviceListFromServiceDetected());
                    break;
            }
        }

        @Override
        public void onStop()
        {
            _logDebug("onStop()", "Scan listener - stop");
            switch (_mCurrentState)
            {
                // Reaching here in STARTED means the scan ended without stopScan, which would have
                // moved the state to SCAN_STOPPING first.
                case STATE_STARTED:
                    // Devices scan has ended properly
                    _mBleWrapper.removeScanListener();
                    if (_mCollectedDevices != null && !_mCollectedDevices.isEmpty())
                    {
                        // The state is set and the connection listener attached before
                        // _connectNext issues the first connectDevice, so the first connection
                        // events see STATE_CONNECTING and are handled.
                        _updateState(STATE_CONNECTING);
                        _mCollectedDevicesIter = _mCollectedDevices.entrySet().iterator();
                        _logDebug("onStop()", String.format("There are %d devices collected, start connecting", _mCollectedDevices.size()));
                        _mBleWrapper.setConnectionListener(_mConnectionListener);
                        _connectNext();
                    }
                    else
                    {
                        _updateState(STATE_STOPPED);
                        _notifyStop();
                    }
                    break;
                // A scan stopped by the user ends without inspecting any device; the last list
                // sent keeps the devices in their raw collected form.
                case STATE_SCAN_STOPPING:
                    _mBleWrapper.removeScanListener();

                    _updateState(STATE_STOPPED);
                    _notifyStop();
                    break;
            }
        }

        @Override
        public void onError(HSError error)
        {
            _logDebug("onError()", String.format("Scan listener - Error: %s", error.message));
            switch (_mCurrentState)
            {
                // Scan errors are acted on only while scanning; returning to IDLE with no
                // collection lets startScan begin again without passing through STOPPED.
                case STATE_STARTED:
                    // FSM can't handle fatal errors, aborting
                    _mBleWrapper.removeScanListener();
                    _mCollectedDevices = null;
                    _updateState(STATE_IDLE);
                    _notifyError(error);
                    break;
            }
        }
    };

    private final HSBleWrapper.ConnectionListener _mConnectionListener = new HSBleWrapper.ConnectionListener() {
        @Override
        public void onConnect(HSBleDevice device)
        {
            _logDebug("onConnect()", String.format("Connection Listener - Device: %s", _deviceToString(device)));
            switch (_mCurrentState)
            {
                // The device info listener is attached before the search starts, so the search's
                // result reaches this FSM.
                case STATE_CONNECTING:
                    _mBleWrapper.setDeviceInfoListener(_mDeviceInfoListener);
                    _mBleWrapper.searchDeviceInfo(device);
                    break;
                // A connection that completes in any other state, for example after stopScan moved
                // CONNECTING to DISCONNECTING, is closed, and the resulting disconnect event then
                // finishes the stop.
                default:
                    // Ignoring event, disconnecting
                    _mBleWrapper.disconnectCurrentDevice();
            }
        }

        @Override
        public void onDisconnect(HSBleDevice device)
        {
            _logDebug("onDisconnect()", String.format("Connection Listener - Device: %s", _deviceToString(device)));
            switch (_mCurrentState)
            {
                // Disconnect, connection loss and connection error are handled alike: while
                // connecting, the walk moves to the next device; while disconnecting, the stop
                // completes.
                case STATE_CONNECTING:
                    _connectNext();
                    break;

                // These three connection events are the only way out of DISCONNECTING, so a stop
                // requested during inspection finishes only once the current device's connection
                // ends.
                case STATE_DISCONNECTING:
                    _updateState(STATE_STOPPED);
                    _notifyStop();
                    break;
            }
        }

        @Override
        public void onConnectionLost(HSBleDevice device)
        {
            _logDebug("onConnectionLost()", String.format("Connection Listener - Device: %s", _deviceToString(device)));
            switch (_mCurrentState)
            {
                case STATE_CONNECTING:
                    _connectNext();
                    break;

                case STATE_DISCONNECTING:
                    _updateState(STATE_STOPPED);
                    _notifyStop();
                    break;
            }
        }

        @Override
        public void onConnectionError(HSError error)
        {
            _logDebug("onConnectionError()", String.format("Connection Listener - Error: %s", error.message));
            switch (_mCurrentState)
            {
                case STATE_CONNECTING:
                    _connectNext();
                    break;

                case STATE_DISCONNECTING:
                    _updateState(STATE_STOPPED);
                    _notifyStop();
                    break;
            }
        }
    };

    private final HSBleWrapper.DeviceInfoListener _mDeviceInfoListener = new HSBleWrapper.DeviceInfoListener() {
        // The listener is detached before the state check, so it is unset even when the result is
        // ignored, and the next device's search attaches it again.
        @Override
        public void onDeviceInfoFound(HSBleDevice device, byte[] cccBytes, byte[] staticValueBytes, byte[] propertyBytes)
        {
            _mBleWrapper.removeDeviceInfoListener();

            // Results arriving after a stop request are ignored
            switch (_mCurrentState)
            {
                case STATE_CONNECTING:
                    final String deviceUuid = device.getUuid();
                    // Whatever device object the wrapper returns replaces the collected entry for
                    // the same UUID; moving to the next device is left to the connection listener.
                    _mDetectedDevices.put(deviceUuid, device);
                    _notifyDeviceListUpdate(_getDeviceListFromServiceDetected());
                    break;
            }
        }

        @Override
        public void onDeviceInfoNotFound(HSBleDevice device)
        {
            _mBleWrapper.removeDeviceInfoListener();

            // Results arriving after a stop request are ignored
            switch (_mCurrentState)
            {
                case STATE_CONNECTING:
                    final String deviceUuid = device.getUuid();
                    _mDetectedDevices.put(deviceUuid, device);
                    _notifyDeviceListUpdate(_getDeviceListFromServiceDetected());
                    break;
            }
        }

        // An info error only detaches the listener; the device keeps its raw collected entry in
        // the list.
        @Override
        public void onDeviceInfoError(HSBleDevice device, HSError error)
        {
            _mBleWrapper.removeDeviceInfoListener();
        }
    };

    /**
     * Constructs a BLE device scan FSM
     * @param bleWrapper BLE wrapper
     * @param logger Logger
     */
    public HSBleDeviceScanFSM(HSBleWrapper bleWrapper, IHSLogger logger)
    {
        _mBleWrapper = bleWrapper;
        _mLogger = logger;
    }

    /**
     * Sets the callback that will be notified of FSM events
     * @param callback Output callback
     */
    public void setOutputCallback(HSBleDeviceScanCallback callback)
    {
        _mOutputCallback = callback;
    }

    /**
     * Starts collecting devices during a short period of time
     * @param timeoutInMs Timeout in milliseconds
     * @param scanRssiThreshold Devices with rssi below this threshold are not connected to
     */
    public void startScan(int timeoutInMs, int scanRssiThreshold)
    {
        // Calls in SCAN_STOPPING, CONNECTING or DISCONNECTING fall through the switch and do
        // nothing, with no callback.
        switch (_mCurrentState)
        {
            case STATE_IDLE:
                // Both maps are created fresh, and the listener and STARTED state are set before
                // the scan begins, so devices reported early are collected.
                _mRssiThreshold = scanRssiThreshold;
                _mCollectedDevices = new HashMap<>();
                _mDetectedDevices = new HashMap<>();
                _mBleWrapper.setScanListener(_mScanListener);
                _updateState(STATE_STARTED);
                _mBleWrapper.startDeviceScan(timeoutInMs);
                break;

            // Starting again while scanning reports inProgress through onError and leaves the
            // running scan as it is.
            case STATE_STARTED:
                final HSError.Types inProgress = HSError.Types.inProgress;
                _notifyError(new HSError(inProgress, "This operation has already started."));
                break;

            // From STOPPED, the collection is cleared and the state reset to IDLE; the recursive
            // call then takes the IDLE branch exactly once.
            case STATE_STOPPED:
                _mCollectedDevices = null;
                _updateState(STATE_IDLE);
                startScan(timeoutInMs, scanRssiThreshold);
                break;
        }
    }

    /**
     * Stops the device scan.
     * If a device is currently being inspected, waits for its disconnection.
     */
    public void stopScan()
    {
        switch (_mCurrentState)
        {
            case STATE_IDLE:
                _logError("stopScan()", "Device Scan has not started yet.");
                break;

            case STATE_STARTED:
                _logDebug("stopScan()", "Stopping device scan");
                _updateState(STATE_SCAN_STOPPING);
                _mBleWrapper.stopDeviceScan();
                break;

            case STATE_SCAN_STOPPING:
                _logDebug("stopScan()", "Stopping has already been requested.");
                break;

            // No disconnect is issued here; the FSM waits for the current device's disconnect,
            // loss or connection error event to reach STOPPED.
            case STATE_CONNECTING:
                _logDebug("stopScan()", "Waiting current device disconnection or timeout");
                _updateState(STATE_DISCONNECTING);
                break;

            case STATE_DISCONNECTING: // Stop has already been requested
                break;

            case STATE_STOPPED:
                _logError("stopScan()", "Device Scan has already stopped.");
                break;
        }
    }

    /**
     * Connects to next available device, stopping if there are no more
     */
    private void _connectNext()
    {
        // Needs _mCollectedDevicesIter, which only onStop in STARTED creates. Example with a
        // threshold of -80: a device at rssi -90 is only logged, stays out of _mDetectedDevices
        // and so stays listed in raw form; a named device at -70 that advertises an HS2 service is
        // connected and the method returns, waiting for connection events.
        BleDevice bleDevice;
        while( _mCollectedDevicesIter.hasNext() )
        {
            bleDevice = _mCollectedDevicesIter.next().getValue();
            if( bleDevice == null )
            {
                _logWarning("_connectNext()", "null device, skipping");
                continue;
            }

            if( bleDevice.getRssi() >= _mRssiThreshold )
            {
                // Devices without a name, without advertising data, or without an HS2 service are
                // marked as other right away and the loop moves on with no connection.
                if( bleDevice.getName() == null || bleDevice.getName().isEmpty() )
                {
                    _mDetectedDevices.put(bleDevice.getUuid(), HSBleDevice.createDetectedOther(bleDevice));
                    _notifyDeviceListUpdate(_getDeviceListFromServiceDetected());
                    continue;
                }

                BleAdvertisingData bleAdvData = bleDevice.getAdvData();
                if( bleAdvData == null )
                {
                    _mDetectedDevices.put(bleDevice.getUuid(), HSBleDevice.createDetectedOther(bleDevice));
                    _notifyDeviceListUpdate(_getDeviceListFromServiceDetected());
                    continue;
                }

                boolean isHomeDevice = false;
                for (String hs2TransportService : _hs2TransportServiceArray)
                {
                    if( bleAdvData.containsService(hs2TransportService) )
                    {
                        // This is a Zalvivan Homedevice - Let's connect to it!!
                        isHomeDevice = true;
                        break;
                    }
                }

                if( !isHomeDevice )
                {
                    // Not a HomeDevice, assign device as unknown
                    _mDetectedDevices.put(bleDevice.getUuid(), HSBleDevice.createDetectedOther(bleDevice));
                    _notifyDeviceListUpdate(_getDeviceListFromServiceDetected());
                    continue;
                }

                // Going to connect to next device
                _mBleWrapper.connectDevice(HSBleDevice.create(bleDevice));
                return;
            }
            else
            {
                String logName = bleDevice.getName() != null && !bleDevice.getName().isEmpty() ? bleDevice.getName() : bleDevice.getUuid();
                _logDebug("_connectNext()", String.format("Device named %s rssi %d is below rssi threshold (%d), skipping", logName, bleDevice.getRssi(), _mRssiThreshold));
            }
        }

        // Reached only when the iterator is exhausted without starting a connection, which ends
        // the whole walk.
        _updateState(STATE_STOPPED);
        _notifyStop();
    }

    /***
     * Retrieve the list of collected devices
     * Devices whose detection has not completed are listed as collected
     * @return List of devices
     */
    private synchronized List<HSBleDevice> _getDeviceListFromServiceDetected()
    {
        // Builds a new list on each call, in collected-map order, and for each UUID prefers the
        // detected entry. Example: collected A, B, C with only B detected gives [create(A),
        // detected B, create(C)]; it returns null only when there is no collection.
        if( _mCollectedDevices != null )
        {
            List<HSBleDevice> deviceList = new ArrayList<>();
            for( Map.Entry<String, BleDevice> entry: _mCollectedDevices.entrySet() )
            {
                String deviceUuid = entry.getKey();
                HSBleDevice detectedDevice =  null;
                if( _mDetectedDevices != null )
                {
                    detectedDevice = _mDetectedDevices.get(deviceUuid);
                }
                if( detectedDevice != null )
                {
                    deviceList.add(detectedDevice);
                }
                else
                {
                    deviceList.add(HSBleDevice.create(entry.getValue()));
                }
            }
            return deviceList;
        }

        return null;
    }

    /**
     * Sends the new list of devices to show it on the UI
     */
    private void _notifyDeviceListUpdate(List<HSBleDevice> deviceList)
    {
        if (_mOutputCallback != null)
        {
            _mOutputCallback.onUpdateDeviceList(deviceList);
        }
    }

    /**
     * Scan has been stopped
     */
    private void _notifyStop()
    {
        if (_mOutputCallback != null)
        {
            _mOutputCallback.onStopScan();
        }
    }

    /**
     * Operation terminated with an error
     * @param error Error
     */
    private void _notifyError(HSError error)
    {
        if (_mOutputCallback != null)
        {
            _mOutputCallback.onError(error);
        }
    }

    /**
     * Accepts null so the log lines in the listeners never fail on a missing device.
     */
    private static String _deviceToString(BleDevice device)
    {
        if( device == null )
        {
            return "(null)";
        }
        return String.format("%s: %s", device.getName(), device.getUuid());
    }

    /**
     * Changes state if it is not the same as the current one
     * @param newState New state
     */
    private void _updateState(int newState)
    {
        // Setting the current state again only logs it and leaves the value unchanged.
        if (_mCurrentState == newState)
        {
            _logDebug("updateState()", String.format("Remaining on same state %s", _stateToString(newState)));
            return;
        }

        _logDebug("updateState()", String.format("Changing state from %s to %s", _stateToString(_mCurrentState), _stateToString(newState)));
        _mCurrentState = newState;
    }

    /**
     * Uses logger to log FSM Debug messages
     * @param method Method Name
     * @param message Message
     */
    private void _logDebug(String method, String message)
    {
        // The logger is optional; with no logger, all three log helpers do nothing.
        if (_mLogger == null)
        { return; }

        _mLogger.debug(_TAG, method, message);
    }

    /**
     * Uses logger to log FSM Warning messages
     * @param method Method Name
     * @param message Message
     */
    private void _logWarning(String method, String message)
    {
        if (_mLogger == null)
        { return; }

        _mLogger.warning(_TAG, method, message);
    }

    /**
     * Uses logger to log FSM Error messages
     * @param method Method Name
     * @param message Message
     */
    private void _logError(String method, String message)
    {
        if (_mLogger == null)
        { return; }

        _mLogger.error(_TAG, method, message);
    }

    /**
     * Create a textual description for an state
     * @return State description
     */
    private static String _stateToString(int state)
    {
        // Values outside the six state constants map to STATE_UNKNOWN, so a bad state still prints
        // in transition logs.
        switch (state)
        {
            case STATE_CONNECTING: return "STATE_CONNECTING";
            case STATE_DISCONNECTING: return "STATE_DISCONNECTING";
            case STATE_IDLE: return "STATE_IDLE";
            case STATE_SCAN_STOPPING: return "STATE_SCAN_STOPPING";
            case STATE_STARTED: return "STATE_STARTED";
            case STATE_STOPPED: return "STATE_STOPPED";
        }

        return "STATE_UNKNOWN";
    }
}
