/*
 * Holds the library version string and its release-date string as public constants.
 */
package com.zalvivan.android.hs2btlib.common;

public class HSLibVersion
{
    /**
     * HS2BtLib Version
     */
    public static final String HS_BTLIB_VERSION = "0.17";
    public static final String HS_BTLIB_DATE = "18 Nov 2019";

}
