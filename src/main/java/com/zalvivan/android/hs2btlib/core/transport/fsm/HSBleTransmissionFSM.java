/*
 * Drives a BLE link to one device through a fixed sequence of integer states. init stores the
 * service and MTU, openConnection connects, and wrapper callbacks then advance through service
 * search, service setup and an optional MTU request until the link is READY. Each step registers a
 * listener on HSBleWrapper, sets the state and then calls the wrapper, and most listener methods
 * act only when the state matches their step, so stray callbacks are ignored. In READY,
 * writeMessage splits a message into MTU-sized frames, sending one per write acknowledgment and
 * rotating over the service's output characteristics. closeConnection and failures during search,
 * setup or MTU setting run cleanup and/or disconnection, and each outcome is reported through the
 * output callback.
 */
package com.zalvivan.android.hs2btlib.core.transport.fsm;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.transport.model.HSBleService;
import com.zalvivan.android.hs2btlib.core.transport.model.HSError;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import java.nio.ByteBuffer;
import java.util.List;

public class HSBleTransmissionFSM
{
	private static final String _TAG = HSBleTransmissionFSM.class.getSimpleName();

	/**
	 * States are plain ints held in _mCurrentState; the separate CLEAN* and DISCONNECTING_*
	 * variants carry the reason for tearing down, so that onCleanupCompleted and onDisconnect can
	 * pick the matching next step and outcome.
	 */
	private final static int STATE_IDLE                                = 0;
	private final static int STATE_INITIALIZED                         = 1;
	private final static int STATE_CONNECTING                          = 2;
	private final static int STATE_CONNECTED                           = 3;
	private final static int STATE_SERVICE_SEARCHING                   = 4;
	private final static int STATE_SERVICE_FOUND                       = 5;
	private final static int STATE_SERVICE_NOT_FOUND                   = 6;
	private final static int STATE_SERVICE_SEARCH_ERROR                = 7;
	private final static int STATE_SERVICE_SETTING_UP                  = 8;
	private final static int STATE_SERVICE_SET_UP                      = 9;
	private final static int STATE_SERVICE_NOT_SET_UP                  = 10;
	private final static int STATE_MTU_SETTING                         = 11;
	private final static int STATE_MTU_SET                             = 12;
	private final static int STATE_MTU_NOT_SET                         = 13;
	private final static int STATE_READY                               = 14;
	private final static int STATE_WRITING                             = 15;
	private final static int STATE_SERVICE_CLEANING_ORDINARY           = 16;
	private final static int STATE_SERVICE_CLEANING_AFTER_MTU_NOT_SET  = 17;
	private final static int STATE_SERVICE_CLEAN_ORDINARY          	   = 18;
	private final static int STATE_SERVICE_CLEAN_AFTER_MTU_NOT_SET    = 19;
	private final static int STATE_DISCONNECTING_ORDINARY              = 20;
	private final static int STATE_DISCONNECTING_AFTER_SVC_NOT_FOUND   = 21;
	private final static int STATE_DISCONNECTING_AFTER_SVC_NOT_SET_UP  = 22;
	private final static int STATE_DISCONNECTING_AFTER_SVC_SEARCH_ERROR= 23;
	private final static int STATE_DISCONNECTING_AFTER_MTU_NOT_SET = 24;
	private final static int STATE_DISCONNECTED                        = 25;
	private final static int STATE_IN_ERROR                            = 26;

	/**
	 * Read and written both by the public methods and by the wrapper listeners; of these, only
	 * _manageSingleWriting is synchronized.
	 */
	private int _mCurrentState;
	private final IHSLogger _mLogger;
	private final HSBleWrapper  _mBleWrapper;
	private HSBleTransmissionCallback 		_mOutputCallback;
	/**
	 * Created in _prepareTransmission when READY is reached and set to null after service cleanup,
	 * so it is non-null whenever the state is READY or WRITING.
	 */
	private TransmissionFrameIterator 		_mTransmissionHelper;
	private HSBleService 					_mCurrentService;
	/**
	 * Used both as the MTU to request and as the number of bytes per frame.
	 */
	private int _mMtu;
	private final int _mWriteType;

