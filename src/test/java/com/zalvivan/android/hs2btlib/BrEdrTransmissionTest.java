/*
 * Runs HSTransmissionService over Bluetooth Classic using Robolectric's own Bluetooth shadows,
 * with none of the simulator shadows, and then checks how InOutMessenger drops messages. The first
 * test grants permissions, declares the Bluetooth feature and enables the adapter, then opens a
 * connection with protocol 2. It reaches the RFCOMM socket to read the bytes written and to feed a
 * reply in two pieces, then closes the connection. The other two tests use a bare messenger on the
 * main looper.
 */
package com.zalvivan.android.hs2btlib;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.HSTransmissionService;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;
import com.zalvivan.android.hs2btlib.core.utils.InOutMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static com.zalvivan.android.hs2btlib.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth Classic transport through the library as it is joined; Robolectric's socket plays the peer. */
@RunWith(RobolectricTestRunner.class)
public class BrEdrTransmissionTest {

    /**
     * Used for both the library's device and adapter.getRemoteDevice, so the test and the client
     * refer to the same remote device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void opensWritesReadsAndClosesOverBrEdr() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions, the feature flag and the enabled adapter are all set up before any library
        // object is created.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        TestHost.resetBrEdrWrapper();

        // The protocol list holds only 2, and the assertion after the open expects the service to
        // report that same id.
        HSTransmissionService service = new HSTransmissionService(app, new HSBleWrapper(app, null),
                Collections.singletonList(2), null);
        TestHost.Recorder events = new TestHost.Recorder();
        service.addOnTransmissionListener(events);
        service.openConnection(HSBleDevice.create(new BleDevice(ADDRESS, "HS", -40, null)));
        await(() -> events.has("open"));
        assertEquals(2, service.getProtocolId());
        assertEquals(ADDRESS, service.getConnectedDevice().getUuid());

        // The test gets at the socket by asking for the same address and service UUID that the
        // client uses, and depends on its streams being the ones the client writes to and reads
        // from.
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        service.writeMessage("PING\r\n".getBytes());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] written = new byte[6];
        // read may return fewer bytes than asked for, so the loop gathers pieces until all 6 bytes
        // of "PING\r\n" have arrived.
        for (int n = 0; n < 6; ) {
            n += sink.read(written, n, 6 - n);
        }
        assertEquals("PING\r\n", TestHost.text(written));
        await(() -> events.has("written:PING\r\n"));

        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write("PO".getBytes());
        feeder.flush();
        // Waits until the client has consumed "PO", so the reply arrives as two separate reads;
        // the single "read:PONG\r\n" event shows the two parts joined into one message.
        await(() -> available(socket) == 0);
        feeder.write("NG\r\n".getBytes());
        feeder.flush();
        await(() -> events.has("read:PONG\r\n"));
        // Exactly open, written and read: the partial "PO" must not produce an event of its own.
        assertEquals(3, events.events.size());

        service.closeConnection();
        // Closing the feeder ends the client's input stream, which lets its read loop finish and
        // the close be reported.
        feeder.close();
        await(() -> events.has("closed"));
        assertFalse(service.isConnected());
    }

    /** The messenger that carries the socket's events to the main looper. */
    @Test
    public void discardedMessengerHandsOnNoWriteError() {
        InOutMessenger messenger = new InOutMessenger(Looper.getMainLooper());
        List<byte[]> errors = new ArrayList<>();
        messenger.setWriteBufferErrorMessageClosure(errors::add);
        // After discardAll, even a message sent later must not reach its closure.
        messenger.discardAll();
        messenger.sendBufferWriteErrorMessage(new byte[]{1});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.isEmpty());
    }

    @Test
    public void messagesLeftForACollectedMessengerAreDropped() {
        InOutMessenger messenger = new InOutMessenger(Looper.getMainLooper());
        messenger.sendUpdateStateMessage(1);
        WeakReference<InOutMessenger> reference = new WeakReference<>(messenger);
        messenger = null;
        // Up to 50 collection requests; the assertion shows that the posted message doesn't keep
        // the messenger reachable, and the idle that follows must deliver nothing and throw
        // nothing.
        for (int i = 0; i < 50 && reference.get() != null; i++) {
            System.gc();
        }
        assertNull(reference.get());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int available(BluetoothSocket socket) {
        try {
            return socket.getInputStream().available();
        } catch (java.io.IOException e) {
            // -1 never equals 0, so a failing stream keeps the await polling rather than passing.
            return -1;
        }
    }
}
