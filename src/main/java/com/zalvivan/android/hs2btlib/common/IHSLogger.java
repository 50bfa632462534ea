package com.zalvivan.android.hs2btlib.common;

/**
 * Each severity level has its own method, taking a tag, a sub tag and one message string per call.
 */
public interface IHSLogger {

     // log message with level "debug"
     void debug(String tag, String subTag, String format);

     // log message with level "info"
     void info(String tag, String subTag, String format);

     // log message with level "warning"
     void warning(String tag, String subTag, String format);

     // log message with level "error"
     void error(String tag, String subTag, String format);

     // log message with level "fatal"
     void fatal(String tag, String subTag, String format);

}