	public HSBleTransmissionFSM(	final HSBleWrapper bleWrapper, 
									final int writeType, 
									final IHSLogger iLogger)
	{
		_mCurrentState = STATE_IDLE;
		_mLogger = iLogger;
		_mBleWrapper = bleWrapper;
		_mWriteType = writeType;
	}

	/**
	 * <p> This method sets up the FSM outputs (callbacks).</p>
	 * 
	 * @param outputCallback is the FSM output.
	 */	
	public void setOutputCallback (final HSBleTransmissionCallback outputCallback)
	{
		_mOutputCallback = outputCallback;
	}

	/**					
	 * <p> This method initializes the FSM.</p>
	 * 
	 * <p><i>IDLE state</i></p>	
	 * 
	 * @param currentService is the ble service to be used during the device connection. 
	 * @param mtu is the MTU size to be set. */	
	public void init(final HSBleService currentService, final int mtu)
	{
		// From INITIALIZED or DISCONNECTED the state is reset to IDLE and init runs again, so new
		// parameters replace the old ones; with invalid parameters the FSM is then left in IDLE
		// with an init error, e.g. init(null, 5) after a disconnection.
		switch (_mCurrentState)
		{
		case STATE_IDLE: 
			if (currentService == null || mtu <= 0)
			{
				_notifyInitError(new HSError(HSError.Types.invalidInput, "This operation needs valid input parameters."));
			}
			else
			{
				_mCurrentService = currentService;
				_mMtu = mtu;
				_mCurrentState = STATE_INITIALIZED;
				_notifyInitializedState();
			}
			break;

		case STATE_INITIALIZED:
			_mCurrentState = STATE_IDLE;
			init(currentService, mtu);
			break;

		case STATE_DISCONNECTED:
			_mCurrentState = STATE_IDLE;
			init(currentService, mtu);
			break;
			
		// Every other state, including IN_ERROR and all connecting or connected states, is
		// reported as in progress.
		default: 
			_notifyInitError(new HSError(HSError.Types.inProgress, "This operation has already started."));
			break;
		}
	}				

	/**
	 * <p> This method opens the connection with the passed device.</p>
	 * 
	 * <p><i>INITIALIZED state</i></p>
	 * 
	 * @param deviceToConnect is the current ble device to be connected. 
	 */	
	public void openConnection (final HSBleDevice deviceToConnect)
	{
		switch (_mCurrentState)
		{
		case STATE_INITIALIZED: 
			if (deviceToConnect == null)
			{
				_notifyOpenConnectionError(new HSError(HSError.Types.invalidInput, "This operation needs valid input parameters."));
			}
			else
			{
				// The listener is registered and the state set before connectDevice, so that an
				// onConnect delivered during the call already finds STATE_CONNECTING.
				_mBleWrapper.setConnectionListener(_mConnectionListener);
				_mCurrentState = STATE_CONNECTING;
				_mBleWrapper.connectDevice(deviceToConnect); 
			}
			break;

		case STATE_IDLE:
			_notifyOpenConnectionError(new HSError(HSError.Types.notReady, "This operation is not allowed now."));
			break;
			
		// Reconnecting after a disconnection reuses the service and MTU from the last init; a null
		// device then leaves the FSM in INITIALIZED.
		case STATE_DISCONNECTED:
			_mCurrentState = STATE_INITIALIZED;
			openConnection(deviceToConnect);
			break;

		default: 
			_notifyOpenConnectionError(new HSError(HSError.Types.inProgress, "This operation has already started."));
			break;
		}
	}

	/**
	 * <p> This method starts writing a message on Ble, split into MTU sized chunks. Errors
	 * (invalid input, wrong state, failed writing) are notified through the output callback.</p>
	 * 
	 * <p><i>READY state</i></p>
	 * 
	 * @param byteArrayToWrite is the set of bytes to write on ble. */	
	public void writeMessage(final byte [] byteArrayToWrite)
	{
		// Input is checked before the state, so a null or empty array is reported as invalid input
		// in any state.
		if (byteArrayToWrite == null || byteArrayToWrite.length == 0)
		{
			_notifyWriteMessageError(new HSError(HSError.Types.invalidInput, "This operation needs valid input parameters."));
			return;
		}

		switch (_mCurrentState)
		{
		case STATE_READY: 
			// _manageSingleWriting sends the first frame, and each matching valueWritten
			// acknowledgment then sends the next one.
			if (_mTransmissionHelper.init(byteArrayToWrite))
			{
				_mCurrentState = STATE_WRITING;
				_manageSingleWriting();
			}
			else
			{
				_notifyWriteMessageError(new HSError("Error on message writing."));
			}
			break;

		case STATE_WRITING:
			_notifyWriteMessageError(new HSError(HSError.Types.inProgress, "This operation has already started."));
			break;

		default:
			_notifyWriteMessageError(new HSError(HSError.Types.notReady, "This operation is not allowed now."));
			break;
		}
	}

