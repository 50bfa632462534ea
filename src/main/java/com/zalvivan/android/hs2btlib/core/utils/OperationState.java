/*
 * Keeps a single busy flag under a lock. start sets the flag only when it is clear, so of two
 * racing callers just one gets true, and stop clears it.
 */
package com.zalvivan.android.hs2btlib.core.utils;

public class OperationState {

    private final Object _mLock = new Object();

    private boolean _mBusy = false;

    public boolean start() {

        synchronized (_mLock) {

            if (_mBusy) {
                return false;
            }

            _mBusy = true;
            return true;
        }
    }

    public void stop() {

        synchronized (_mLock) {

            if (_mBusy == false) {
                // Trying to stop a not started operation will always be silently discarded
                return;
            }

            _mBusy = false;
        }
    }

    public boolean isStarted() {
        synchronized (_mLock){
            return _mBusy;
        }
    }
}
