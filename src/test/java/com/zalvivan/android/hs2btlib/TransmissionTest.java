/*
 * Drives HSTransmissionService against five simulated devices of different kinds. It checks which
 * protocol id each device and priority list ends on, that written lines come back as echoes, and
 * that closing is reported. It also checks recovery after dropped links, failing GATT steps and
 * repeated opens. Before each test, setUp installs the simulator, clears the Br/Edr wrapper and
 * sets up one HSBleWrapper. Each test then builds its services over that wrapper, all reporting
 * into the same recorder, _mEvents.
 */
package com.zalvivan.android.hs2btlib;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.HSTransmissionService;
import com.zalvivan.android.hs2btlib.common.IHSLogger;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import simulator.SimulatedAdapter;
import simulator.SimulatedDevice;
import simulator.SimulatedGatt;
import simulator.SimulatedHsPeripheral;
import simulator.SimulatedHsPeripheral.Kind;
import simulator.SimulatedSocket;

import static com.zalvivan.android.hs2btlib.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening, messaging and closing over every transport, on the simulated peripheral. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimulatedAdapter.class, SimulatedGatt.class, SimulatedDevice.class, SimulatedSocket.class})
public class TransmissionTest {

    private static final byte[] SYSTEM_ID = {1, 2, 3, 4, 5, 6, 7, 8};

    private Application _mApp;
    private SimulatedHsPeripheral _mSim;
    private HSBleWrapper _mWrapper;
    private final TestHost.Recorder _mEvents = new TestHost.Recorder();

    @Before
    public void setUp() {
        _mApp = RuntimeEnvironment.getApplication();
        // Devices 01 and 05 are of the same kind, so after device 01 is lost there is a second
        // device of that kind to open.
        _mSim = SimulatedHsPeripheral.install(_mApp, Arrays.asList(
                _device("01", Kind.HS2_UUID128), _device("02", Kind.HS2_UUID16), _device("03", Kind.LEGACY),
                _device("04", Kind.CLASSIC), _device("05", Kind.HS2_UUID128)));
        TestHost.resetBrEdrWrapper();
        _mWrapper = new HSBleWrapper(_mApp, null);
        assertEquals(0, _mWrapper.setup());
    }

    /** A service over the shared wrapper, reporting to _mEvents. */
    private HSTransmissionService _service(List<Integer> priorities, IHSLogger logger) {
        HSTransmissionService service = new HSTransmissionService(_mApp, _mWrapper, priorities, logger);
        service.addOnTransmissionListener(_mEvents);
        return service;
    }

    private static SimulatedHsPeripheral.Device _device(String last, Kind kind) {
        return new SimulatedHsPeripheral.Device("BB:00:00:00:00:" + last, "HS-" + last, -50, kind, "Zalvivan", "HS2", SYSTEM_ID);
    }

    private static HSBleDevice _hs(String last) {
        return HSBleDevice.create(new BleDevice("BB:00:00:00:00:" + last, "HS-" + last, -50, null));
    }

    /** Opens, checks the protocol and device, writes two lines, reads their echoes and closes. */
    private void _exchange(List<Integer> priorities, String last, int protocolId) {
        HSTransmissionService service = _service(priorities, null);
        service.openConnection(_hs(last));
        await(() -> _mEvents.has("open"));
        // The protocol id is checked only after "open", since the transports are tried one after
        // another while the connection is being opened.
        assertEquals(protocolId, service.getProtocolId());
        assertEquals("BB:00:00:00:00:" + last, service.getConnectedDevice().getUuid());
        for (String line : new String[]{"HELLO\r\n", "WORLD\r\n"}) {
            // The same service is used for both lines, and each wait needs both the echo and the
            // write report before the next line is sent.
            service.writeMessage(line.getBytes());
            // Legacy BLE reports the message as written with its zero padding.
            await(() -> _mEvents.has("read:" + line) && _mEvents.events.stream().anyMatch(e -> e.startsWith("written:" + line)));
        }
        service.closeConnection();
        await(() -> _mEvents.has("closed"));
        assertFalse(service.isConnected());
        // A reply may come before or after its write is confirmed; nothing else is reported.
        assertEquals(6, _mEvents.events.size());
        assertEquals("closed", _mEvents.events.get(5));
    }

    @Test
    public void uuid128DeviceWithTheDefaultList() {
        // Worked cases for _exchange: with a null list, device 01 ends on protocol 4, legacy
        // device 03 on 3 and classic device 04 on 2. A list holding only 1 gives protocol 1 on
        // device 02.
        _exchange(null, "01", 4);
    }

    @Test
    public void uuid16DeviceWithItsOwnList() {
        _exchange(Collections.singletonList(1), "02", 1);
    }

    @Test
    public void legacyDeviceIsReachedThroughTheFallback() {
        _exchange(null, "03", 3);
    }