	/**
	 * <p> This method clean up the hs device (current service) and disconnects device. </p>
	 * 
	 * <p><i>READY state.</i></p>   
	 */	
	public void closeConnection ()
	{
		switch (_mCurrentState)
		{
		// Cleanup continues in onCleanupCompleted, which disconnects, and onDisconnect finally
		// reports onConnectionClosed.
		case STATE_READY: 
			_startServiceCleanup();
			break;

		case STATE_IDLE: 
			_notifyCloseConnectionError(new HSError(HSError.Types.notReady, "This operation is not allowed now."));
			break;

		case STATE_WRITING: 
			// Frame acknowledgments that arrive after this point are ignored, because valueWritten
			// acts only in WRITING.
			_logWarning("closeConnection()", "Warning! Writing in progress. It will be interrupted.");
			// Service cleanup only starts from the READY state
			_mCurrentState = STATE_READY;
			_startServiceCleanup();
			break;

		default: 
			_notifyCloseConnectionError(new HSError(HSError.Types.notReady, "This operation is not allowed now."));
			break;
		}
	}

	/**
	 * <p> This listener is used to manage the server connection/disconnection states 
	 * and the communication errors.</p>
	 */		
	private final HSBleWrapper.ConnectionListener _mConnectionListener = new HSBleWrapper.ConnectionListener ()
	{
		@Override
		public void onConnect (final HSBleDevice connectedDevice)
		{
			// Reached only after openConnection; in any other state the event is ignored.
			if (_mCurrentState == STATE_CONNECTING)
			{
				_mCurrentState = STATE_CONNECTED;
				_startServiceSearch();
			}
		}

		@Override
		public void onDisconnect (final HSBleDevice disconnectedDevice)
		{
			// Each DISCONNECTING_* state maps to one outcome: the ordinary path reports
			// onConnectionClosed, and the others report an open-connection error naming the failed
			// step; all five remove the connection listener and end in DISCONNECTED.
			switch (_mCurrentState)
			{
			case STATE_DISCONNECTING_AFTER_MTU_NOT_SET:
				_mBleWrapper.removeConnectionListener();
				_mCurrentState = STATE_DISCONNECTED;
				_notifyOpenConnectionError(new HSError("Error on mtu size setting."));
				break;

			case STATE_DISCONNECTING_ORDINARY: 
				_mBleWrapper.removeConnectionListener();
				_mCurrentState = STATE_DISCONNECTED;
				_notifyDisconnectedState();
				break;

			case STATE_DISCONNECTING_AFTER_SVC_NOT_FOUND: 
				_mBleWrapper.removeConnectionListener();
				_mCurrentState = STATE_DISCONNECTED;
				_notifyOpenConnectionError(new HSError(HSError.Types.notFound, String.format("Service named \"%s\" was not found.", _mCurrentService.getName())));
				break;

			case STATE_DISCONNECTING_AFTER_SVC_NOT_SET_UP: 
				_mBleWrapper.removeConnectionListener();
				_mCurrentState = STATE_DISCONNECTED;
				_notifyOpenConnectionError(new HSError("Error on service setup."));
				break;

			case STATE_DISCONNECTING_AFTER_SVC_SEARCH_ERROR:
				_mBleWrapper.removeConnectionListener();
				_mCurrentState = STATE_DISCONNECTED;
				_notifyOpenConnectionError(new HSError("Error on service search."));
				break;
			}
		}

		@Override
		public void onConnectionLost (final HSBleDevice deviceLosingConnection)
		{
			// Reported in every state, and the state is left unchanged.
			_notifyConnectionLost();
		}

		@Override
		public void onConnectionError (final HSError throwedException)
		{
			// Going back to INITIALIZED lets openConnection be called again with the same service
			// and MTU.
			if (_mCurrentState == STATE_CONNECTING)
			{
				_mCurrentState = STATE_INITIALIZED;
				_notifyOpenConnectionError(throwedException);
			}
			
			// After the connecting branch the state is INITIALIZED, so the same error cannot also
			// take the fatal path below.
			final boolean isDisconnecting = _mCurrentState == STATE_DISCONNECTING_ORDINARY || 
					_mCurrentState == STATE_DISCONNECTING_AFTER_SVC_NOT_FOUND || 
					_mCurrentState == STATE_DISCONNECTING_AFTER_SVC_NOT_SET_UP || 
					_mCurrentState == STATE_DISCONNECTING_AFTER_SVC_SEARCH_ERROR || 
					_mCurrentState == STATE_DISCONNECTING_AFTER_MTU_NOT_SET;
			
			if (isDisconnecting)
			{
				// IN_ERROR accepts none of the public operations: init, openConnection,
				// writeMessage and closeConnection each report an error from it.
				_mCurrentState = STATE_IN_ERROR;
				_notifyFatalErrorOnDisconnection();
			}
		}
	};

