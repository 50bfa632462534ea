// Part of the simulated HS peripheral (see SimulatedHsPeripheral): a Robolectric shadow of
// BluetoothDevice that hands out a fresh RFCOMM socket per call, served by the simulated device
// when it speaks Bluetooth Classic and refused otherwise.
package simulator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class SimulatedDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice _mRealDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // The UUID argument is ignored, so every service record reaches the same simulated device;
        // Android uses the UUID to find the service by SDP when the socket connects.
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, _mRealDevice));
        SimulatedSocket shadow = Shadow.extract(socket);
        SimulatedHsPeripheral sim = SimulatedHsPeripheral.current();
        SimulatedHsPeripheral.Device device = sim == null ? null : sim.find(_mRealDevice.getAddress());
        if (device == null || device.kind != SimulatedHsPeripheral.Kind.CLASSIC) {
            shadow.refuse();
        } else {
            device.socket = shadow;
            shadow.serve(device);
        }
        return socket;
    }
}
