/*
 * Holds helpers shared by the Robolectric tests. They can clear the process-wide Br/Edr wrapper by
 * reflection, drive the main looper until a condition holds, and decode bytes as ASCII. Two
 * recorders capture output: Logger keeps only error and fatal messages, and Recorder keeps
 * transmission events in arrival order. Tests call resetBrEdrWrapper before building an
 * HSBleWrapper, then await after each asynchronous call.
 */
package com.zalvivan.android.hs2btlib;

import android.os.Looper;

import com.zalvivan.android.hs2btlib.common.HSException;
import com.zalvivan.android.hs2btlib.common.HSTransmissionService;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBrEdrWrapper;

import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test plumbing: waiting on the main looper and recording transmission events. */
public final class TestHost {

    private TestHost() {
    }

    /** The Br/Edr wrapper is process-wide; each test starts with a fresh one. */
    public static void resetBrEdrWrapper() {
        // Setting the private static _sInstance to null lets the next use build a new wrapper, so
        // no link or listener left by an earlier test carries over.
        ReflectionHelpers.setStaticField(HSBrEdrWrapper.class, "_sInstance", null);
    }

    /**
     * Runs the main looper (moving its clock 5 ms a step, and giving other threads 2 ms) until the
     * condition holds; 5 s of clock at most, below the library's 10 s time-outs.
     */
    public static void await(BooleanSupplier condition) {
        // The condition is checked before each step, so one already true costs no looper time. The
        // limit of 1000 steps of 5 ms gives the 5 s of clock, and the 2 ms sleeps add at least 2 s
        // of wall time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on stepping; only the step
                // count ends it.
                Thread.currentThread().interrupt();
            }
        }
        // After the last step the condition is checked once more, and the test fails with this
        // message if it still doesn't hold.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    public static String text(byte[] bytes) {
        // Bytes above 0x7F can't be decoded as ASCII and come out as the replacement character, so
        // only plain-text messages compare cleanly.
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /** Keeps the error messages; prints nothing. */
    public static class Logger implements IHSLogger {
        /**
         * Copy-on-write so the test can scan the list while the library logs from other threads;
         * tags are dropped and only the message text is kept.
         */
        public final List<String> errors = new CopyOnWriteArrayList<>();

        @Override
        public void debug(String tag, String subTag, String format) {
        }

        @Override
        public void info(String tag, String subTag, String format) {
        }

        @Override
        public void warning(String tag, String subTag, String format) {
        }

        @Override
        public void error(String tag, String subTag, String format) {
            // Both error and fatal messages go into the same list, so the tests can't tell the two
            // levels apart.
            errors.add(format);
        }

        @Override
        public void fatal(String tag, String subTag, String format) {
            errors.add(format);
        }
    }

    /** Records each transmission event as a short string, such as "open" or "read:PONG\r\n". */
    public static class Recorder implements HSTransmissionService.OnTransmissionListener {
        /**
         * Events are stored in arrival order; the exception carried by the error callbacks is
         * dropped, and only the kind of event is kept.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        public boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void onConnectionOpenEvent() {
            events.add("open");
        }

        @Override
        public void onMessageReadEvent(byte[] message) {
            events.add("read:" + text(message));
        }

        @Override
        public void onMessageWrittenEvent(byte[] message) {
            events.add("written:" + text(message));
        }

        @Override
        public void onOpenConnectionErrorEvent(HSException exception) {
            events.add("openError");
        }

        @Override
        public void onWriteMessageErrorEvent(HSException exception) {
            events.add("writeError");
        }

        @Override
        public void onConnectionClosedSuccessfullyEvent() {
            events.add("closed");
        }

        @Override
        public void onConnectionClosedUnexpectedlyEvent(HSException exception) {
            events.add("lost");
        }
    }
}
