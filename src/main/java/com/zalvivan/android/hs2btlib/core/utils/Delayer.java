/*
 * Runs one caller-supplied closure after a delay on the thread of the given Looper, holding at
 * most one pending run: scheduling again cancels the earlier run first, and discard cancels
 * without scheduling another.
 */
package com.zalvivan.android.hs2btlib.core.utils;

import android.os.Handler;
import android.os.Looper;

public class Delayer {
  /**
   * Guards only the runnable reference, not _mTimerStarted.
   */
  private final Object _mLock = new Object();
  private final Handler _mHandler;
  private boolean _mTimerStarted;
  private Runnable _mRunnable;
  
  public Delayer(final Looper looper) {
    _mHandler = new Handler(looper);
  }
  
  /**
   * The delay is in milliseconds, as for Handler.postDelayed, and the closure runs on the looper's
   * thread, not the caller's.
   */
  public void executeAfterDelayOf(final long delay, final DelayedClosure closure) {
    if (_mTimerStarted) {
      if ((_getRunnable() != null)) {
        _mHandler.removeCallbacks(_mRunnable);
        _clearRunnable();
      }
      
      _mTimerStarted = false;
    }
    
    _mTimerStarted = true;
    _setRunnable(new Runnable() {
      @Override
      public void run() {
        closure.afterDelay();
      }
    });
    _mHandler.postDelayed(_getRunnable(), delay);
  }
  
  public void discard() {
    if (! _mTimerStarted) {
      return;
    }
    
    if (_getRunnable() != null) {
      _mHandler.removeCallbacks(_mRunnable);
      _clearRunnable();
    }
    
    _mTimerStarted = false;
  }
  
  public boolean isStarted() {
    return _mTimerStarted;
  }
  
  private Runnable _getRunnable() {
    synchronized(_mLock) {
      return _mRunnable;
    }
  }

  private void _setRunnable(final Runnable runnable) {
    synchronized(_mLock) {
      _mRunnable = runnable;
    }
  }
  
  private void _clearRunnable() {
    synchronized(_mLock) {
      _mRunnable = null;
    }
  }
  
  public interface DelayedClosure {
    void afterDelay();
  }
}
