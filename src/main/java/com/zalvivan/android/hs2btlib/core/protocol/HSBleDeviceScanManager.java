package com.zalvivan.android.hs2btlib.core.protocol;

import android.content.Context;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleDeviceScanCallback;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleDeviceScanFSM;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;
import com.zalvivan.android.hs2btlib.core.utils.Delayer;

import java.util.List;

/**
 * Ble Device Scan Manager.
 */
public class HSBleDeviceScanManager {

    /* main callback for all fsm events */
    private final HSBleDeviceScanCallback _mMainCallback = new HSBleDeviceScanCallback() {

        @Override
        public void onUpdateDeviceList(List<HSBleDevice> deviceList) {
            _notifyOnUpdateDeviceList(deviceList);
        }

        @Override
        public void onStopScan() {
            _notifyOnStopScan();
            // Until stopScan, the next scan is triggered once the interval has passed.
            if (_mScanRequested) {
                _mRescanTimer.executeAfterDelayOf(_mScanIntervalMs, _mRescanClosure);
            }
        }

        // inProgress errors are only logged. Every other error type is forwarded to the delegate.
        @Override
        public void onError(HSError error) {
            switch (error.type) {
                case inProgress:
                    _logError("Start Scan", error.message);
                    break;
                default:
                    _notifyOnScanError(error);
                    break;
            }
        }
    };

    /* listeners */

    private final HSBleWrapper.AdapterStateListener _mAdapterStateListener = new HSBleWrapper
            .AdapterStateListener() {

        @Override
        public void onAdapterStateChange(boolean enabled) {
            _notifyOnAdatperStateChange(enabled);
        }
    };

    /* delegate, callbacks and observers */

    private IHSDeviceScanDelegate _mDelegate;
    /**
     * Created once in the constructor and kept for the manager's lifetime. Start and stop requests
     * go straight to it.
     */
    private final HSBleDeviceScanFSM _mFsm;

    /* repeated scans: duration and interval of the last startScan, pending until stopScan */

    private final Delayer _mRescanTimer;
    private boolean _mScanRequested = false;
    private int _mScanDurationMs;
    private int _mScanIntervalMs;

    private final Delayer.DelayedClosure _mRescanClosure = new Delayer.DelayedClosure() {
        @Override
        public void afterDelay() {
            _mFsm.startScan(_mScanDurationMs, HSBleDeviceScanFSM.NO_RSSI_THRESHOLD);
        }
    };

    /* hardware & settings */

    private final HSBleWrapper _mWrapper;
    private final IHSLogger _mLogger;

    /* internal */

    private final static String _Tag = HSBleDeviceScanManager.class.getSimpleName();

    /* initialization */

    /**
     * Constructor for ble device scan manager.
     *
     * @param context the Android Context used to initialize the device scan manager.
     * @param bleWrapper the HSBleWrapper used to setup hardware and receive system callbacks.
     */
    public HSBleDeviceScanManager(Context context, HSBleWrapper bleWrapper, IHSLogger logger) {

        // initialize hardware
        _mLogger = logger;
        _mWrapper = bleWrapper;
        // Adapter state changes are forwarded to the delegate from construction on, whether or not
        // a scan is running.
        _mWrapper.setAdapterStateListener(_mAdapterStateListener);

        // initialize engine
        _mFsm = new HSBleDeviceScanFSM(_mWrapper, _mLogger);
        // FSM events reach the delegate only through _mMainCallback, so this must be set before
        // any scan starts.
        _mFsm.setOutputCallback(_mMainCallback);
        _mRescanTimer = new Delayer(context.getMainLooper());
    }

    /**
     * Setup the device scan manager.
     *
     * @return the setup result code of the wrapper.
     */
    public int setup() {
        // note: add missing code to this method to extend setup operation in child implementation
        return _mWrapper.setup();
    }

    /**
     * Shutdown the device scan manager.
     */
    public void shutdown() {
        // note: add missing code to this method to extend shutdown operation in child implementation
        _mWrapper.shutdown();
    }

    /**
     * Set the delegate used to receive manager output events.
     *
     * @param delegate the delegate.
     */
    public void setDelegate(IHSDeviceScanDelegate delegate) {

        _mDelegate = delegate;
    }

    /**
     * Start nearby devices scan for defined time interval, triggered again after each interval
     * until stopScan.
     *
     * @param scanDurationMs scanning timeout in milliseconds.
     * @param scanIntervalMs time in milliseconds from the end of a scan to the next one.
     */
    public void startScan(int scanDurationMs, int scanIntervalMs) {
        // note: add missing code in child implementation to extend start operation
        _mScanRequested = true;
        _mScanDurationMs = scanDurationMs;
        _mScanIntervalMs = scanIntervalMs;
        _mFsm.startScan(scanDurationMs, HSBleDeviceScanFSM.NO_RSSI_THRESHOLD);
    }

    /**
     * Stop current device scan operation.
     */
    public void stopScan() {
        // note: add missing code in child implementation to extend stop operation
        _mScanRequested = false;
        _mRescanTimer.discard();
        _mFsm.stopScan();
    }

    /**
     * Get device bluetooth adapter state.
     *
     * @return the adapter state.
     */
    public int getAdapterState() {

        return _mWrapper.getAdapterState();
    }

    /**
     * Set the device bluetooth adapter state.
     *
     * @param state adapter new state.
     * @return true if state has been correctly changed.
     */
    public boolean setAdapterState(boolean state) {
        // note: add missing code in child implementation to extend set adapter state
        return _mWrapper.setAdapterState(state);
    }

    /* logger methods */

    private void _logError(String action, String problem) {
        if (_mLogger == null)
            return;

        _mLogger.error(_Tag, action, problem);
    }

    /* notifications */

    private void _notifyOnUpdateDeviceList(List<HSBleDevice> deviceList) {

        // Events are dropped silently while no delegate is set, here and in the other notify
        // methods.
        if (_mDelegate == null)
            return;

        _mDelegate.onUpdateDeviceList(deviceList);
    }

    private void _notifyOnStopScan() {
        if (_mDelegate == null)
            return;

        _mDelegate.onStopScan();
    }

    private void _notifyOnScanError(HSError error) {

        if (_mDelegate == null)
            return;

        _mDelegate.onScanError(error);
    }

    private void _notifyOnAdatperStateChange(boolean newState) {

        if (_mDelegate == null)
            return;

        _mDelegate.onAdapterStateChange(newState);
    }
}