	/**
	 * <p> This listener is used to manage service events and service discovery errors.</p>
	 */		
	private final HSBleWrapper.ServiceDiscoveryListener _mServiceDiscoveryListener = new HSBleWrapper.ServiceDiscoveryListener ()
	{	
		@Override
		public void onServiceFound (final HSBleService foundService)
		{
			// Each handler here acts only while SEARCHING and removes the discovery listener
			// before moving on, so a second discovery result is dropped.
			if (_mCurrentState == STATE_SERVICE_SEARCHING)
			{
				_mBleWrapper.removeServiceDiscoveryListener();
				_mCurrentState = STATE_SERVICE_FOUND;
				_startServiceSetup();
			}
		}

		@Override
		public void onServiceNotFound (final HSBleService unfoundService)
		{
			if (_mCurrentState == STATE_SERVICE_SEARCHING)
			{
				_mBleWrapper.removeServiceDiscoveryListener();
				_mCurrentState = STATE_SERVICE_NOT_FOUND;
				// Once onDisconnect arrives, a not-found error carrying the service name is
				// reported.
				_startDisconnection();
			}
		}

		@Override
		public void onServiceDiscoveryError (final HSError throwedException)
		{
			if (_mCurrentState == STATE_SERVICE_SEARCHING)
			{
				final String message = throwedException.message;
				_logError("Service Discovery Listener", message);
				_mBleWrapper.removeServiceDiscoveryListener();
				_mCurrentState = STATE_SERVICE_SEARCH_ERROR;
				_startDisconnection();
			}
		}
	};

	/**
	 * <p> This listener is used to manage service events and service setup errors.</p>
	 */		
	private final HSBleWrapper.SetupServiceListener _mSetupServiceListener = new HSBleWrapper.SetupServiceListener ()
	{	
		@Override
		public void onSetupCompleted ()
		{
			// The setup listener stays registered after setup completes, because the same listener
			// later receives onCleanupCompleted and cleanup errors.
			if (_mCurrentState == STATE_SERVICE_SETTING_UP)
			{
				_mCurrentState = STATE_SERVICE_SET_UP;
				_startMtuSet();
			}
		}
		
		@Override
		public void onCleanupCompleted ()
		{
			// The ordinary path disconnects and then reports onConnectionClosed; the MTU path
			// disconnects and then reports the MTU failure as an open-connection error.
			switch(_mCurrentState)
			{
				case STATE_SERVICE_CLEANING_ORDINARY:
					_mBleWrapper.removeSetupServiceListener();
					_mTransmissionHelper = null;
					_mCurrentState = STATE_SERVICE_CLEAN_ORDINARY;
					_startDisconnection();
				break;
				
				case STATE_SERVICE_CLEANING_AFTER_MTU_NOT_SET:
					_mBleWrapper.removeSetupServiceListener();
					_mTransmissionHelper = null;
					_mCurrentState = STATE_SERVICE_CLEAN_AFTER_MTU_NOT_SET;
					_startDisconnection();
				break;
			}
		}

		@Override
		public void onSetupServiceError (final HSError throwedException)
		{
			switch(_mCurrentState)
			{
				case STATE_SERVICE_SETTING_UP:
					final String message = throwedException.message;
					_logError("Service Setup Listener", message);
					_mBleWrapper.removeSetupServiceListener();
					_mCurrentState = STATE_SERVICE_NOT_SET_UP;
					_startDisconnection();
					break;

				// A cleanup failure stops the FSM in IN_ERROR without disconnecting or removing
				// the listener.
				case STATE_SERVICE_CLEANING_ORDINARY:
					_mCurrentState = STATE_IN_ERROR;
					_notifyFatalErrorOnSvcCleaning();
				break;
		
				case STATE_SERVICE_CLEANING_AFTER_MTU_NOT_SET:
					_mCurrentState = STATE_IN_ERROR;
					_notifyFatalErrorOnSvcCleaning();
				break;
			}
		}
	};

