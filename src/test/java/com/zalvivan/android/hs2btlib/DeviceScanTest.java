/*
 * Tests HSDeviceScanService against three simulated peripherals, one for each Kind, installed
 * again before every test. setUp keeps copies of each reported device list and every stop, error
 * and adapter event in thread-safe lists, and requires setup() to return 0. Each test then starts
 * or changes something and waits with TestHost.await for the events it expects. The cases are how
 * each kind is typed, a repeating scan, a second start, missing device information, and the
 * adapter going off and on.
 */
package com.zalvivan.android.hs2btlib;

import android.app.Application;

import com.zalvivan.android.hs2btlib.common.HSBleDevice;
import com.zalvivan.android.hs2btlib.common.HSDeviceScanService;
import com.zalvivan.android.hs2btlib.common.HSException;
import com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** HSDeviceScanService and its adapter calls over a shared HSBleWrapper, on the simulated peripheral. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimulatedAdapter.class, SimulatedGatt.class, SimulatedDevice.class, SimulatedSocket.class})
public class DeviceScanTest {

    // Shared by all three devices; the HS-128 case checks that it comes back unchanged from
    // getHsSystemId.
    private static final byte[] SYSTEM_ID = {1, 2, 3, 4, 5, 6, 7, 8};

    private final TestHost.Logger _mLogger = new TestHost.Logger();
    // Copy-on-write lists, so the test thread can read them while callbacks add to them.
    private final List<List<HSBleDevice>> _mLists = new CopyOnWriteArrayList<>();
    private final List<String> _mEvents = new CopyOnWriteArrayList<>();
    private HSDeviceScanService _mScan;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedHsPeripheral.install(app, Arrays.asList(
                new SimulatedHsPeripheral.Device("AA:00:00:00:00:01", "HS-128", -40, Kind.HS2_UUID128, "Zalvivan", "HS2", SYSTEM_ID),
                new SimulatedHsPeripheral.Device("AA:00:00:00:00:02", "HS-LEGACY", -60, Kind.LEGACY, "Zalvivan", "HS1", SYSTEM_ID),
                new SimulatedHsPeripheral.Device("AA:00:00:00:00:03", "PLAIN", -70, Kind.NONE, "Acme", "X", SYSTEM_ID)));
        _mScan = new HSDeviceScanService(app, new HSBleWrapper(app, _mLogger), _mLogger);
        _mScan.setOnScanListener(new HSDeviceScanService.OnScanListener() {
            @Override
            public void onUpdateDeviceListEvent(List<HSBleDevice> deviceList) {
                // Copied, so whatever later happens to the list passed in can't change what was
                // recorded.
                _mLists.add(new ArrayList<>(deviceList));
            }

            @Override
            public void onStopScanEvent() {
                _mEvents.add("stop");
            }

            @Override
            public void onScanErrorEvent(HSException e) {
                _mEvents.add("error");
            }

            @Override
            public void onAdapterStateChange(boolean isPowerOn) {
                _mEvents.add("adapter:" + isPowerOn);
            }
        });
        assertEquals(0, _mScan.setup());
    }

    @Test
    public void scanTypesEachDeviceAndRepeatsAfterTheInterval() {
        // The second value is 500 here so that a further scan follows within the wait; the other
        // tests pass 60000 and expect a single stop.
        _mScan.startScan(1000, 500);
        await(() -> _mEvents.contains("stop"));
        List<HSBleDevice> last = _mLists.get(_mLists.size() - 1);
        // All three devices are reported, including the one of Kind.NONE.
        assertEquals(3, last.size());
        for (HSBleDevice device : last) {
            switch (device.getName()) {
                case "HS-128":
                    assertEquals(HSBleDevice.DEVICE_TYPE_HS2, device.getDeviceType());
                    assertTrue(device.isHs2ProtocolAvailable(4));
                    assertFalse(device.isHs2ProtocolAvailable(1));
                    assertArrayEquals("Zalvivan".getBytes(), device.getHsManufacturerName());
                    assertArrayEquals(SYSTEM_ID, device.getHsSystemId());
                    break;
                case "HS-LEGACY":
                    assertEquals(HSBleDevice.DEVICE_TYPE_HS2, device.getDeviceType());
                    assertTrue(device.isHs2ProtocolAvailable(3));
                    assertFalse(device.isHs2ProtocolAvailable(4));
                    break;
                // Reached only by PLAIN, whose model text "X" is read back even though it is typed
                // as another device.
                default:
                    assertEquals(HSBleDevice.DEVICE_TYPE_OTHER, device.getDeviceType());
                    assertArrayEquals("X".getBytes(), device.getHsModelNumber());
                    break;
            }
        }

        // The interval triggers the next scan, which finds and types the devices again.
        int listsBefore = _mLists.size();
        // Exactly two events, both stops: any error or adapter event would break the equality
        // check below.
        await(() -> _mEvents.size() == 2);
        assertEquals(Arrays.asList("stop", "stop"), _mEvents);
        assertTrue(_mLists.size() > listsBefore);
        for (HSBleDevice device : _mLists.get(_mLists.size() - 1)) {
            assertNotEquals(HSBleDevice.DEVICE_TYPE_UNDETECTED, device.getDeviceType());
        }
        // Stops the repeating scan so it doesn't keep running after the test.
        _mScan.stopScan();
    }

    @Test
    public void secondStartWhileScanningIsOnlyLogged() {
        _mScan.startScan(1000, 60000);
        // Called while the first scan is still running; it adds no second stop, only a logged
        // error.
        _mScan.startScan(1000, 60000);
        await(() -> _mEvents.contains("stop"));
        assertEquals(Arrays.asList("stop"), _mEvents);
        assertTrue(_mLogger.errors.contains("This operation has already started."));
    }

    @Test
    public void unreadableDeviceInformationStillEndsTheScan() {
        // Replaces the setUp devices with one whose manufacturer is null, so its device
        // information can't be read in full.
        SimulatedHsPeripheral.install(RuntimeEnvironment.getApplication(), Collections.singletonList(
                new SimulatedHsPeripheral.Device("AA:00:00:00:00:09", "HS-MUTE", -40, Kind.HS2_UUID128, null, "HS2", SYSTEM_ID)));
        _mScan.startScan(1000, 60000);
        await(() -> _mEvents.contains("stop"));
    }

    @Test
    public void adapterSwitchedOffWhileScanningStillEndsTheScan() {
        _mScan.startScan(1000, 60000);
        // The adapter is switched off through the simulator during the scan; the scan must still
        // report its stop.
        SimulatedHsPeripheral.adapter(RuntimeEnvironment.getApplication()).disable();
        await(() -> _mEvents.contains("stop"));
        // Turns the adapter back on through the service, which reports success.
        assertTrue(_mScan.setAdapterState(true));
    }

    @Test
    public void adapterStateChangesAreReported() {
        assertTrue(_mScan.setAdapterState(false));
        await(() -> _mEvents.contains("adapter:false"));
        // After switching off, getAdapterState reports 1; after switching on, it reports 0.
        assertEquals(1, _mScan.getAdapterState());
        assertTrue(_mScan.setAdapterState(true));
        await(() -> _mEvents.contains("adapter:true"));
        assertEquals(0, _mScan.getAdapterState());
    }
}
