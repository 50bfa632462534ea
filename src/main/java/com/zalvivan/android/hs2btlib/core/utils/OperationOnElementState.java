/*
 * Tracks one operation on a single element. start records the element and marks an OperationState
 * busy, refusing while an operation is already running, and stop clears both. Every method holds
 * _mLock, so the element and the busy flag change together.
 */
package com.zalvivan.android.hs2btlib.core.utils;

public class OperationOnElementState<T> {

    private final Object _mLock = new Object();

    private T _mCurrentElement;
    private OperationState _mOperationState = new OperationState();

    public T getCurrentElement() {

        synchronized (_mLock) {
            return _mCurrentElement;
        }
    }

    public boolean start(final T element) {

        synchronized (_mLock) {

            if (_isBusy()) {
                return false;
            }

            // Unlike SetupState, this accepts a null element.
            _mOperationState.start();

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

            _mCurrentElement = null;
            _mOperationState.stop();
        }
    }

    public boolean isStarted() {

        synchronized (_mLock) {
            return _isBusy();
        }
    }

    private boolean _isBusy() {
        return _mOperationState.isStarted();
    }
}
