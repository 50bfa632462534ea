/*
 * Checks that HSFirmware turns a code file of "@address" lines, hex byte lines and a closing "q"
 * into application and bootloader images with their CRCs, lengths and version fields. It also
 * checks that HSFirmwareUploader sends those images to a simulated HS2 peripheral. Each upload
 * test gets a freshly opened connection from _connectedUploader. The uploader's callbacks are
 * recorded as strings in _mEvents. TestHost.await steps the main looper until a "finished" or
 * "error" event appears. The test then compares what the device received and answered.
 */
package com.zalvivan.android.hs2btlib;

import android.app.Application;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.HSTransmissionService;
import com.zalvivan.android.hs2btlib.core.application.firmwareHandler.HSFirmware;
import com.zalvivan.android.hs2btlib.core.application.firmwareHandler.HSFirmwareUploader;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import simulator.SimulatedAdapter;
import simulator.SimulatedDevice;
import simulator.SimulatedGatt;
import simulator.SimulatedHsPeripheral;
import simulator.SimulatedHsPeripheral.Kind;
import simulator.SimulatedSocket;

import static com.zalvivan.android.hs2btlib.TestHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Firmware parsing, and uploads over an open connection to the simulated HS2 device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimulatedAdapter.class, SimulatedGatt.class, SimulatedDevice.class, SimulatedSocket.class})
public class FirmwareTest {

    // One text line of the sixteen bytes 00 to 0F, reused as a whole segment in several images
    // below.
    private static final String SIXTEEN = "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n";
    /** 32 application bytes at 0x5C00 (application CRC 0x2944) and 16 bootloader bytes at 0x17F0. */
    private static final String SMALL = "@17F0\n" + SIXTEEN + "@5C00\n"
            + "01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10\n"
            + "11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F 20\nq\n";

    // Replaced by every _connectedUploader call; its received and answers lists hold what this
    // device got and sent back during the current test.
    private SimulatedHsPeripheral.Device _mDevice;
    private HSTransmissionService _mService;
    // A copy-on-write list, so the test thread can read it in await while the uploader's callbacks
    // append to it.
    private final List<String> _mEvents = new CopyOnWriteArrayList<>();

    @Test
    public void parsesSegmentsCrcsLengthsAndVersionFields() {
        // Version fields sit in a segment that starts where the one before it ends.
        HSFirmware fw = HSFirmware.importCodeFileContent("@17F0\n" + SIXTEEN + "@FF60\n" + SIXTEEN
                + "@FF70\n48 53 32 54 45 53 54 00 00 00 03 00 04 01 05 00\nq\n");
        assertEquals("HS2TEST", fw.getTypeString());
        assertEquals(3, fw.getRs());
        assertEquals(0x104, fw.getTs());
        assertEquals(5, fw.getSvn());
        assertEquals(8, fw.getBootloaderTs());
        assertEquals(32, fw.getApplicationLen());
        assertEquals(16, fw.getBootloaderLen());

        // The expected CRC is computed over 0x20000 bytes from 0x5C00, with every byte the file
        // doesn't set left at 0xFF. The FF60 segment lands at index 0xFF60 - 0x5C00 = 0xA360.
        byte[] application = new byte[0x20000];
        Arrays.fill(application, (byte) 0xFF);
        for (int i = 0; i < 16; i++) {
            application[0xFF60 - 0x5C00 + i] = (byte) i;
        }
        System.arraycopy(new byte[]{0x48, 0x53, 0x32, 0x54, 0x45, 0x53, 0x54, 0, 0, 0, 3, 0, 4, 1, 5, 0}, 0,
                application, 0xFF70 - 0x5C00, 16);
        assertEquals(SimulatedHsPeripheral.crc16(application), fw.getApplicationCrc());
        // Index 0x7F0 holds address 0x17F0, so this 0x800-byte image starts at address 0x1000 and
        // is 0xFF outside the one segment.
        byte[] bootloader = new byte[0x800];
        Arrays.fill(bootloader, (byte) 0xFF);
        for (int i = 0; i < 16; i++) {
            bootloader[0x7F0 + i] = (byte) i;
        }
        assertEquals(SimulatedHsPeripheral.crc16(bootloader), fw.getBootloaderCrc());

        assertEquals(0x2944, HSFirmware.importCodeFileContent(SMALL).getApplicationCrc());
        // Without the closing "q" line the file is refused and null comes back.
        assertNull(HSFirmware.importCodeFileContent("@5C00\n" + SIXTEEN));
        // The second segment at 0x5C08 overlaps bytes 0x5C08 to 0x5C0F of the first, and such a
        // file also gives null.
        assertNull(HSFirmware.importCodeFileContent("@5C00\n" + SIXTEEN + "@5C08\n" + SIXTEEN + "q\n"));
    }

