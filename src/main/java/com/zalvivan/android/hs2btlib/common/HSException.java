/*
 * Checked exception the scan and transmission services use to report error messages.
 */
package com.zalvivan.android.hs2btlib.common;

public class HSException extends Exception {

    public HSException(String detailMessage) {
        super(detailMessage);
    }

}
