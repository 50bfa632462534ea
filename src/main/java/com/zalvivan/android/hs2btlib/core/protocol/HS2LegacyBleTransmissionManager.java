/*
 * Adapts a generic BLE transmission state machine to a legacy protocol that spreads each exchange
 * over three input characteristics of 20 bytes each. Outgoing messages are zero-padded to a
 * multiple of 60 bytes before the state machine writes them. Incoming chunks reported by the state
 * machine go to an inner accumulator, which decides when a complete response ending in CR LF is
 * passed to the delegate. Opening a connection first initialises the state machine with the
 * service description, and only its onInit callback then opens the connection to the stored
 * device. A lost connection or fatal error replaces the state machine with a fresh one wired to
 * the same callback.
 */
package com.zalvivan.android.hs2btlib.core.protocol;

import android.content.Context;
import android.os.Looper;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.application.HSConstants;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleTransmissionCallback;
import com.zalvivan.android.hs2btlib.core.transport.fsm.HSBleTransmissionFSM;
import com.zalvivan.android.hs2btlib.core.transport.model.HSBleService;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;
import com.zalvivan.android.hs2btlib.core.utils.ByteArrayHelper;
import com.zalvivan.android.hs2btlib.core.utils.Delayer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class HS2LegacyBleTransmissionManager implements IHSTransmissionManager {

    private static final boolean _debugEnabled = false;

    /**
     * Write type handed to every state machine built here: in the constructor, and again after a
     * lost connection or fatal error.
     */
    private static final int _CHARACTERISTIC_WRITE_TYPE = 1;

    /**
     * Bytes per chunk. Multiplied by the three input characteristics it gives the 60-byte block
     * used for padding and reported by getMtuMax.
     */
    private static final int HS2_LEGACY_MTU_SIZE = 20;
    private static final String HS2_LEGACY_SERVICE_NAME = "HS2 (OldComm) Ble Service";

    private static final String _TAG = HS2LegacyBleTransmissionManager.class.getSimpleName();

    /**
     * Reassembles one response from chunks that arrive in groups of three, with state shared
     * between feed and the timer callback on the main looper. The first ACK of a session is
     * delivered once an all-zero triplet follows it, or by the timer 200 ms after it ended without
     * one. After a zero triplet has confirmed an ACK, later ACKs are held until such a triplet
     * arrives.
     */
    private class HS1ResponseManager implements Delayer.DelayedClosure {

        /**
         * How long the first ACK of a session waits for an all-zero triplet before afterDelay
         * delivers it anyway.
         */
        private static final int NULL_TRIPLET_OBSERVATION_TIME_MS = 200;

        /**
         * Printable, CR and LF bytes gathered since the last reset. A delivery does not clear it,
         * so a second delivery before the next reset also carries the earlier bytes.
         */
        private ByteArrayOutputStream _mRcvdBytes;
        /**
         * Consecutive all-zero chunks in the current triplet. It is cleared every third chunk, so
         * it reaches 3 only when a whole aligned triplet is empty.
         */
        private int _mEmptyChunkCnt;
        private int _mChunkCnt;
        /**
         * Set from the first chunk after each reset: true when that chunk starts with "ACK\r".
         */
        private boolean _mIsAck;
        /**
         * True once the first ACK of the session has been delivered; after that, ACKs no longer
         * start the timer.
         */
        private boolean _mIsFirstAckObserved;
        /**
         * Set when an ACK was confirmed by a zero triplet; later ACK triplets are then skipped
         * until a zero triplet arrives.
         */
        private boolean _mIsNullTripledExpected;
        private Delayer _mTimer;

        HS1ResponseManager(Looper looper){
            _mTimer = new Delayer(looper);
            initSession();
        }

        /**
         * Called on each openConnection; it clears the per-connection ACK flags as well as the
         * buffer state.
         */
        void initSession() {
            _mIsFirstAckObserved = false;
            _mIsAck = false;
            _mIsNullTripledExpected = false;
            reset();
        }

        /**
         * Called before each write: it drops buffered bytes and restarts chunk counting, so the
         * next chunk decides ACK versus response. It also cancels a pending ACK timer.
         */
        void reset() {
            _mRcvdBytes = new ByteArrayOutputStream();
            _mChunkCnt = 0;
            _mEmptyChunkCnt = 0;
            _mTimer.discard();
        }

        /**
         * Runs on the main looper after an ACK ended in CR LF without a zero triplet. The flag
         * check stops a second delivery when a zero triplet already delivered the ACK.
         */
        @Override
        public void afterDelay() {
            // several ACK response without triplet observed, return complete accumulated response
            if(_mIsAck && !_mIsFirstAckObserved)
            {
                _mIsFirstAckObserved = true;
                _mIsNullTripledExpected = false;
                _notifyOnMessageRead(_mRcvdBytes.toByteArray());
            }
        }

        /**
         * Example: an ACK arrives in three chunks whose bytes end in CR LF, so the third call
         * schedules the timer and returns. If the next three chunks are all zero, the sixth call
         * sees an empty count of 3, cancels the timer, marks the ACK observed and delivers it,
         * since zeros leave the buffer still ending in CR LF. A non-ACK response is delivered at
         * the first multiple-of-three chunk where the buffer ends in CR LF.
         */
        public void feed(byte[] chunk) {
            // determine ACK or response by reading the first four chars
            if(_mChunkCnt == 0) {
                if(ByteArrayHelper.startsWithSequence(chunk, "ACK\r")) {
                    _mIsAck = true;
                } else {
                    _mIsAck = false;
                }
            }

            //* valid chunk is either filled with valid chars or completely '0'
            //* use a counter to check whether three response are successive 0 filled
            boolean isEmptyElement = true;
            // Printable bytes, CR and LF are kept. Zero bytes are dropped and leave the chunk
            // counted as empty. Any other byte is dropped but marks the chunk non-empty. A
            // zero-length chunk counts as empty.
            for(byte c : chunk)
            {
                if(_isValidAsciiByte(c))
                {
                    isEmptyElement=false;
                    _mRcvdBytes.write(c);
                }
                else if(c != 0)
                {
                    isEmptyElement = false;
                }
            }

            if(isEmptyElement) {
                ++_mEmptyChunkCnt;
            } else {
                _mEmptyChunkCnt = 0;
            }
            ++_mChunkCnt;

            // ACK response zeroed triplet observed
            boolean emptyPackageExpected = (_mEmptyChunkCnt == 3);

            // check for complete response every third write value call
            if((_mChunkCnt % 3) == 0) {
                // Clearing here keeps the count per triplet, so zero chunks spread across two
                // triplets never add up to 3.
                _mEmptyChunkCnt = 0;

                // ACK response waiting for empty triplet
                if(_mIsAck && _mIsNullTripledExpected && !emptyPackageExpected)
                    return;

                // The whole buffer since the last reset is checked, so a response split over
                // several triplets completes only when its last triplet leaves CR LF at the end.
                byte[] compl = _mRcvdBytes.toByteArray();

                if(ByteArrayHelper.endsWithSequence(compl, "\r\n")) {
                    if(!_mIsFirstAckObserved && _mIsAck) {
                        if(emptyPackageExpected) {
                            _mTimer.discard();
                            _mIsNullTripledExpected = true;
                        }
                        else{
                            _mTimer.executeAfterDelayOf(NULL_TRIPLET_OBSERVATION_TIME_MS, this);
                            return;
                        }

                        // Reached only through the zero-triplet branch; later ACKs in the session
                        // skip the timer logic.
                        _mIsFirstAckObserved = true;
                    }

                    _notifyOnMessageRead(compl);
                }
            }
        }
    }

    /**
     * Both open-error paths clear the stored device. An inProgress error is only logged; any other
     * type reaches the delegate.
     */
    private final HSBleTransmissionCallback _mMainCallback = new HSBleTransmissionCallback() {
        @Override
        public void onInit() {
            // Uses the device stored by openConnection, so an open error or close reported before
            // this point leaves nothing to connect.
            _mFsm.openConnection(_mCurrentDevice);
        }

        @Override
        public void onInitError(HSError error) {
            _mCurrentDevice = null;
            switch (error.type) {
                case inProgress:
                    _logError("Open Connection", error.message);
                    break;
                default:
                    _notifyOnOpenConnectionError(error);
                    break;
            }
        }

        @Override
        public void onConnectionOpen() {
            _notifyOnConnectionOpen();
        }

        @Override
        public void onOpenConnectionError(HSError error) {
            _mCurrentDevice = null;
            switch (error.type) {
                case inProgress:
                    _logError("Open Connection", error.message);
                    break;
                default:
                    _notifyOnOpenConnectionError(error);
                    break;
            }
        }

        @Override
        public void onMessageRead(byte[] message) {
            // Each chunk goes to the accumulator, which decides when the delegate sees a message.
            _mResponseManager.feed(message);
        }

        @Override
        public void onMessageWritten(byte[] message) {
            _notifyOnMessageWritten(message);
        }

        @Override
        public void onWriteMessageError(HSError error) {
            _notifyOnWriteMessageError(error);
        }

        @Override
        public void onConnectionClosed() {
            _mCurrentDevice = null;
            _notifyOnConnectionClosedSuccessfully();
        }

        @Override
        public void onCloseConnectionError(HSError error) {
            _logError("Close Connection", error.message);
        }

        @Override
        public void onConnectionLost() {
            _mCurrentDevice = null;
            // The old state machine is abandoned and a new one is wired to the same callback, so
            // the next openConnection starts from its initial state.
            _mWrapper.discardTransmission();
            _mFsm = new HSBleTransmissionFSM(_mWrapper, _CHARACTERISTIC_WRITE_TYPE, _mLogger);
            _mFsm.setOutputCallback(_mMainCallback);
            HSError error = new HSError("Ble Connection Lost!");
            _notifyOnConnectionClosedUnexpectedly(error);
        }

        @Override
        public void onFatalError(HSError error) {
            _mCurrentDevice = null;
            _mWrapper.discardTransmission();
            _mFsm = new HSBleTransmissionFSM(_mWrapper, _CHARACTERISTIC_WRITE_TYPE, _mLogger);
            _mFsm.setOutputCallback(_mMainCallback);
            _notifyOnConnectionClosedUnexpectedly(error);
        }
    };

    private HS1ResponseManager _mResponseManager;
    private IHSTransmissionDelegate _mDelegate;
    private HSBleDevice _mCurrentDevice;
    private HSBleTransmissionFSM _mFsm;
    private final HSBleWrapper _mWrapper;
    private final IHSLogger _mLogger;
    private final HSBleService _mBleService;

    /**
     * Costructor for transmission manager.
     *
     * @params  bleWrapper  BLE wrapper.
     */
    public HS2LegacyBleTransmissionManager(Context context, HSBleWrapper bleWrapper, IHSLogger logger) {

        _mLogger = logger;
        _mWrapper = bleWrapper;
        _mFsm = new HSBleTransmissionFSM(_mWrapper, _CHARACTERISTIC_WRITE_TYPE, _mLogger);
        _mFsm.setOutputCallback(_mMainCallback);

        _mBleService = new HSBleService(HS2_LEGACY_SERVICE_NAME, HS2ProtocolsConstants.HS2_LEGACY_SERVICE_UUID);
        _setupService();

        // The accumulator's timer runs on the application's main looper.
        _mResponseManager = new HS1ResponseManager(context.getMainLooper());
    }

    private void _setupService() {
        // Three input characteristics; their count multiplies the 20-byte chunk size in
        // writeMessage and getMtuMax.
        String[] inUuids = { HS2ProtocolsConstants.HS2_LEGACY_INPUT_CHARACTERISTIC_0_UUID,
                HS2ProtocolsConstants.HS2_LEGACY_INPUT_CHARACTERISTIC_1_UUID,
                HS2ProtocolsConstants.HS2_LEGACY_INPUT_CHARACTERISTIC_2_UUID};
        _mBleService.setInputCharacteristicUuidList(inUuids);
        String[] outUuids = {HS2ProtocolsConstants.HS2_LEGACY_OUTPUT_CHARACTERISTIC_0_UUID,
                HS2ProtocolsConstants.HS2_LEGACY_OUTPUT_CHARACTERISTIC_1_UUID,
                HS2ProtocolsConstants.HS2_LEGACY_OUTPUT_CHARACTERISTIC_2_UUID};
           _mBleService.setOutputCharacteristicUuidList(outUuids);
    }

    @Override
    public void setDelegate(IHSTransmissionDelegate delegate) {

        _mDelegate = delegate;
    }

    @Override
    public void openConnection(HSBleDevice device) {

        // Clears ACK tracking for the new session before the state machine starts.
        _mResponseManager.initSession();
        _mCurrentDevice = device;
        _mFsm.init(_mBleService, HS2_LEGACY_MTU_SIZE);
    }

    @Override
    public void writeMessage(byte[] message) {

        //* pad message with 0s up to a multiple of BFC-1 chunk size
        int requiredBfc1Size = HS2_LEGACY_MTU_SIZE * _mBleService.getInputCharacteristicUuidList().size();
        // Example: a 25-byte message gives remains 25 and is copied to 60 bytes with 35 trailing
        // zeros. A 60-byte or empty message gives remains 0 and is sent unchanged.
        int remains = (message.length % requiredBfc1Size);
        byte[] paddedMsg;
        if( remains > 0)
        {
            paddedMsg = Arrays.copyOf(message, message.length + requiredBfc1Size - remains);
        }
        else {
            paddedMsg = message;
        }

        // Reset before the write, so the reply's first chunk decides ACK versus response and
        // starts from an empty buffer.
        _mResponseManager.reset();

        _mFsm.writeMessage(paddedMsg);
    }

    @Override
    public HSBleDevice getConnectedDevice() {

        return _mCurrentDevice;
    }

    @Override
    public void closeConnection() {

        _mFsm.closeConnection();
    }

    @Override
    public int getMtuMax() {

        // The same 60-byte block that writeMessage pads to.
        return HS2_LEGACY_MTU_SIZE * _mBleService.getInputCharacteristicUuidList().size();
    }

    private void _logDebug(String intent, String context) {

        if (_mLogger == null)
            return;

        _mLogger.debug(_TAG, intent, context);
    }

    private void _logError(String intent, String context) {

        if (_mLogger == null)
            return;

        _mLogger.error(_TAG, intent, context);
    }

    private void _notifyOnConnectionOpen() {

        if (_mDelegate == null)
            return;

        _mDelegate.onConnectionOpen();
    }

    private void _notifyOnOpenConnectionError(HSError error) {

        if (_mDelegate == null)
            return;

        _mDelegate.onOpenConnectionError(error);
    }

    private void _notifyOnMessageRead(byte[] message) {

        if (_mDelegate == null)
            return;

        _mDelegate.onMessageRead(message);
    }

    private void _notifyOnMessageWritten(byte[] message) {

        if (_mDelegate == null)
            return;

        _mDelegate.onMessageWritten(message);
    }

    private void _notifyOnWriteMessageError(HSError error) {

        if (_mDelegate == null)
            return;

        _mDelegate.onWriteMessageError(error);
    }

    private void _notifyOnConnectionClosedSuccessfully() {

        if (_mDelegate == null)
            return;

        _mDelegate.onConnectionClosedSuccessfully();
    }

    private void _notifyOnConnectionClosedUnexpectedly(HSError error) {

        if (_mDelegate == null)
            return;

        _mDelegate.onConnectionClosedUnexpectedly(error);
    }

    /*
     * check for printable character or line breaks.
     * carriage return and line feed are required to detect boundaries between response and triplets
     */
    static boolean _isValidAsciiByte(byte b) {
        // Java bytes are signed, so values 0x80 and above are negative and rejected. Zero is
        // rejected here and treated as padding by feed.
        return (0x20 <= b && b <= 0x7E) || (b == 0x0D || b == 0x0A);
    }

    @Override
    public int getProtocolId() {
        return HSConstants.TYPE_BLE_OLD;
    }
}