	/**
	 * <p> This listener is used to manage MTU setting errors.</p>
	 */		
	private final HSBleWrapper.SetMtuSizeListener _mSetMtuSizeListener = new HSBleWrapper.SetMtuSizeListener ()
	{	
		@Override
		public void onSet (final int sizeSet)
		{
			// Frames are later cut using the requested _mMtu; sizeSet is not read.
			if (_mCurrentState == STATE_MTU_SETTING)
			{
				_mBleWrapper.removeSetMtuSizeListener();
				_mCurrentState = STATE_MTU_SET;
				_prepareTransmission();
			}
		}

		@Override
		public void onSetMtuError (final HSError throwedException)
		{
			if (_mCurrentState == STATE_MTU_SETTING)
			{
				final String message = throwedException.message;
				_logError("Set MTU Size Listener", message);
				_mBleWrapper.removeSetMtuSizeListener();
				_mCurrentState = STATE_MTU_NOT_SET;
				// From here the path runs through CLEANING_AFTER_MTU_NOT_SET, then
				// DISCONNECTING_AFTER_MTU_NOT_SET after cleanup, and ends in DISCONNECTED with an
				// mtu error.
				_startServiceCleanup();
			}
		}
	};

	/**
	 * <p> This listener is used to receive read values from device and to notify
	 * the error when writing.</p>
	 */		
	private final HSBleWrapper.HSBleInputOutputCallbacks _mInOutCallbacks = new HSBleWrapper.HSBleInputOutputCallbacks ()
	{		
		@Override
		public void valueWritten (final String channel, final byte [] dataSent)
		{
			if (_mCurrentState == STATE_WRITING)
			{
				// getCurrentChannelId returns the channel of the frame just sent, so a match
				// confirms that frame and triggers the next; an acknowledgment on any other
				// channel aborts the message and returns to READY.
				if (channel.equals(_mTransmissionHelper.getCurrentChannelId()))
				{
					_manageSingleWriting();
				}
				else
				{
					_mCurrentState = STATE_READY;
					_notifyWriteMessageError(new HSError("Error on message writing."));
				}
			}
		}

		@Override
		public void valueRead (final String channel, final byte [] dataReceived)
		{
			// Incoming values are passed on only while the link is READY or WRITING.
			if (_mCurrentState == STATE_READY || _mCurrentState == STATE_WRITING)
			{
				_notifyMessageRead(dataReceived);
			}
		}

		@Override
		public void onWriteError (final String channel, final HSError throwedException)
		{
			if (_mCurrentState == STATE_WRITING)
			{
				// Returning to READY lets writeMessage start a new message; the failed one is not
				// resumed.
				_mCurrentState = STATE_READY;
				_notifyWriteMessageError(throwedException);
			}
		}
	};

	/**
	 * Each _start helper checks the state it expects and does nothing otherwise, so a call from
	 * the wrong state is a no-op.
	 */
	private void _startServiceSearch ()
	{
		if (_mCurrentState == STATE_CONNECTED)
		{
			_mBleWrapper.setServiceDiscoveryListener(_mServiceDiscoveryListener);
			_mCurrentState = STATE_SERVICE_SEARCHING;
			_mBleWrapper.searchService(_mCurrentService);
		}
	}

