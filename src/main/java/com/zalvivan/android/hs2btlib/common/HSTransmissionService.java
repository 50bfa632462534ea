package com.zalvivan.android.hs2btlib.common;

import android.content.Context;

import com.zalvivan.android.hs2btlib.core.protocol.HSDefaultTransmissionManager;
import com.zalvivan.android.hs2btlib.core.protocol.IHSTransmissionDelegate;
import com.zalvivan.android.hs2btlib.core.protocol.IHSTransmissionManager;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;
import com.zalvivan.android.hs2btlib.core.utils.ByteArrayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * HSTransmissionService facilitates communicating with an HS peripheral via Bluetooth LE. Once an HS peripheral is
 * detected, opens a connection to that device and then writes messages to it and reads them from it.
 * <p>
 * Use the HSTransmissionService.addOnTransmissionListener(OnTransmissionListener) to register a OnTransmissionListener instance.
 */
public class HSTransmissionService {

    private final Context _mContext;
    private IHSTransmissionManager _mManager;
    /**
     * Collects read chunks until the data ends with "\r\n"; guarded by _mMsgAccumLock.
     */
    private byte[] _mMsgAccum = null;
    private Object _mMsgAccumLock = new Object();
    private boolean _mIsConnectionOpen = false;
    /**
     * Callbacks copy this list under its lock and notify the copy outside it. Listeners can
     * therefore add or remove themselves during a notification without disturbing the iteration.
     */
    private final ArrayList<OnTransmissionListener> _mTransmissionListeners = new ArrayList<>();
    private final Object _mTransmissionListenersLock = new Object();
    private Object _mConnectionLock = new Object();

    private final IHSTransmissionDelegate delegate = new IHSTransmissionDelegate() {

        @Override
        public void onConnectionOpen() {
            // The flag is set before listeners run, so isConnected() already returns true inside
            // onConnectionOpenEvent.
            synchronized (_mConnectionLock) {
                _mIsConnectionOpen = true;
            }
            ArrayList<OnTransmissionListener> mTransmissionListenersCopy;
            synchronized (_mTransmissionListenersLock) {
                mTransmissionListenersCopy = new ArrayList<>(_mTransmissionListeners);
            }
            for (OnTransmissionListener listener : mTransmissionListenersCopy) {
                listener.onConnectionOpenEvent();
            }
        }

        @Override
        public void onOpenConnectionError(HSError hsError) {
            ArrayList<OnTransmissionListener> mTransmissionListenersCopy;
            synchronized (_mTransmissionListenersLock) {
                mTransmissionListenersCopy = new ArrayList<>(_mTransmissionListeners);
            }
            for (OnTransmissionListener listener : mTransmissionListenersCopy) {
                listener.onOpenConnectionErrorEvent(new HSException(hsError.message));
            }
        }

        @Override
        public void onMessageRead(byte[] message) {
            // The whole accumulate-and-deliver step holds this lock. Chunks from concurrent calls
            // cannot interleave, and onMessageReadEvent listeners run while the lock is held.
            synchronized (_mMsgAccumLock) {
                if (_mMsgAccum != null) {
                    // If more than 255 bytes piled up without a terminator, they are dropped and
                    // accumulation restarts with this chunk. Example: 256 stale bytes plus a
                    // 10-byte chunk leaves just those 10 bytes.
                    if (_mMsgAccum.length > 255) {
                        _mMsgAccum = null;
                    }
                }
                _mMsgAccum = ByteArrayHelper.concat(_mMsgAccum, message);
                // Delivery happens only when the accumulated data ends in "\r\n"; anything shorter
                // keeps waiting for further chunks.
                if (ByteArrayHelper.endsWithSequence(_mMsgAccum, "\r\n")) {
                    ArrayList<OnTransmissionListener> mTransmissionListenersCopy;
                    synchronized (_mTransmissionListenersLock) {
                        mTransmissionListenersCopy = new ArrayList<>(_mTransmissionListeners);
                    }
                    // Every listener receives the same array instance, even when one of them writes
                    // and so clears the field. The field is reset afterwards, so the next chunk
                    // begins a new message.
                    final byte[] completeMessage = _mMsgAccum;
                    for (OnTransmissionListener listener : mTransmissionListenersCopy) {
                        listener.onMessageReadEvent(completeMessage);
                    }
                    _mMsgAccum = null;
                }
            }
        }

        @Override
        public void onMessageWritten(byte[] message) {
            ArrayList<OnTransmissionListener> mTransmissionListenersCopy;
            synchronized (_mTransmissionListenersLock) {
                mTransmissionListenersCopy = new ArrayList<>(_mTransmissionListeners);
            }
            for (OnTransmissionListener listener : mTransmissionListenersCopy) {
                listener.onMessageWrittenEvent(message);
            }
        }

        @Override
        public void onWriteMessageError(HSError hsError) {
            ArrayList<OnTransmissionListener> mTransmissionListenersCopy;
            synchronized (_mTransmissionListenersLock) {
                mTransmissionListenersCopy = new ArrayList<>(_mTransmissionListeners);
            }
            for (OnTransmissionListener listener : mTransmissionListenersCopy) {
                listener.onWriteMessageErrorEvent(new HSException(hsError.message));
            }
        }

        @Override
        public void onConnectionClosedSuccessfully() {
            synchronized (_mConnectionLock) {
                // Both close callbacks clear the flag before notifying, so isConnected() is false
                // inside the close events.
                _mIsConnectionOpen = false;
            }
            ArrayList<OnTransmissionListener> mTransmissionListenersCopy;
            synchronized (_mTransmissionListenersLock) {
                mTransmissionListenersCopy = new ArrayList<>(_mTransmissionListeners);
            }
            for (OnTransmissionListener listener : mTransmissionListenersCopy) {
                listener.onConnectionClosedSuccessfullyEvent();
            }
        }

        @Override
        public void onConnectionClosedUnexpectedly(HSError hsError) {
            synchronized (_mConnectionLock) {
                _mIsConnectionOpen = false;
            }
            ArrayList<OnTransmissionListener> mTransmissionListenersCopy;
            synchronized (_mTransmissionListenersLock) {
                mTransmissionListenersCopy = new ArrayList<>(_mTransmissionListeners);
            }
            for (OnTransmissionListener listener : mTransmissionListenersCopy) {
                listener.onConnectionClosedUnexpectedlyEvent(new HSException(hsError.message));
            }
        }

    };

