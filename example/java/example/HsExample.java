/*
 * Runs the library end to end against simulated peripherals under Robolectric, driven by system
 * properties and input files. The flow has fixed steps: read device, message and optional firmware
 * files, install the simulator, scan, pick a device by name, open a connection, write each message
 * and wait for a reply, optionally upload firmware, then close. Every listener turns its callback
 * into a short string through _event, and _waitFor advances the main looper until one of those
 * strings shows up in _mEvents. A failed input read, a missing device or a failed open ends the
 * run early.
 */
package example;

import android.app.Application;
import android.os.Looper;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.HSDeviceScanService;
import com.zalvivan.android.hs2btlib.common.HSException;
import com.zalvivan.android.hs2btlib.common.HSLibVersion;
import com.zalvivan.android.hs2btlib.common.HSTransmissionService;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.application.firmwareHandler.HSFirmware;
import com.zalvivan.android.hs2btlib.core.application.firmwareHandler.HSFirmwareUploader;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import simulator.SimulatedAdapter;
import simulator.SimulatedDevice;
import simulator.SimulatedGatt;
import simulator.SimulatedHsPeripheral;
import simulator.SimulatedSocket;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example caller of the library, run under Robolectric (the Android host here) with the simulated
 * peripheral as the device: scans, talks to one device, optionally uploads firmware, and closes.
 * Not a test: it asserts nothing. The README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimulatedAdapter.class, SimulatedGatt.class, SimulatedDevice.class, SimulatedSocket.class})
public class HsExample {

    // Event strings in arrival order; the _waitFor conditions in run match them by exact text or
    // by prefix, so changing a string in _event's callers can stall a wait until its 60 s limit.
    private final List<String> _mEvents = new ArrayList<>();