    @Test
    public void applicationUploadInHex() {
        HSFirmwareUploader uploader = _connectedUploader();
        // A return of 0 means the upload started; its progress and end arrive later through the
        // listener built in _connectedUploader.
        assertEquals(0, uploader.startUpload(HSFirmware.importCodeFileContent(SMALL), false, HSFirmwareUploader.UPLOAD_TYPE_APP));
        // A listener added after the uploader's, which writes the next chunk as it reads an ACK.
        TestHost.Recorder later = new TestHost.Recorder();
        _mService.addOnTransmissionListener(later);
        await(() -> _mEvents.contains("finished:true"));
        // The 32 application bytes go out in two chunks, reported as 1/2 and 2/2 before the single
        // success event.
        assertEquals(Arrays.asList("progress:1/2", "progress:2/2", "finished:true"), _mEvents);
        // All three device answers reach a listener registered after the uploader's, so the
        // uploader's own handling of each ACK doesn't hide the reply from later listeners.
        assertEquals(3, later.events.stream().filter("read:ACK\r\n"::equals).count());
        assertEquals(3, _mDevice.received.size());
        // The message at index 1 is the first one carrying data, and its header names address
        // 5C00.
        assertEquals("HEX 1500005C00", TestHost.text(_mDevice.received.get(1)).substring(0, 14));
        for (byte[] answer : _mDevice.answers) {
            assertEquals("ACK\r\n", TestHost.text(answer));
        }
    }

    @Test
    public void bootloaderUploadInBinary() {
        HSFirmwareUploader uploader = _connectedUploader();
        assertEquals(0, uploader.startUpload(HSFirmware.importCodeFileContent(SMALL), true, HSFirmwareUploader.UPLOAD_TYPE_BL, true));
        await(() -> _mEvents.contains("finished:true"));
        assertEquals(Arrays.asList("progress:1/1", "finished:true"), _mEvents);
        // CON ENL, CMD 209, CMD 214, one frame of the 16 bootloader bytes sent at 0x17F0 + 0x4C00, exit.
        assertEquals(5, _mDevice.received.size());
        byte[] frame = _mDevice.received.get(3);
        // The frame starts with 0x01 and the byte count 16, then the address 0x17F0 + 0x4C00 =
        // 0x63F0, sent low byte first as F0 63.
        assertArrayEquals(new byte[]{0x01, 16, (byte) 0xF0, 0x63, 0, 0}, Arrays.copyOf(frame, 6));
        assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 0, 0}, _mDevice.received.get(4));
        // Answer index 3 is the device's reply to the data frame.
        assertEquals("ACK\r\n", TestHost.text(_mDevice.answers.get(3)));
    }

    @Test
    public void refusedMessagesEndTheUploadAfterTheResendsEachTime() {
        HSFirmwareUploader uploader = _connectedUploader();
        _mDevice.noisyLink = true;
        // Two rounds on the same uploader show that a second upload after a failed one again
        // resends five times. The event and receive lists are cleared first, so each round's
        // counts are its own.
        for (int upload = 1; upload <= 2; upload++) {
            _mEvents.clear();
            _mDevice.received.clear();
            uploader.startUpload(HSFirmware.importCodeFileContent(SMALL), false, HSFirmwareUploader.UPLOAD_TYPE_APP);
            await(() -> _mEvents.contains("error:" + HSFirmwareUploader.UPLOAD_ERROR_TOO_MANY_TRIES));
            // The failed "finished" event comes before the error code, which is 2 for too many
            // tries.
            assertEquals(Arrays.asList("finished:false", "error:2"), _mEvents);
            // The update-mode command, garbled on the way, is sent once and resent five times.
            assertEquals(6, _mDevice.received.size());
        }
    }

    // Installs one simulated HS2 device and clears the process-wide Br/Edr wrapper. It sets up a
    // BLE wrapper and opens a connection to that device. It waits for the "open" event before
    // building the uploader, so every upload starts on a live link.
    private HSFirmwareUploader _connectedUploader() {
        Application app = RuntimeEnvironment.getApplication();
        byte[] systemId = {1, 2, 3, 4, 5, 6, 7, 8};
        // The address must match the BleDevice opened below, or the open can't reach this
        // simulated device.
        _mDevice = new SimulatedHsPeripheral.Device("CC:00:00:00:00:01", "HS", -40, Kind.HS2_UUID128, "Zalvivan", "HS2", systemId);
        SimulatedHsPeripheral.install(app, Collections.singletonList(_mDevice));
        TestHost.resetBrEdrWrapper();
        HSBleWrapper wrapper = new HSBleWrapper(app, null);
        assertEquals(0, wrapper.setup());
        _mService = new HSTransmissionService(app, wrapper, null, null);
        TestHost.Recorder events = new TestHost.Recorder();
        _mService.addOnTransmissionListener(events);
        _mService.openConnection(HSBleDevice.create(new BleDevice("CC:00:00:00:00:01", "HS", -40, null)));
        await(() -> events.has("open"));
        // Each callback is written into _mEvents as a short string, such as "progress:1/2",
        // "finished:true" or "error:2", which the tests compare as lists.
        return new HSFirmwareUploader(_mService, new HSFirmwareUploader.OnUploaderListener() {
            @Override
            public void onProgress(int sentChunksCnt, int totalChunksCnt) {
                _mEvents.add("progress:" + sentChunksCnt + "/" + totalChunksCnt);
            }

            @Override
            public void onUnexpectedDisconnection() {
                _mEvents.add("disconnected");
            }

            @Override
            public void onUploadError(int errorCode) {
                _mEvents.add("error:" + errorCode);
            }

            @Override
            public void onUploadFinished(boolean success) {
                _mEvents.add("finished:" + success);
            }
        }, null);
    }
}