    @Test
    public void classicDeviceWithTheDefaultList() {
        _exchange(null, "04", 2);
    }

    @Test
    public void droppedLinkIsReportedAndAnotherDeviceOpens() {
        HSTransmissionService service = _service(null, null);
        service.openConnection(_hs("01"));
        await(() -> _mEvents.has("open"));
        // The link is dropped only after "open", so the loss hits an established connection.
        _mSim.dropLink(_mSim.find("BB:00:00:00:00:01"));
        await(() -> _mEvents.has("lost"));
        assertFalse(service.isConnected());
        // The newest GATT object made for device 01 must be closed, which shows the lost
        // connection's GATT was released.
        List<BluetoothGatt> gatts = shadowOf(SimulatedHsPeripheral.adapter(_mApp).getRemoteDevice("BB:00:00:00:00:01")).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());

        // Clearing the events keeps the earlier "open" from satisfying the wait for the second
        // device.
        _mEvents.events.clear();
        service.openConnection(_hs("05"));
        await(() -> _mEvents.has("open"));
        assertEquals("BB:00:00:00:00:05", service.getConnectedDevice().getUuid());
    }

    @Test
    public void linkDroppedWhileOpeningLeavesTheNextOpenPossible() {
        HSTransmissionService service = _service(null, null);
        service.openConnection(_hs("01"));
        // The drop comes right after the link is up, while the services are searched.
        _mSim.dropLink(_mSim.find("BB:00:00:00:00:01"));
        await(() -> _mEvents.has("lost"));
        // A drop during the open ends it with "lost" and never with "open".
        assertFalse(_mEvents.has("open"));

        service.openConnection(_hs("05"));
        await(() -> _mEvents.has("open"));
    }

    @Test
    public void failedNotificationOnALaterInputEndsTheOpen() {
        // The simulated GATT fails a descriptor write whose characteristic UUID is in the failing
        // set. Here that is the second of the three legacy inputs, so the first input succeeds and
        // the open then ends with openError. The list holds only protocol 3, so no other transport
        // is tried.
        _mSim.find("BB:00:00:00:00:03").failing.add("0000ff05-0000-1000-8000-00805f9b34fb");
        HSTransmissionService service = _service(Collections.singletonList(3), null);
        service.openConnection(_hs("03"));
        await(() -> _mEvents.has("openError"));
    }

    @Test
    public void failedDisconnectAfterAFailedServiceSearchIsReported() {
        SimulatedHsPeripheral.Device device = _mSim.find("BB:00:00:00:00:01");
        // Service discovery reports GATT_FAILURE, and the disconnect that follows also reports a
        // failure status; the expected result is "lost".
        device.failing.addAll(Arrays.asList("discover", "disconnect"));
        HSTransmissionService service = _service(Collections.singletonList(4), null);
        service.openConnection(_hs("01"));
        await(() -> _mEvents.has("lost"));

        // Once the failures are cleared, the same device opens on the same service, so the failed
        // attempt left nothing in the way.
        device.failing.clear();
        service.openConnection(_hs("01"));
        await(() -> _mEvents.has("open"));
    }

    @Test
    public void malformedAddressIsAnOpenError() {
        HSTransmissionService service = _service(Collections.singletonList(2), null);
        // This address differs from device 04's only in letter case; with protocol 2 alone in the
        // list, the open ends in openError.
        service.openConnection(HSBleDevice.create(new BleDevice("bb:00:00:00:00:04", "HS-04", -50, null)));
        await(() -> _mEvents.has("openError"));
    }

    @Test
    public void secondOpenWhileTheNextTransportIsTriedIsOnlyLogged() {
        TestHost.Logger logger = new TestHost.Logger();
        HSTransmissionService service = _service(null, logger);
        service.openConnection(_hs("03"));
        // Step until UUID 128 has found no service on the legacy device and Br/Edr is being tried.
        for (int i = 0; i < 1000 && logger.errors.stream().noneMatch(e -> e.endsWith("was not found.")); i++) {
            // Running one task at a time, rather than idling for a stretch, makes the second open
            // land exactly while the next transport is being tried. The bound is 1000 tasks.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        service.openConnection(_hs("03"));
        // The repeated open doesn't start a second attempt: it is logged, and the first attempt
        // goes on to open once on protocol 3.
        assertTrue(logger.errors.contains("This operation has already started."));
        await(() -> _mEvents.has("open"));
        assertEquals(3, service.getProtocolId());
        assertEquals(Collections.singletonList("open"), _mEvents.events);
    }

    @Test
    public void writeBeforeAnyConnectionIsAnError() {
        HSTransmissionService service = _service(null, null);
        // Writing with no open connection reports writeError through the listener.
        service.writeMessage("HELLO\r\n".getBytes());
        await(() -> _mEvents.has("writeError"));
    }
}