	private void _startServiceSetup ()
	{
		if (_mCurrentState == STATE_SERVICE_FOUND)
		{
			_mBleWrapper.setSetupServiceListener(_mSetupServiceListener);
			_mCurrentState = STATE_SERVICE_SETTING_UP;
			// _mInOutCallbacks is handed over here, which is how write acknowledgments and read
			// values reach this FSM.
			_mBleWrapper.setupService(_mCurrentService, _mInOutCallbacks);
		}
	}

	private void _startMtuSet ()
	{
		if (_mCurrentState == STATE_SERVICE_SET_UP)
		{
			// Only request an MTU change when it exceeds 20 bytes
			if (_mMtu > 20)
			{
				_mBleWrapper.setSetMtuSizeListener(_mSetMtuSizeListener);
				_mCurrentState = STATE_MTU_SETTING;
				_mBleWrapper.setMTUSize(_mMtu);
			}
			else
			{
				// With no MTU request the state stays SERVICE_SET_UP, which _prepareTransmission
				// accepts alongside MTU_SET.
				_prepareTransmission();
			}
		}
	}

	private void _startServiceCleanup ()
	{
		// Only READY (from closeConnection) and MTU_NOT_SET start a cleanup; the new state records
		// which path to follow once onCleanupCompleted arrives.
		switch(_mCurrentState)
		{
			case STATE_READY:
				_mCurrentState = STATE_SERVICE_CLEANING_ORDINARY;
				_mBleWrapper.cleanupCurrentService();
			break;
			
			case STATE_MTU_NOT_SET:
				_mCurrentState = STATE_SERVICE_CLEANING_AFTER_MTU_NOT_SET;
				_mBleWrapper.cleanupCurrentService();
			break;
		}
	}

	private void _startDisconnection ()
	{
		// Maps each result state to the DISCONNECTING_* state that onDisconnect reads to choose
		// the outcome; any other state does nothing.
		switch(_mCurrentState)
		{
			case STATE_SERVICE_NOT_FOUND:
				_mCurrentState = STATE_DISCONNECTING_AFTER_SVC_NOT_FOUND;
				_mBleWrapper.disconnectCurrentDevice();
			break;
			
			case STATE_SERVICE_NOT_SET_UP:
				_mCurrentState = STATE_DISCONNECTING_AFTER_SVC_NOT_SET_UP;
				_mBleWrapper.disconnectCurrentDevice();
			break;
			
			case STATE_SERVICE_SEARCH_ERROR:
				_mCurrentState = STATE_DISCONNECTING_AFTER_SVC_SEARCH_ERROR;
				_mBleWrapper.disconnectCurrentDevice();
			break;
			
			case STATE_SERVICE_CLEAN_ORDINARY:
				_mCurrentState = STATE_DISCONNECTING_ORDINARY;
				_mBleWrapper.disconnectCurrentDevice();
			break;
			
			case STATE_SERVICE_CLEAN_AFTER_MTU_NOT_SET:
				_mCurrentState = STATE_DISCONNECTING_AFTER_MTU_NOT_SET;
				_mBleWrapper.disconnectCurrentDevice();
			break;
		}
	}

	private void _prepareTransmission ()
	{
		final boolean prepareTransmission = _mCurrentState == STATE_SERVICE_SET_UP || _mCurrentState == STATE_MTU_SET;
		
		if (prepareTransmission)
		{
			// A fresh iterator for each connection binds the frame size and the output
			// characteristic list of the current service.
			_mTransmissionHelper = new TransmissionFrameIterator(_mCurrentService, _mMtu);
			_mCurrentState = STATE_READY;
			_notifyReadyState();
		}
	}

	/**
	 * Synchronized on the FSM, because it runs both from writeMessage and from the wrapper's
	 * valueWritten callback.
	 */
	private synchronized void _manageSingleWriting ()
	{
		if (_mCurrentState == STATE_WRITING)
		{
			// With an MTU of 20 and a 45-byte message, three calls send 20, 20 and 5 bytes; the
			// fourth call, made on the last acknowledgment, finds no frame left and reports
			// onMessageWritten with the whole message.
			if (_mTransmissionHelper.hasNext())
			{
				// sendNext fails when a frame cannot be cut or the service lists no output
				// characteristics, and the message is then abandoned in READY.
				if (!_mTransmissionHelper.sendNext())
				{
					_mCurrentState = STATE_READY;
					_notifyWriteMessageError(new HSError("Error on message writing."));
				}
			}
			else
			{
				_mCurrentState = STATE_READY;
				_notifyMessageWritten(_mTransmissionHelper.getCurrentMessage());
			}
		}
	}

