// Part of the simulated HS peripheral (see SimulatedHsPeripheral): the host's adapter, as a
// Robolectric shadow that advertises the simulated devices to LE scans and broadcasts its state
// changes, as Android does.
package simulator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class SimulatedAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(callback);
        SimulatedHsPeripheral sim = SimulatedHsPeripheral.current();
        if (started && sim != null) {
            BluetoothAdapter adapter = SimulatedHsPeripheral.adapter(RuntimeEnvironment.getApplication());
            for (SimulatedHsPeripheral.Device device : sim.devices()) {
                BluetoothDevice bt = adapter.getRemoteDevice(device.address);
                SimulatedHsPeripheral.post(() -> {
                    if (getLeScanCallbacks().contains(callback)) {
                        callback.onLeScan(bt, device.rssi, SimulatedHsPeripheral.scanRecord(device));
                    }
                });
            }
        }
        return started;
    }

    @Implementation
    @Override
    protected boolean enable() {
        super.enable();
        // Only STATE_ON is broadcast, at once and without EXTRA_PREVIOUS_STATE; Android first
        // sends STATE_TURNING_ON and includes the previous state in each broadcast.
        _broadcast(BluetoothAdapter.STATE_ON);
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        super.disable();
        _broadcast(BluetoothAdapter.STATE_OFF);
        return true;
    }

    private static void _broadcast(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