    /**
     * Creates a new HSTransmissionService instance.
     */
    public HSTransmissionService(Context context, HSBleWrapper bleWrapper, List<Integer> protocolIdList, IHSLogger logger) {
        // A null list selects the manager constructor that takes no protocol list.
        _mManager = (protocolIdList == null) ? new HSDefaultTransmissionManager(context, bleWrapper, logger) :
                new HSDefaultTransmissionManager(context, bleWrapper, protocolIdList, logger);
        _mManager.setDelegate(delegate);
        _mContext = context;
    }

    /**
     * Adds an OnTransmissionListener that is notified once the current state of the HSTransmissionService has changed.
     * A listener that is already registered is not added again.
     * @param transmissionListener OnTransmissionListener instance delivering notifications.
     */
    public void addOnTransmissionListener(OnTransmissionListener transmissionListener) {
        synchronized (_mTransmissionListenersLock) {
            // Duplicates are detected with equals, so an equal listener is registered and notified
            // only once.
            if (_mTransmissionListeners.contains(transmissionListener)) {
                return;
            }
            _mTransmissionListeners.add(transmissionListener);
        }
    }

    /**
     * Removes an OnTransmissionListener instance from the list of OnTransmissionListener instances notified of
     * state changes in the HSTransmissionService.
     * @param transmissionListener OnTransmissionListener instance to be removed.
     */
    public void removeOnTransmissionListener(OnTransmissionListener transmissionListener) {
        synchronized (_mTransmissionListenersLock) {
            _mTransmissionListeners.remove(transmissionListener);
        }
    }

    /**
     * Returns the current Android context of the HSTransmissionService.
     *
     * @return Context instance on which the HSTransmissionService was created.
     */
    public Context getContext() {
        return _mContext;
    }