	private void _notifyInitializedState ()
	{
		// Like every _notify helper, this drops the event when no output callback has been set.
		if (_mOutputCallback != null)
		{
			_mOutputCallback.onInit();
		}
	}
	
	private void _notifyReadyState ()
	{
		if (_mOutputCallback != null)
		{
			_mOutputCallback.onConnectionOpen();
		}
	}

	private void _notifyDisconnectedState ()
	{
		if (_mOutputCallback != null)
		{
			_mOutputCallback.onConnectionClosed();
		}
	}

	private void _notifyMessageWritten (final byte[] sentMessage)
	{
		if (_mOutputCallback != null)
		{
			_mOutputCallback.onMessageWritten(sentMessage);
		}
	}
	
	private void _notifyWriteMessageError (final HSError throwedException)
	{
		if (_mOutputCallback != null) {
			
			_mOutputCallback.onWriteMessageError(throwedException);
		}
	}

	private void _notifyMessageRead (final byte[] receivedMessage)
	{
		if (_mOutputCallback != null)
		{
			_mOutputCallback.onMessageRead(receivedMessage);
		}
	}

	private void _notifyOpenConnectionError (final HSError throwedException)
	{
		if (_mOutputCallback != null)
		{
			_mOutputCallback.onOpenConnectionError(throwedException);
		}
	}

	private void _notifyInitError (final HSError throwedException)
	{
		if (_mOutputCallback != null)
		{
			_mOutputCallback.onInitError(throwedException);
		}
	}
	
	private void _notifyCloseConnectionError (final HSError throwedException)
	{
		if (_mOutputCallback != null)
		{
			_mOutputCallback.onCloseConnectionError(throwedException);
		}
	}

	private void _notifyConnectionLost ()
	{
		if (_mOutputCallback != null)
		{
			_mOutputCallback.onConnectionLost();
		}
	}

	private void _notifyFatalErrorOnDisconnection ()
	{
		if (_mOutputCallback != null)
		{
			final HSError e = new HSError("Fatal error on ble disconnection.");
			_mOutputCallback.onFatalError(e);
		}
	}

	private void _notifyFatalErrorOnSvcCleaning ()
	{
		if (_mOutputCallback != null)
		{
			final HSError e = new HSError("Fatal error on ble service cleaning.");
			_mOutputCallback.onFatalError(e);
		}
	}
	
	private void _logError (final String method, final String message)
	{
		// A null logger is allowed, and logging then does nothing.
		if (_mLogger == null)
			return;

		_mLogger.error(_TAG, method, message);
	}

	private void _logWarning (final String method, final String message)
	{
		if (_mLogger == null)
			return;

		_mLogger.warning(_TAG, method, message);
	}

	/**
	 * Walks one message frame by frame: frame i covers bytes i*MTU up to the lesser of (i+1)*MTU
	 * and the message length, and consecutive frames go to consecutive output characteristics,
	 * wrapping around at the end of the list.
	 */
	private class TransmissionFrameIterator
	{
		private final int _mmMtuSize;
		private final HSBleService _mmCurrentService;
		private byte [] _mmWholeCurrentMessage;
		/**
		 * Count of frames already sent, which is also the index of the next frame to cut.
		 */
		private int _mmFrameIndex = 0;
		/**
		 * Channel of the frame sent last, read back by getCurrentChannelId to match
		 * acknowledgments.
		 */
		private int _mmCurrentChannelIndex = 0;
		/**
		 * Channel for the next frame, copied into the current index at the start of sendNext.
		 */
		private int _mmNextChannelIndex = 0;

		TransmissionFrameIterator (final HSBleService currentService, final int mtuSize)
		{
			_mmCurrentService = currentService;
			_mmMtuSize = mtuSize;
		}

