package com.zalvivan.android.hs2btlib.core.utils;

/**
 * Tracks one element from SETTING to SET or NOT_SET. Only SETTING counts as busy, so start() is
 * accepted again once a result has been reported.
 */
public class SetupState<T> {

    private static final int STATE_IDLE = 0;
    private static final int STATE_SETTING = 1;
    private static final int STATE_SET = 2;
    private static final int STATE_NOT_SET = 3;

    private final Object _mLock = new Object();

    private T _mCurrentElement;
    private int _mCurrentState = STATE_IDLE;

    public T getCurrentElement() {

        synchronized (_mLock) {
            return _mCurrentElement;
        }
    }

    public boolean start(final T element) {

        synchronized (_mLock) {

            if (_isBusy() || element == null) {
                // Rejects new start operation when busy or no element
                return false;
            }

            _mCurrentState = STATE_SETTING;
            _mCurrentElement = element;

            return true;
        }
    }

    public void stop() {

        synchronized (_mLock) {

            if (_isBusy() == false) {
                // Trying to stop a not started operation will always be silently discarded
                return;
            }

            // The element is cleared only when stopping during SETTING. After SET or NOT_SET it
            // stays readable until the next start().
            _mCurrentElement = null;
            _mCurrentState = STATE_IDLE;
        }
    }

    public boolean setUpCorrectly() {

        synchronized (_mLock) {

            if (_isBusy() == false) {
                // Rejects any set up not related to an actual current operation
                return false;
            }

            // From here on isSetUp() is true, and further setUpCorrectly() or unableToSetUp()
            // calls return false until the next start().
            _mCurrentState = STATE_SET;
            return true;
        }
    }

    public boolean unableToSetUp() {

        synchronized (_mLock) {

            if (_isBusy() == false) {
                // Rejects any set up not related to an actual current operation
                return false;
            }

            _mCurrentState = STATE_NOT_SET;
            return true;
        }
    }

    public boolean isStarted() {
        synchronized (_mLock) {
            return _isBusy();
        }
    }

    public boolean isSetUp() {
        synchronized (_mLock) {
            return _mCurrentState == STATE_SET;
        }
    }

    public boolean isInError() {
        synchronized (_mLock) {
            return _mCurrentState == STATE_NOT_SET;
        }
    }

    private boolean _isBusy() {
        return _mCurrentState == STATE_SETTING;
    }
}