    /**
     * Opens the connection to the Bluetooth LE PeripheralService via the HSBleDevice instance specified. The methods of
     * this HSTransmissionService instance to write and read messages respectively become fully active once the
     * connection opens.
     * @param hsBleDevice HSBleDevice instance specifying the peripheral to which to connect.
     */
    public void openConnection(HSBleDevice hsBleDevice) {
        _mManager.openConnection(hsBleDevice);
    }

    /**
     * Getter for the HSBleDevice instance representing the connected peripheral,
     * or null if there is none.
     *
     * @return HSBleDevice instance representing the connected peripheral.
     */
    public HSBleDevice getConnectedDevice() {
        HSBleDevice hsBleDevice = _mManager.getConnectedDevice();
        if (hsBleDevice == null) {
            return null;
        }
        return hsBleDevice;
    }

    /**
     * Writes the specified message to the peripheral via the open connection. Notifies OnTransmissionListener instances
     * of whether the write operation has been performed successfully. Any partially received message is discarded.
     * @param messageBytes Message to be written to the connected device.
     */
    public void writeMessage(byte[] messageBytes) {
        // Clearing first keeps a reply to this write from being appended to leftover bytes of an
        // earlier, unterminated message.
        synchronized (_mMsgAccumLock) {
            _mMsgAccum = null;
        }
        _mManager.writeMessage(messageBytes);
    }

    /**
     * Closes the connection to the connected peripheral. Notifies OnTransmissionListener instances on whether
     * the connection has been closed successfully.
     */
    public void closeConnection() {
        _mManager.closeConnection();
    }

    /**
     * Returns whether a connection to the peripheral is open, i.e. the connection was reported as opened
     * and has not been reported as closed since.
     *
     * @return Result: true if a connection to the peripheral is open, false otherwise.
     */
    public boolean isConnected() {
        synchronized (_mConnectionLock) {
            return _mIsConnectionOpen;
        }
    }

    /**
     * Returns the maximum MTU reported by the transmission manager.
     *
     * @return Result: MTU used for this transmission service.
     */
    public int getMtuMax() {
        return _mManager.getMtuMax();
    }

    /**
     * Returns the protocol id of the open connection, or -1 if no connection is open.
     *
     * @return Protocol id of the open connection, or -1 if no connection is open
     */
    public int getProtocolId() {
        // The manager's protocol id is read only while the open flag is true under the connection
        // lock; otherwise the result is -1.
        synchronized (_mConnectionLock) {
            if (_mIsConnectionOpen) {
                return _mManager.getProtocolId();
            } else {
                return -1;
            }
        }
    }

    /**
     * An interface through which to receive notifications sent by the HSTransmissionService instance to which it is registered.
     * Be careful not to perform demanding tasks in notifications; perform demanding work asynchronously.
     */
    public interface OnTransmissionListener {

        /**
         * Notifies that the connection to the peripheral stated in the last openConnection command has been opened successfully.
         * The methods of the HSTransmissionService instance to write and read messages respectively become fully active once this notification is received.
         * The connected device can be requested by executing getConnectedDevice().
         */
        void onConnectionOpenEvent();

        /**
         * Notifies that a full message arrived from the HS peripheral.
         *
         * @param message byte array containing the accumulated message, ending with "\r\n".
         */
        void onMessageReadEvent(byte[] message);

        /**
         * Notifies that the message sent through writeMessage has been written successfully.
         *
         * @param message Message written to the connected device, saved for programmer’s convenience.
         */
        void onMessageWrittenEvent(byte[] message);

        /**
         * Notifies that an error occurred while opening a connection to the peripheral.
         *
         * @param exception Exception thrown in the course of an unsuccessful attempt to open a connection to a peripheral.
         */
        void onOpenConnectionErrorEvent(HSException exception);

        /**
         * Notifies that writing a message to the peripheral was unsuccessful.
         *
         * @param exception Exception thrown in the course of an unsuccessful attempt to write a message to a peripheral.
         */
        void onWriteMessageErrorEvent(HSException exception);

        /**
         * Notifies that the connection to the peripheral has been closed successfully.
         */
        void onConnectionClosedSuccessfullyEvent();

        /**
         * Notifies that the connection with a peripheral was closed unexpectedly.
         *
         * @param exception Exception thrown causing the closing of the connection.
         */
        void onConnectionClosedUnexpectedlyEvent(HSException exception);
    }

}