		public boolean init (final byte [] byteArrayToWrite)
		{
			// Returns false for null or empty input; otherwise all indexes are reset, so each
			// message starts at frame zero on the first characteristic.
			if (byteArrayToWrite == null || byteArrayToWrite.length <= 0)
			{
				return false;
			}
			else
			{
				_mmWholeCurrentMessage = byteArrayToWrite;
				_mmFrameIndex = 0;
				_mmCurrentChannelIndex = 0;
				_mmNextChannelIndex = 0;
				return true;
			}
		}

		boolean hasNext ()
		{
			return (_mmWholeCurrentMessage != null) && 
					(_mmWholeCurrentMessage.length > 0) && 
					(_mmFrameIndex < _getNumOfChunks(_mmWholeCurrentMessage));
		}

		boolean sendNext ()
		{
			if (hasNext())
			{
				// The current index changes only here, so between sends it keeps pointing at the
				// channel just written.
				_mmCurrentChannelIndex = _mmNextChannelIndex;
				final byte [] chunk = _getCurrentChunk(_mmWholeCurrentMessage);
				final String channelId = _getCurrentChannel();

				// channelId is non-null only when the characteristic list is non-empty, so the
				// modulo below never divides by zero.
				if (chunk != null && chunk.length > 0 && channelId != null)
				{
					_mmFrameIndex++;
					// With three characteristics, frames go to indexes 0, 1, 2, 0 and so on.
					_mmNextChannelIndex = (_mmCurrentChannelIndex + 1) % _getNumOfChannels();
					// Indexes are updated before the write, so an acknowledgment delivered during
					// writeValue already sees the advanced frame index.
					_sendChunk(channelId, chunk);
					return true;
				}
			}
			return false;
		}

		byte [] getCurrentMessage ()
		{
			return _mmWholeCurrentMessage;
		}

		String getCurrentChannelId ()
		{
			return _getCurrentChannel();
		}

		private void _sendChunk(final String channelId, final byte[] chunk)
		{
			_mBleWrapper.writeValue(channelId, chunk, _mWriteType);
		}

		private byte[] _getCurrentChunk(final byte[] wholeMessage)
		{
			final int startIndex = _mmFrameIndex * _mmMtuSize;
			final int remainingBytes = wholeMessage.length - startIndex;
			// With an MTU of 20 and 45 bytes, frame 2 starts at 40 and 5 bytes remain, so count is
			// 5; frames 0 and 1 take the full 20.
			final int count = _mmMtuSize >= remainingBytes ? remainingBytes : _mmMtuSize;
			try
			{
				final ByteBuffer buffer = ByteBuffer.wrap(wholeMessage, startIndex, count);
				final byte[] dst = new byte[buffer.remaining()];
				buffer.get(dst);
				return dst;
			}
			catch (final IndexOutOfBoundsException iooBe)
			{
				return null;
			}
		}

		private int _getNumOfChunks (final byte[] wholeMessage)
		{
			// Ceiling of length over MTU, with at least one frame: with an MTU of 20, 10 bytes
			// give 1 frame, 40 give 2, and 45 give 2 plus 1 for the 5-byte remainder, so 3.
			int nChunks = 1;
			if (wholeMessage.length < _mmMtuSize)
			{
				return nChunks;
			}
			nChunks = wholeMessage.length / _mmMtuSize;
			if ((wholeMessage.length % _mmMtuSize) == 0)
			{
				return nChunks;
			}
			return nChunks + 1;    
		}

		private String _getCurrentChannel ()
		{
			// A missing or empty list yields null, which makes sendNext fail.
			final List<String> outputCharacteristicUuidList = _mmCurrentService.getOutputCharacteristicUuidList();
			final boolean listNotValid = outputCharacteristicUuidList == null || outputCharacteristicUuidList.isEmpty();
				
			if (listNotValid)
			{
				return null;
			}
			else
			{
				return outputCharacteristicUuidList.get(_mmCurrentChannelIndex);
			}
		}

		private int _getNumOfChannels ()
		{
			// Zero occurs only with a missing or empty list, and in that case sendNext has already
			// stopped at the null channel.
			final List<String> outputCharacteristicUuidList = _mmCurrentService.getOutputCharacteristicUuidList();
			final boolean listNotValid = outputCharacteristicUuidList == null || outputCharacteristicUuidList.isEmpty();
			
			if (listNotValid)
			{
				return 0;
			}
			else
			{
				return outputCharacteristicUuidList.size();
			}
		}
	}
}
