/*
 * Drives a firmware upload to a connected device over an HSTransmissionService as a phase-driven
 * state machine. startUpload registers this object as a transmission listener and writes the first
 * command. Each later step happens in _onAckOk or _onAckErr, which run only once both the
 * write-completed event and the device's reply for the current message have arrived, in either
 * order. Every write arms a timeout that is treated as an error reply. The firmware is cut into
 * chunks sent one per acknowledgement, in hex or binary format, and binary mode is left with an
 * exit command before the listener hears onUploadFinished.
 */
package com.zalvivan.android.hs2btlib.core.application.firmwareHandler;

import com.zalvivan.android.hs2btlib.common.HSException;
import com.zalvivan.android.hs2btlib.common.HSTransmissionService;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.application.HSConstants;
import com.zalvivan.android.hs2btlib.core.utils.Delayer;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public class HSFirmwareUploader implements HSTransmissionService.OnTransmissionListener {

    /**
     * Error codes passed to onUploadError; the second is reported when the retry limit is passed
     * in any phase other than binary upload.
     */
    public static final int UPLOAD_ERROR_FW_DATA_CORRUPTED = 1;
    public static final int UPLOAD_ERROR_TOO_MANY_TRIES = 2;

    public static final int HSFirmwareUploaderResponseOK = 0;
    public static final int HSFirmwareUploaderResponseNotConnected = 1;
    public static final int HSFirmwareUploaderResponseFwPartNotAvailable = 2;
    public static final int HSFirmwareUploaderResponseWrongArgument = 3;

    public static final int UPLOAD_TYPE_BL = 0;
    public static final int UPLOAD_TYPE_APP = 1;

    /**
     * Count of valid upload types, so uploadType must lie in [0, 2); the field also holds this
     * value as the "no type selected" marker while idle.
     */
    private static final int _UPLOAD_TYPE_CNT = 2;

    /**
     * Records which half of a message exchange arrived first, the write completion or the device
     * reply, since either order is possible.
     */
    private static final int PEER_EVT_NONE = 0;
    private static final int PEER_EVT_RECEIVED_ACK_OK_FIRST = 1;
    private static final int PEER_EVT_RECEIVED_NACK_FIRST = 2;
    private static final int PEER_EVT_WRITTEN_FIRST = 3;

    /**
     * Upload phases; the phase decides what an ACK advances to and which message an error resends.
     */
    private static final int _phaseIdle = 0;
    private static final int _phaseSendConEnl = 1;
    private static final int _phaseSendSwitchToUpdateMode = 2;
    private static final int _phaseSwitchToBin = 3;
    private static final int _phaseUploadingHex = 4;
    private static final int _phaseUploadingBin = 5;
    private static final int _phaseExitBin = 6;
    private static final int _phaseExitBinError = 7;

    /**
     * Each written message must get a reply within 10 s; otherwise the timeout is handled as an
     * error reply.
     */
    private static final long TIMEOUT_MILLIS  = 10000;
    private static final String CMD_STRING = "CMD";
    /**
     * Error replies allowed in a row for one message; the counter is cleared on every ACK.
     */
    private static final int RETRIES_MAX = 5;
    private static final byte[] CMD_CONNECT_EXTENDED_NOLIST = "CON ENL\r\n".getBytes();
    private static final byte[] CMD_SWITCH_TO_UPDATE_MODE =  (CMD_STRING + " " + HSConstants.CMD_CODE_ENTER_UPD_M + "\r\n").getBytes();
    private static final byte[] CMD_SWITCH_TO_BIN_MODE = (CMD_STRING + " " + HSConstants.CMD_CODE_ENTER_BIN_TRSP + "\r\n").getBytes();
    private static final byte[] CMD_EXIT_BIN_MODE = {0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * A reply counts as an ACK only when its first three bytes match this pattern.
     */
    private static final byte[] ACK_MSG_STARTPATTERN = "ACK".getBytes();

    private static byte[] fakePayload = {0x01, 0x34, 0x00, 0x5c , 0x00 , 0x00 , 0x46, 0x2d,0x00 , 0x00    , 0x00    , 0x00   , 0x00,   0x02 ,     -6,   0x00,0x0a ,     0x00,   0x02  ,   0x00,   0x07  ,   0x00, -122,
            0x1d,  -34,   0x1d,  0x14,   0x00,   0x14,   0x00,   0x14,   0x00,   0x14,   0x00,   0x14,   0x00,   0x14,   0x00,   0x14,   0x00,   0x14,   0x00,   -34,  0x6b,  0x33, 0x00, 0x11,  0x6c,  -14,   0x00,   0x03,
            0x6d, 0x0f,0x00,  0x12, 0x6d, 0x0d, 0x00,  0x1f,0x6d};

    /**
     * Callbacks to the owner of the upload. Both onUploadError and onUnexpectedDisconnection
     * follow _abort, so onUploadFinished(false) arrives before them.
     */
    public interface OnUploaderListener {
        void onProgress(int sentChunksCnt,int totalChunksCnt);
        void onUnexpectedDisconnection();
        void onUploadError(int errorCode);
        void onUploadFinished(boolean success);
    }

    /**
     * Index of the next chunk to send, which equals the number of chunks already acknowledged.
     */
    private int _mChunkCnt;
    private List<byte[]> _mFwChunks;
    private HSFirmware _mFw;
    private final HSTransmissionService _mTransmissionService;
    private final OnUploaderListener _mListener;
    private final Delayer _mDelayer;
    private int _mPhase;
    private int _mRetriesCnt;
    private int _mUploadType;
    private boolean _mIsTryBin;
    /**
     * Guards only adding and removing this listener on the transmission service; no other state is
     * protected by it.
     */
    private final Object _mTransmissionServiceLock;
    private int _mLastPeerEvt;
    private final IHSLogger _mLogger;
    private static final String _TAG = HSFirmwareUploader.class.getName();

    public HSFirmwareUploader(HSTransmissionService transmissionService, OnUploaderListener listener,IHSLogger logger) {
        _mLogger = logger;
        _mTransmissionService = transmissionService;
        _mListener = listener;
        // The timeout scheduler is built on the context's main looper.
        _mDelayer = new Delayer(transmissionService.getContext().getMainLooper());
        _mPhase = _phaseIdle;
        _mFwChunks = null;
        _mFw = null;
        _mChunkCnt = 0;
        _mUploadType = _UPLOAD_TYPE_CNT;
        _mTransmissionServiceLock = new Object();
        _mLastPeerEvt = PEER_EVT_NONE;
    }

    public int startUpload(HSFirmware fw,boolean isTryToUploadBin,int uploadType) {
        return startUpload(fw,isTryToUploadBin,uploadType,false);
    }

    /**
     * Returns right after the first write; the outcome of the upload comes only through the
     * listener. With sendConnectExtendedNoList the CON ENL command goes first, and its ACK leads
     * to the switch to update mode.
     */
    public int startUpload(HSFirmware fw,boolean isTryToUploadBin,int uploadType,boolean sendConnectExtendedNoList) {

        if (!_mTransmissionService.isConnected()) {
            return HSFirmwareUploaderResponseNotConnected;
        }

        // Example: UPLOAD_TYPE_APP (1) passes, while 2 or -1 returns WrongArgument before any
        // state changes.
        if (uploadType < UPLOAD_TYPE_BL || uploadType >= _UPLOAD_TYPE_CNT) {
            return HSFirmwareUploaderResponseWrongArgument;
        }

        _mUploadType = uploadType;
        _mFw = fw;
        _mIsTryBin = isTryToUploadBin;

        // Registration must come before the first write, or the write-completed event and reply
        // for it would not reach this object.
        synchronized (_mTransmissionServiceLock){
            _mTransmissionService.addOnTransmissionListener(this);
        }

        if (!sendConnectExtendedNoList) {
            _mPhase = _phaseSendSwitchToUpdateMode;
            _writeMessage(CMD_SWITCH_TO_UPDATE_MODE);
        } else {
            //SEND CON ENL COMMAND AND WAIT FOR SWITCH_TO_UPDATE_MODE
            _mPhase = _phaseSendConEnl;
            _writeMessage(CMD_CONNECT_EXTENDED_NOLIST);
        }

        return HSFirmwareUploaderResponseOK;
    }

    public void stopUpload() {
        synchronized (_mTransmissionServiceLock){
            _mTransmissionService.removeOnTransmissionListener(this);
        }

        _abort();
    }

    private void _onAckOk() {

        // Any ACK ends the current step, so the retry budget starts fresh for the next message.
        _mRetriesCnt = 0;

        switch (_mPhase) {

            case _phaseSendConEnl:
                //GO TO SWITCH TO UPDATE MODE
                _mPhase = _phaseSendSwitchToUpdateMode;
                _writeMessage(CMD_SWITCH_TO_UPDATE_MODE);
                break;

            case _phaseSendSwitchToUpdateMode:
                // With _mIsTryBin the device is first asked for binary mode; an error reply to
                // that request falls back to hex in _onAckErr.
                if (_mIsTryBin) {
                    _mPhase = _phaseSwitchToBin;
                    _writeMessage(CMD_SWITCH_TO_BIN_MODE);
                } else {
                    //UPLOAD HEX FIRST PACKET
                    _startChunks(_phaseUploadingHex, HSFirmware.CHUNK_FORMAT_HEX);
                }
                break;

            case _phaseSwitchToBin:
                //GO TO BIN MODE
                _startChunks(_phaseUploadingBin, HSFirmware.CHUNK_FORMAT_BIN);
                break;

            case _phaseUploadingHex:
            case _phaseUploadingBin: {

                // Example with 4 chunks: the ACK for chunk 0 makes the count 1, reports progress 1
                // of 4 and sends chunk 1; the ACK for chunk 3 makes it 4 and ends the loop.
                _mChunkCnt++;

                _mListener.onProgress(_mChunkCnt,_mFwChunks.size());

                if (_mChunkCnt < _mFwChunks.size()) {
                    //UPLOAD NEXT CHUNK
                    _writeMessage(_mFwChunks.get(_mChunkCnt));
                } else {

                    boolean isDownloadSuccessful = true;
                    // Hex uploads finish on the last chunk's ACK. Binary uploads must first leave
                    // binary mode, and their result is reported only after the exit command is
                    // acknowledged.
                    if (_mPhase == _phaseUploadingHex) {
                        _mPhase = _phaseIdle;
                        _mListener.onUploadFinished(isDownloadSuccessful);
                        synchronized (_mTransmissionServiceLock){
                            _mTransmissionService.removeOnTransmissionListener(this);
                        }
                    } else {
                        _mPhase = _phaseExitBin;
                        _writeMessage(CMD_EXIT_BIN_MODE);
                    }
                }

                break;
            }

            case _phaseExitBin:
            case _phaseExitBinError: {

                // Both exit phases end the same way; only an exit reached after the last chunk
                // reports success, while one sent after exhausting retries reports failure.
                boolean isDownloadSuccessful = _mPhase == _phaseExitBin;
                _mPhase = _phaseIdle;
                _mListener.onUploadFinished(isDownloadSuccessful);
                synchronized (_mTransmissionServiceLock){
                    _mTransmissionService.removeOnTransmissionListener(this);
                }

                break;
            }

            default:
                break;
        }
    }

    private void _onAckErr() {

        // An error reply to the switch-to-binary command is not counted as a retry. The upload
        // falls back to hex mode instead, through the same chunking as the hex path in _onAckOk.
        if (_mPhase == _phaseSwitchToBin) {
            _startChunks(_phaseUploadingHex, HSFirmware.CHUNK_FORMAT_HEX);
            return;
        }

        // The counter is checked after incrementing, so errors 1 to 5 resend the same message and
        // the sixth gives up.
        _mRetriesCnt++;

        //IS RETRY ALLOWED?
        if (_mRetriesCnt > RETRIES_MAX) {

            // During binary upload the device is still in binary mode, so instead of aborting it
            // is sent the exit command with a fresh retry budget, and the ACK to that command
            // reports onUploadFinished(false).
            if (_mPhase == _phaseUploadingBin) {
                //RETRY EXCEEDED, EXIT BIN MODE AND EXIT
                _mRetriesCnt = 0;
                _mPhase = _phaseExitBinError;
                _writeMessage(CMD_EXIT_BIN_MODE);
            } else {
                _abort();
                _mListener.onUploadError(UPLOAD_ERROR_TOO_MANY_TRIES);
            }

            return;
        }

        //RETRY...
        switch (_mPhase) {

            case _phaseSendConEnl:
                _writeMessage(CMD_CONNECT_EXTENDED_NOLIST);
                break;

            case _phaseSendSwitchToUpdateMode:
                _writeMessage(CMD_SWITCH_TO_UPDATE_MODE);
                break;

            case _phaseSwitchToBin:
                _writeMessage(CMD_SWITCH_TO_BIN_MODE);
                break;

            case _phaseUploadingBin:
            case _phaseUploadingHex:
                // The failed chunk is resent at the same index, since the index only advances on
                // an ACK.
                _writeMessage(_mFwChunks.get(_mChunkCnt));
                break;

            case _phaseExitBin:
            case _phaseExitBinError:
                _writeMessage(CMD_EXIT_BIN_MODE);
                break;

            default:
                break;
        }

    }

    /**
     * Enters an uploading phase: cuts the selected part into chunks of the given format and sends
     * the first one. A null or empty chunk list counts as corrupt data. _abort has already
     * reported onUploadFinished(false) by the time onUploadError is sent.
     */
    private void _startChunks(int phase, int format) {
        _mPhase = phase;
        _mChunkCnt = 0;
        //CREATE CHUNKS
        List<byte[]> fwChunks;
        if (_mUploadType == UPLOAD_TYPE_APP) {
            fwChunks = _mFw.createApplicationChunks(_mTransmissionService.getMtuMax(), format);
        } else {
            fwChunks = _mFw.createBootloaderChunks(_mTransmissionService.getMtuMax(), format);
        }
        if (fwChunks != null && !fwChunks.isEmpty()) {
            _mFwChunks = fwChunks;
            //SEND FIRST CHUNK
            _writeMessage(_mFwChunks.get(_mChunkCnt));
        } else {
            _abort();
            _mListener.onUploadError(UPLOAD_ERROR_FW_DATA_CORRUPTED);
        }
    }

    /**
     * Prefix match: a reply of "ACK" followed by more text is an ACK, while anything shorter than
     * three bytes or starting differently is an error.
     */
    private boolean _isAck(byte[] message) {
        if (message.length >= ACK_MSG_STARTPATTERN.length) {
            return Arrays.equals(Arrays.copyOf(message,ACK_MSG_STARTPATTERN.length),ACK_MSG_STARTPATTERN);
        } else {
            return false;
        }
    }

    private void _writeMessage(byte[] message) {

        // Clears the pairing state so this message's write event and reply are matched only with
        // each other.
        _mLastPeerEvt = PEER_EVT_NONE;

        // The timeout is cancelled in onMessageReadEvent when any reply arrives, and in _abort; a
        // write-completed event alone does not cancel it.
        _mDelayer.executeAfterDelayOf(TIMEOUT_MILLIS,new Delayer.DelayedClosure() {
            @Override
            public void afterDelay() {
                _logError("Cmd Timer","Timeout exception!");
                _onAckErr();
            }
        });

        _mTransmissionService.writeMessage(message);

    }

    /**
     * Resets all upload state to idle, unregisters this listener and always reports
     * onUploadFinished(false), even if no upload was running.
     */
    private synchronized void _abort() {
        _mDelayer.discard();
        _mPhase = _phaseIdle;
        _mFwChunks = null;
        _mFw = null;
        _mChunkCnt = 0;
        _mRetriesCnt = 0;
        _mUploadType = _UPLOAD_TYPE_CNT;

        synchronized (_mTransmissionServiceLock){
            _mTransmissionService.removeOnTransmissionListener(this);
        }

        _mListener.onUploadFinished(false);
    }



    @Override
    public void onOpenConnectionErrorEvent(HSException e) {
        //NOTHING TO DO
    }

    @Override
    public void onConnectionOpenEvent() {
        //NOTHING TO DO
    }

    @Override
    public void onMessageReadEvent(byte[] bytes) {

        // Any reply, ACK or not, stops the timeout for the current message.
        _mDelayer.discard();

        if (_isAck(bytes)) {

            // The reply is acted on only once the write has completed; otherwise it is recorded
            // and handled when onMessageWrittenEvent fires.
            if (_mLastPeerEvt == PEER_EVT_WRITTEN_FIRST) {
                _onAckOk();
            } else {
                _mLastPeerEvt = PEER_EVT_RECEIVED_ACK_OK_FIRST;
            }

        } else {

            if (_mLastPeerEvt == PEER_EVT_WRITTEN_FIRST) {
                _logError("Message Read",String.format("Ack error: %s",new String(bytes, Charset.defaultCharset())));
                _onAckErr();
            } else {
                _mLastPeerEvt = PEER_EVT_RECEIVED_NACK_FIRST;
            }
        }
    }

    @Override
    public void onMessageWrittenEvent(byte[] bytes) {

        // Completes the pairing started by an early reply; with no reply yet, the write is
        // recorded for onMessageReadEvent.
        if (_mLastPeerEvt == PEER_EVT_RECEIVED_ACK_OK_FIRST) {
            _onAckOk();
        } else if (_mLastPeerEvt == PEER_EVT_RECEIVED_NACK_FIRST) {
            _onAckErr();
        } else {
            _mLastPeerEvt = PEER_EVT_WRITTEN_FIRST;
        }

    }

    @Override
    public void onWriteMessageErrorEvent(HSException e) {
        _logError("Message Write","write error");
        // A failed write is handled like an error reply for the current message.
        _onAckErr();
    }

    @Override
    public void onConnectionClosedSuccessfullyEvent() {
        // Only unregisters; the phase is left as it is and no listener callback is made.
        synchronized (_mTransmissionServiceLock){
            _mTransmissionService.removeOnTransmissionListener(this);
        }
        //IF UPLOAD WAS IN ACTION DOES NOTHING
    }

    @Override
    public void onConnectionClosedUnexpectedlyEvent(HSException e) {
        _logError("Connection Closed",e.getMessage());
        _abort();
        _mListener.onUnexpectedDisconnection();
    }

    private void _logError(String title,String message) {
        // Logging is optional, and with a null logger errors are dropped.
        if (_mLogger == null) {
            return;
        }

        _mLogger.error(_TAG,title,message);

    }
}
