/*
 * Carries events from any thread to listener closures run on the thread of one Looper. Each send
 * method packs its data into a Message for a private Handler bound to that looper, and
 * handleMessage picks the closure for the message type through the synchronized getters and calls
 * it if set. The closure is looked up when a message is handled, not when it is sent, so a closure
 * replaced or cleared in between decides what receives a queued message. Ints and byte arrays ride
 * in the arg fields and obj, strings in a Bundle under fixed keys.
 */
package com.zalvivan.android.hs2btlib.core.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class InOutMessenger {
  // Message types handled by the MainThreadHandler
  private static final int MESSAGE_STATE_CHANGE = 1;
  /**
   * Message.what codes; each maps to one closure and one case in handleMessage, so a new type
   * needs a constant, a send method and a case.
   */
  private static final int MESSAGE_READ = 2;
  private static final int MESSAGE_WRITE = 3;
  private static final int MESSAGE_WRITE_ERROR = 4;
  private static final int MESSAGE_PEER_NAME = 5;
  private static final int MESSAGE_INFO = 6;
  private static final int MESSAGE_ALERT = 7;
  
  // Bundle keys of the string messages
  private static final String PEER_NAME = "peer_name";
  /**
   * Sender and handler must use the same key for each string type.
   */
  private static final String INFO = "info";
  private static final String ALERT = "alert";
  
  /**
   * Bound to the looper given to the constructor, so every closure runs on that looper's thread.
   */
  private final MainThreadHandler _mHandler;
  /**
   * Written by setters and discardAll and read by handleMessage on the looper thread; all access
   * goes through synchronized methods on this instance, so a change made on another thread is seen
   * at dispatch.
   */
  private UpdateStateMessageClosure _mUpdateStateMessageClosure;
  private ReadBufferMessageClosure _mReadBufferMessageClosure;
  private PeerNameMessageClosure _mPeerNameMessageClosure;
  private InfoMessageClosure _mInfoMessageClosure;
  private AlertMessageClosure _mAlertMessageClosure;
  private WrittenBufferMessageClosure _mWrittenBufferMessageClosure;
  private WriteBufferErrorMessageClosure _mWriteBufferErrorMessageClosure;
  
  public synchronized UpdateStateMessageClosure getUpdateStateMessageClosure() {
    return _mUpdateStateMessageClosure;
  }
  
  public synchronized void setUpdateStateMessageClosure(final UpdateStateMessageClosure updateStateMessageClosure) {
    _mUpdateStateMessageClosure = updateStateMessageClosure;
  }
  
  public synchronized WrittenBufferMessageClosure getWrittenBufferMessageClosure() {
    return _mWrittenBufferMessageClosure;
  }
  
  public synchronized void setWrittenBufferMessageClosure(final WrittenBufferMessageClosure writtenBufferMessageClosure) {
    _mWrittenBufferMessageClosure = writtenBufferMessageClosure;
  }
  
  public synchronized WriteBufferErrorMessageClosure getWriteBufferErrorMessageClosure() {
    return _mWriteBufferErrorMessageClosure;
  }
  
  public synchronized void setWriteBufferErrorMessageClosure(final WriteBufferErrorMessageClosure writeBufferErrorMessageClosure) {
    _mWriteBufferErrorMessageClosure = writeBufferErrorMessageClosure;
  }
  
  public synchronized ReadBufferMessageClosure getReadBufferMessageClosure() {
    return _mReadBufferMessageClosure;
  }
  
  public synchronized void setReadBufferMessageClosure(final ReadBufferMessageClosure readBufferMessageClosure) {
    _mReadBufferMessageClosure = readBufferMessageClosure;
  }
  
  public synchronized PeerNameMessageClosure getPeerNameMessageClosure() {
    return _mPeerNameMessageClosure;
  }
  
  public synchronized void setPeerNameMessageClosure(final PeerNameMessageClosure peerNameMessageClosure) {
    _mPeerNameMessageClosure = peerNameMessageClosure;
  }
  
  public synchronized InfoMessageClosure getInfoMessageClosure() {
    return _mInfoMessageClosure;
  }
  
  public synchronized void setInfoMessageClosure(final InfoMessageClosure infoMessageClosure) {
    _mInfoMessageClosure = infoMessageClosure;
  }
  
  public synchronized AlertMessageClosure getAlertMessageClosure() {
    return _mAlertMessageClosure;
  }
  
  public synchronized void setAlertMessageClosure(final AlertMessageClosure alertMessageClosure) {
    _mAlertMessageClosure = alertMessageClosure;
  }
  
  public InOutMessenger(final Looper looper) {
    _mHandler = new MainThreadHandler(looper, this);
  }
  
  /**
   * The state travels in arg1; arg2 is unused and set to -1.
   */
  public void sendUpdateStateMessage(final int newState) {
    _mHandler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
  }
  
  /**
   * The buffer is passed by reference without a copy, so the closure sees its contents as they are
   * when the message is handled.
   */
  public void sendBufferWrittenMessage(final byte[] buffer) {
    _mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
  }
  
  public void sendBufferWriteErrorMessage(final byte[] buffer) {
    _mHandler.obtainMessage(MESSAGE_WRITE_ERROR, -1, -1, buffer).sendToTarget();
  }
  
  /**
   * Only the first nBytesRead bytes reach the closure; the cut is made when the message is
   * handled, so the bytes seen are those in the buffer at that moment.
   */
  public void sendBufferReadMessage(final int nBytesRead, final byte[] buffer) {
    _mHandler.obtainMessage(MESSAGE_READ, nBytesRead, -1, buffer).sendToTarget();
  }
  
  public void sendPeerNameMessage(final String peerName) {
    // A null peerName is stored as it is and reaches the closure as null.
    final Message msg = _mHandler.obtainMessage(MESSAGE_PEER_NAME);
    final Bundle bundle = new Bundle();
    
    bundle.putString(PEER_NAME, peerName);
    msg.setData(bundle);
    _mHandler.sendMessage(msg);
  }
  
  public void sendInfoMessage(final String info) {
    final Message msg = _mHandler.obtainMessage(MESSAGE_INFO);
    final Bundle bundle = new Bundle();
    
    bundle.putString(INFO, info);
    msg.setData(bundle);
    _mHandler.sendMessage(msg);
  }
  
  public void sendAlertMessage(final String alert) {
    final Message msg = _mHandler.obtainMessage(MESSAGE_ALERT);
    final Bundle bundle = new Bundle();
    
    bundle.putString(ALERT, alert);
    msg.setData(bundle);
    _mHandler.sendMessage(msg);
  }
  
  /**
   * A null token removes every pending callback and message of the handler; the closures are then
   * cleared, so nothing still queued reaches a closure.
   */
  public synchronized void discardAll() {
    _mHandler.removeCallbacksAndMessages(null);
    _mUpdateStateMessageClosure = null;
    _mWrittenBufferMessageClosure = null;
    _mWriteBufferErrorMessageClosure = null;
    _mReadBufferMessageClosure = null;
    _mPeerNameMessageClosure = null;
    _mInfoMessageClosure = null;
    _mAlertMessageClosure = null;
  }
  
  /**
   * Listener types, one per message type; each afterReceipt runs on the looper thread.
   */
  public interface UpdateStateMessageClosure {
    void afterReceipt(int newState);
  }
  
  public interface WrittenBufferMessageClosure {
    void afterReceipt(byte[] buffer);
  }
  
  public interface WriteBufferErrorMessageClosure {
    void afterReceipt(byte[] buffer);
  }
  
  public interface ReadBufferMessageClosure {
    void afterReceipt(byte[] readBuffer);
  }
  
  public interface PeerNameMessageClosure {
    void afterReceipt(String peerName);
  }
  
  public interface InfoMessageClosure {
    void afterReceipt(String info);
  }
  
  public interface AlertMessageClosure {
    void afterReceipt(String alert);
  }
  
  /**
   * Static, with a weak reference to the messenger, so queued messages do not keep a dropped
   * messenger reachable.
   */
  private static class MainThreadHandler extends Handler {
    private final WeakReference<InOutMessenger> _mmMessenger;
    
    private InOutMessenger _getOuter() {
      return _mmMessenger.get();
    }
    
    private MainThreadHandler(final Looper looper, final InOutMessenger outerInOutMessenger) {
      super(looper);
      
      _mmMessenger = new WeakReference<InOutMessenger>(outerInOutMessenger);
    }
    
    @Override
    public void handleMessage(final Message msg) {
      // Messages left for a messenger that is gone are dropped.
      final InOutMessenger outer = _getOuter();
      if (outer == null) {
        return;
      }
      // Unknown what codes match no case and are ignored.
      switch (msg.what) {
        case MESSAGE_STATE_CHANGE: {
          final int newState = msg.arg1;
          
          final UpdateStateMessageClosure updateStateMessageClosure = outer.getUpdateStateMessageClosure();
          
          if (updateStateMessageClosure != null) {
            updateStateMessageClosure.afterReceipt(newState);
          }
          break;
        }

        case MESSAGE_WRITE: {
          final byte[] writeBuf = (byte[]) msg.obj;

          final WrittenBufferMessageClosure writtenBufferMessageClosure = outer.getWrittenBufferMessageClosure();

          if (writtenBufferMessageClosure != null) {
            writtenBufferMessageClosure.afterReceipt(writeBuf);
          }
          break;
        }
          
        case MESSAGE_WRITE_ERROR: {
          final byte[] writeBuf = (byte[]) msg.obj;
          
          final WriteBufferErrorMessageClosure writeBufferErrorMessageClosure = outer.getWriteBufferErrorMessageClosure();
          
          if (writeBufferErrorMessageClosure != null) {
            writeBufferErrorMessageClosure.afterReceipt(writeBuf);
          }
          break;
        }
        
        case MESSAGE_READ: {
          // Arrays.copyOf trims to arg1 bytes, or pads with zeros if arg1 exceeds the buffer
          // length; e.g. a 1024-byte buffer with arg1 20 gives a 20-byte array.
          final byte[] readBuf = Arrays.copyOf((byte[]) msg.obj, msg.arg1);
  
          final ReadBufferMessageClosure readBufferMessageClosure = outer.getReadBufferMessageClosure();
          
          if (readBufferMessageClosure != null) {
            readBufferMessageClosure.afterReceipt(readBuf);
          }
          break;
        }
        
        case MESSAGE_PEER_NAME: {
          final String peerName = msg.getData().getString(PEER_NAME);
          
          final PeerNameMessageClosure peerNameMessageClosure = outer.getPeerNameMessageClosure();
          
          if (peerNameMessageClosure != null) {
            peerNameMessageClosure.afterReceipt(peerName);
          }
          break;
        }
        
        case MESSAGE_INFO: {
          final String info = msg.getData().getString(INFO);
          
          final InfoMessageClosure infoMessageClosure = outer.getInfoMessageClosure();
          
          if (infoMessageClosure != null) {
            infoMessageClosure.afterReceipt(info);
          }
          break;
        }
          
        case MESSAGE_ALERT: {
          final String alert = msg.getData().getString(ALERT);
          
          final AlertMessageClosure alertMessageClosure = outer.getAlertMessageClosure();
          
          if (alertMessageClosure != null) {
            alertMessageClosure.afterReceipt(alert);
          }
          break;
        }
      }
    }
  }
}