    @Test
    public void run() {
        System.out.println("HS2BTLib " + HSLibVersion.HS_BTLIB_VERSION + " (" + HSLibVersion.HS_BTLIB_DATE + ")");
        // With the property unset the name is empty, and the run continues only if a scanned
        // device reports exactly that name.
        String deviceName = System.getProperty("example.device", "");
        List<SimulatedHsPeripheral.Device> devices = new ArrayList<>();
        List<String> messages;
        HSFirmware firmware = null;
        try {
            // Each device line holds seven whitespace-separated fields in Device constructor
            // order: address, name, signal value, Kind constant name, manufacturer, model, and
            // system id in hex, e.g. "AA:00:00:00:00:01 HS-128 -40 HS2_UUID128 Maker HS2
            // 0102030405060708". Too few fields, a non-numeric signal or an unknown Kind throws a
            // RuntimeException, which the catch below reports.
            for (String line : _lines("example.devices")) {
                String[] f = line.trim().split("\\s+");
                devices.add(new SimulatedHsPeripheral.Device(f[0], f[1], Integer.parseInt(f[2]),
                        SimulatedHsPeripheral.Kind.valueOf(f[3]), f[4], f[5], _hex(f[6])));
            }
            messages = _lines("example.messages");
            // Firmware is optional: only a non-empty property makes the run read the file, and its
            // kept lines are joined with newlines before parsing, so blank and '#' lines never
            // reach the parser.
            if (!System.getProperty("example.firmware", "").isEmpty()) {
                firmware = HSFirmware.importCodeFileContent(String.join("\n", _lines("example.firmware")));
                if (firmware == null) {
                    System.out.println("The firmware file does not parse.");
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a malformed device line ends the run here with a
            // message rather than failing the test runner.
            System.out.println("Cannot read the input files: " + e);
            return;
        }

        Application app = RuntimeEnvironment.getApplication();
        // The simulator is installed before the wrapper and the scan service are created, so every
        // later library call meets the simulated devices.
        SimulatedHsPeripheral.install(app, devices);
        IHSLogger logger = new PrintingLogger();
        HSBleWrapper wrapper = new HSBleWrapper(app, logger);

        // Scan, printing each device list, until the scan stops.
        HSDeviceScanService scan = new HSDeviceScanService(app, wrapper, logger);
        List<HSBleDevice> found = new ArrayList<>();
        scan.setOnScanListener(new HSDeviceScanService.OnScanListener() {
            @Override
            public void onUpdateDeviceListEvent(List<HSBleDevice> deviceList) {
                System.out.println("Devices:");
                for (HSBleDevice d : deviceList) {
                    System.out.println("  " + d.getName() + " " + d.getUuid() + " type " + d.getDeviceType()
                            + " protocols" + (d.isHs2ProtocolAvailable(4) ? " 4" : "")
                            + (d.isHs2ProtocolAvailable(1) ? " 1" : "") + (d.isHs2ProtocolAvailable(3) ? " 3" : ""));
                }
                // Each update replaces the whole list, so after the scan found holds only the most
                // recent list reported.
                found.clear();
                found.addAll(deviceList);
            }

            @Override
            public void onStopScanEvent() {
                _event("scan stopped");
            }

            @Override
            public void onScanErrorEvent(HSException e) {
                _event("scan error: " + e.getMessage());
            }

            @Override
            public void onAdapterStateChange(boolean isPowerOn) {
                _event("adapter on: " + isPowerOn);
            }
        });
        // The setup result is only printed; the scan is started whatever it returned.
        System.out.println("Setup: " + scan.setup());
        scan.startScan(2000, 60000);
        // The wait ends at the first stop or scan error, or after 60 s of looper time; stopScan
        // below runs in every one of these cases.
        _waitFor(() -> _mEvents.contains("scan stopped") || _mEvents.stream().anyMatch(e -> e.startsWith("scan error")));
        scan.stopScan();
        HSBleDevice target = null;
        // No break: if several devices share the name, the last one in the list is used.
        for (HSBleDevice d : found) {
            if (deviceName.equals(d.getName())) {
                target = d;
            }
        }
        if (target == null) {
            System.out.println("No device named \"" + deviceName + "\" was found.");
            return;
        }

        // Open, write each message and print its reply.
        HSTransmissionService service = new HSTransmissionService(app, wrapper, null, logger);
        service.addOnTransmissionListener(new EventPrinter());
        service.openConnection(target);
        _waitFor(() -> _mEvents.contains("connection open") || _mEvents.contains("open error"));
        // Covers both an open error and a wait that ran out, since neither leaves the service
        // connected.
        if (!service.isConnected()) {
            return;
        }
        System.out.println("Protocol id: " + service.getProtocolId());
        for (String message : messages) {
            // Only events recorded after this write count, so a reply to an earlier message can't
            // satisfy this message's wait; with no reply the wait runs its full 60 s and the next
            // message follows anyway.
            int before = _mEvents.size();
            service.writeMessage((message + "\r\n").getBytes(StandardCharsets.US_ASCII));
            _waitFor(() -> _mEvents.subList(before, _mEvents.size()).stream().anyMatch(e -> e.startsWith("read")));
        }

        if (firmware != null) {
            // %04X prints each CRC as four upper-case hex digits, e.g. 4660 prints as 1234.
            System.out.printf("Firmware: application CRC %04X length %d, bootloader CRC %04X length %d%n",
                    firmware.getApplicationCrc(), firmware.getApplicationLen(), firmware.getBootloaderCrc(), firmware.getBootloaderLen());
            System.out.println("Type " + firmware.getTypeString() + ", RS " + firmware.getRs() + ", TS " + firmware.getTs()
                    + ", SVN " + firmware.getSvn() + ", bootloader TS " + firmware.getBootloaderTs());
            // Only the exact values "bootloader" and "binary" switch these on; any other value or
            // an unset property selects the application part and the default format.
            boolean bootloader = "bootloader".equals(System.getProperty("example.part"));
            boolean binary = "binary".equals(System.getProperty("example.format"));
            HSFirmwareUploader uploader = new HSFirmwareUploader(service, new UploadPrinter(), logger);
            uploader.startUpload(firmware, binary, bootloader ? HSFirmwareUploader.UPLOAD_TYPE_BL : HSFirmwareUploader.UPLOAD_TYPE_APP);
            // Only the finished event ends this wait; an upload error or disconnection without it
            // leaves the wait to run its full 60 s.
            _waitFor(() -> _mEvents.stream().anyMatch(e -> e.startsWith("upload finished")));
        }

        service.closeConnection();
        // The close result is not checked; the run just waits up to 60 s for the service to report
        // it is no longer connected.
        _waitFor(() -> !service.isConnected());
    }

    // Every callback that a wait depends on passes through here, so the printed log and _mEvents
    // stay in the same order.
    private void _event(String event) {
        System.out.println("Event: " + event);
        _mEvents.add(event);
    }

    /** Runs the Android main looper until the condition holds, 60 s of its clock at most. */
    private static void _waitFor(BooleanSupplier condition) {
        // 6000 rounds of 10 ms give 60 s on the looper's clock; the 1 ms real sleep between rounds
        // leaves time for work on other threads, whose results the condition may be waiting for.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping rather than ending the wait.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static List<String> _lines(String property) throws IOException {
        List<String> lines = new ArrayList<>();
        // A missing property becomes an empty path, which makes the read fail with an IOException
        // that run reports.
        for (String line : Files.readAllLines(Paths.get(System.getProperty(property, "")))) {
            // Only lines whose very first character is '#' are skipped; "  # x" is kept because
            // the untrimmed line is tested.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static byte[] _hex(String hex) {
        // Two characters make one byte and an odd last character is dropped, e.g. "0A1" gives the
        // single byte 0x0A; a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String _text(byte[] bytes) {
        // Bytes are signed, so any first byte of 0x80 or more is negative and also counts as
        // binary, e.g. {0x80, 0x41} prints "binary frame of 2 bytes"; a text reply is trimmed,
        // which drops its CRLF.
        if (bytes.length > 0 && bytes[0] < ' ') {
            return "binary frame of " + bytes.length + " bytes";
        }
        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }

    // Turns transmission callbacks into the event strings the waits in run test for: "connection
    // open", "open error" and the "read" prefix.
    private class EventPrinter implements HSTransmissionService.OnTransmissionListener {
        @Override
        public void onConnectionOpenEvent() {
            _event("connection open");
        }

        @Override
        public void onMessageReadEvent(byte[] message) {
            _event("read " + _text(message));
        }

        @Override
        public void onMessageWrittenEvent(byte[] message) {
            _event("written " + _text(message));
        }

        @Override
        public void onOpenConnectionErrorEvent(HSException exception) {
            // The message is printed separately so the event stays the exact text "open error"
            // that the open wait compares against.
            _event("open error");
            System.out.println("Open error: " + exception.getMessage());
        }

        @Override
        public void onWriteMessageErrorEvent(HSException exception) {
            _event("write error: " + exception.getMessage());
        }

        @Override
        public void onConnectionClosedSuccessfullyEvent() {
            _event("connection closed");
        }

        @Override
        public void onConnectionClosedUnexpectedlyEvent(HSException exception) {
            _event("connection lost: " + exception.getMessage());
        }
    }

    // Progress is only printed; the upload wait in run depends on the "upload finished" event
    // alone.
    private class UploadPrinter implements HSFirmwareUploader.OnUploaderListener {
        @Override
        public void onProgress(int sentChunksCnt, int totalChunksCnt) {
            System.out.println("Upload progress: " + sentChunksCnt + "/" + totalChunksCnt);
        }

        @Override
        public void onUnexpectedDisconnection() {
            _event("upload: unexpected disconnection");
        }

        @Override
        public void onUploadError(int errorCode) {
            _event("upload error " + errorCode);
        }

        @Override
        public void onUploadFinished(boolean success) {
            _event("upload finished: " + success);
        }
    }

    /** Prints everything but debug messages. */
    private static class PrintingLogger implements IHSLogger {
        @Override
        public void debug(String tag, String subTag, String format) {
        }

        /**
         * The format argument is printed as it is and never used as a format pattern.
         */
        @Override
        public void info(String tag, String subTag, String format) {
            System.out.println("[info] " + tag + " " + subTag + ": " + format);
        }

        @Override
        public void warning(String tag, String subTag, String format) {
            System.out.println("[warning] " + tag + " " + subTag + ": " + format);
        }

        @Override
        public void error(String tag, String subTag, String format) {
            System.out.println("[error] " + tag + " " + subTag + ": " + format);
        }

        @Override
        public void fatal(String tag, String subTag, String format) {
            System.out.println("[fatal] " + tag + " " + subTag + ": " + format);
        }
    }
}
