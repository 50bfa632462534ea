/*
 * Drives a list of elements through setup one at a time, in list order. start stores the list and
 * starts a SetupState on element 0. Each currentElementSetUpCorrectly call confirms the current
 * element and starts the next one, or moves to DONE after the last, while
 * currentElementUnableToSetUp ends the run in ERROR. Every public method holds _mLock, so the run
 * state, list, index and shared SetupState always change together.
 */
package com.zalvivan.android.hs2btlib.core.utils;

import java.util.ArrayList;
import java.util.List;

public class MultipleSetupState<T> {

    /**
     * Only IN_PROGRESS counts as busy, so a new start is accepted after DONE or ERROR as well as
     * from IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_IN_PROGRESS = 1;
    private static final int STATE_DONE = 2;
    private static final int STATE_ERROR = 3;

    private final Object _mLock = new Object();

    /**
     * The caller's list itself, not a copy; stop and a failed start set it to null.
     */
    private List<T> _mCurrentElementList;
    private int _mCurrentState = STATE_IDLE;
    /**
     * Index of the element being set up; every element before it has been confirmed as set up
     * correctly.
     */
    private int _mIndex = 0;

    private SetupState<T> _mSetupState = new SetupState<>();

    public T getCurrentElement() {

        synchronized (_mLock) {

            if (_mCurrentElementList == null || _mIndex >= _mCurrentElementList.size()) {
                return null;
            }
            else {
                return _mCurrentElementList.get(_mIndex);
            }
        }
    }

    public boolean start(final List<T> elementList) {

        synchronized (_mLock) {

            if (_isBusy() || elementList == null || elementList.isEmpty()) {
                // Reject starting operation if:
                //   * busy
                //   * no elements to setup
                return false;
            }

            _mCurrentElementList = elementList;

            // Fails when the first element is null, because SetupState rejects null; the list is
            // then dropped and the run state is left unchanged.
            if (_mainStart() == false) {
                // Reject starting operation if the first item has not been properly started
                _mCurrentElementList = null;
                return false;
            }

            _mCurrentState = STATE_IN_PROGRESS;
            return true;
        }
    }

    public void stop() {

        synchronized (_mLock) {

            if (_isBusy() == false) {
                // Trying to stop a not started operation will always be silently discarded
                return;
            }

            _mSetupState.stop();

            _mCurrentState = STATE_IDLE;
            _mCurrentElementList = null;
        }
    }

    public boolean currentElementSetUpCorrectly() {

        synchronized (_mLock) {

            if (_isBusy() == false) {
                return false;
            }

            // Succeeds only while the current element is still being set up, so a repeated or late
            // report is rejected.
            if (_setUpCurrentElement(true)) {

                // With [a, b, c]: confirming a at index 0 starts b, confirming b starts c, and
                // confirming c finds no next element and sets DONE.
                if (_hasNext()) {
                    // Moving the index first makes getAllElementsSetupCorrectly count the
                    // confirmed element; the return value tells whether the next element could
                    // start.
                    ++_mIndex;
                    return _startElement();
                }
                else {
                    _mCurrentState = STATE_DONE;
                    return true;
                }
            }
            else {
                // The current element has been already set as up correctly or in error
                return false;
            }
        }
    }

    public boolean currentElementUnableToSetUp() {

        synchronized (_mLock) {

            if (_isBusy() == false) {
                return false;
            }

            if (_setUpCurrentElement(false)) {

                // ERROR is not busy, so a later stop does nothing and a new start is allowed.
                _mCurrentState = STATE_ERROR;
                return true;
            } else {
                // The current element has already been set as up correctly or in error
                return false;
            }
        }
    }

    public List<T> getAllElementsSetupCorrectly() {

        synchronized (_mLock) {

            if (_isDone()) {
                return _mCurrentElementList;
            }
            else {

                final List<T> partialList = new ArrayList<>();

                // While running, the confirmed elements are those before _mIndex, so index 2 gives
                // the first two; when idle or in ERROR the returned list stays empty.
                if (_isBusy()) {
                    for (int i = 0; i < _mIndex; i++) {
                        partialList.add(_mCurrentElementList.get(i));
                    }
                }

                return partialList;
            }
        }
    }

    public boolean isRunning() {
        synchronized (_mLock) {
            return _isBusy();
        }
    }

    public boolean isDone() {
        synchronized (_mLock) {
            return _isDone();
        }
    }

    private boolean _isDone() {
        return _mCurrentState == STATE_DONE;
    }

    private boolean _mainStart() {
        _mIndex = 0;
        return _startElement();
    }

    private boolean _startElement() {

        if (_mCurrentElementList != null && _mIndex < _mCurrentElementList.size()) {
            final T currentElement = _mCurrentElementList.get(_mIndex);
            return _mSetupState.start(currentElement);
        }

        return false;
    }

    private boolean _setUpCurrentElement(final boolean isSetUpCorrectly) {

        if (_mSetupState.isStarted()) {

            if (isSetUpCorrectly) {
                return _mSetupState.setUpCorrectly();
            }
            else {
                return _mSetupState.unableToSetUp();
            }
        } else {
            // Either the state was not started or it is already set as either correctly set up or in error
            return false;
        }
    }

    private boolean _hasNext() {
        return (_isBusy() == true) && (_mCurrentElementList != null && _mIndex < _mCurrentElementList.size()-1);
    }

    private boolean _isBusy() {
        return _mCurrentState == STATE_IN_PROGRESS;
    }
}
