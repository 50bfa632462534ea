// Part of the simulated HS peripheral (see SimulatedHsPeripheral): the device's GATT side, as a
// Robolectric shadow of BluetoothGatt that answers through the main looper.
package simulator;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static simulator.SimulatedHsPeripheral.post;

@Implements(BluetoothGatt.class)
public class SimulatedGatt extends ShadowBluetoothGatt {

    private static final String[] HS2_128 = {"54a7aa98-5c0d-11e7-907b-a6006ad3dba0", "54a7a8cc-5c0d-11e7-907b-a6006ad3dba0"};
    private static final String[] HS2_16 = {"0000ff02-0000-1000-8000-00805f9b34fb", "0000ff01-0000-1000-8000-00805f9b34fb"};
    private static final String[] LEGACY_IN = {"0000ff04-0000-1000-8000-00805f9b34fb", "0000ff05-0000-1000-8000-00805f9b34fb", "0000ff06-0000-1000-8000-00805f9b34fb"};
    private static final String[] LEGACY_OUT = {"0000ff01-0000-1000-8000-00805f9b34fb", "0000ff02-0000-1000-8000-00805f9b34fb", "0000ff03-0000-1000-8000-00805f9b34fb"};

    private BluetoothGatt _mGatt;
    private SimulatedHsPeripheral.Device _mDevice;
    private final List<BluetoothGattService> _mServices = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> _mInputs = new ArrayList<>();
    private boolean _mLinkUp;

    void attach(BluetoothGatt gatt, SimulatedHsPeripheral.Device device) {
        _mGatt = gatt;
        _mDevice = device;
        BluetoothGattService info = new BluetoothGattService(UUID.fromString(SimulatedHsPeripheral.DEVICE_INFO_SERVICE), 0);
        _addCharacteristic(info, "00002a29-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ, false);
        _addCharacteristic(info, "00002a23-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ, false);
        _addCharacteristic(info, "00002a24-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ, false);
        _mServices.add(info);
        switch (device.kind) {
            case HS2_UUID128:
                _addHsService(SimulatedHsPeripheral.HS2_SERVICE, new String[]{HS2_128[0]}, new String[]{HS2_128[1]});
                break;
            case HS2_UUID16:
                _addHsService(SimulatedHsPeripheral.HS2_SERVICE, new String[]{HS2_16[0]}, new String[]{HS2_16[1]});
                break;
            case LEGACY:
                _addHsService(SimulatedHsPeripheral.LEGACY_SERVICE, LEGACY_IN, LEGACY_OUT);
                break;
            default:
                break;
        }
    }

    private void _addHsService(String uuid, String[] inputs, String[] outputs) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), 0);
        for (String input : inputs) {
            _mInputs.add(_addCharacteristic(service, input, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true));
        }
        for (String output : outputs) {
            _addCharacteristic(service, output, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        }
        _mServices.add(service);
    }

    private static BluetoothGattCharacteristic _addCharacteristic(BluetoothGattService service, String uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            c.addDescriptor(new BluetoothGattDescriptor(SimulatedHsPeripheral.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    private BluetoothGattCallback _callback() {
        return getGattCallback();
    }

    private int _status(String operation) {
        return _mDevice.failing.contains(operation) ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS;
    }

    void connectionChange(int status, boolean up) {
        if (isClosed() || _mLinkUp == up) {
            return;
        }
        _mLinkUp = up;
        _callback().onConnectionStateChange(_mGatt, status,
                up ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Sends an answer as notifications: MTU-sized on HS2, 60-byte frames over the three inputs on legacy. */
    void notifyAnswer(byte[] answer) {
        if (_mInputs.isEmpty()) {
            return;
        }
        boolean legacy = _mInputs.size() == 3;
        int chunk = legacy ? 20 : _mDevice.mtu - 3;
        byte[] padded = legacy ? Arrays.copyOf(answer, (answer.length + 59) / 60 * 60) : answer;
        for (int i = 0, k = 0; i < padded.length; i += chunk, k++) {
            BluetoothGattCharacteristic input = _mInputs.get(k % _mInputs.size());
            byte[] value = Arrays.copyOfRange(padded, i, Math.min(padded.length, i + chunk));
            post(() -> {
                if (_mLinkUp && !isClosed()) {
                    input.setValue(value);
                    _callback().onCharacteristicChanged(_mGatt, input);
                }
            });
        }
    }

    @Implementation
    @Override
    protected boolean connect() {
        post(() -> connectionChange(0, true));
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        post(() -> connectionChange(_status("disconnect"), false));
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        post(() -> _callback().onServicesDiscovered(_mGatt, _status("discover")));
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(_mServices);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : _mServices) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // This always returns true and records nothing, whatever the characteristic or link state;
        // Android returns false when the request can't be made, such as with no registered client.
        return true;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        // Any requested MTU is taken and reported back as given; on a real link the MTU is
        // negotiated with the peer, and the value reported can be lower than the one requested.
        post(() -> {
            _mDevice.mtu = mtu;
            _callback().onMtuChanged(_mGatt, mtu, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        String text = uuid.startsWith("00002a29") ? _mDevice.manufacturer : uuid.startsWith("00002a24") ? _mDevice.model : null;
        byte[] value = text != null ? text.getBytes(StandardCharsets.UTF_8) : uuid.startsWith("00002a23") ? _mDevice.systemId : null;
        // A value the device doesn't have can't be read.
        post(() -> {
            characteristic.setValue(value);
            _callback().onCharacteristicRead(_mGatt, characteristic,
                    value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        // The descriptor's value is never looked at, so notifications flow whether or not the
        // client enabled them. A real peripheral notifies only after its client configuration
        // descriptor enables notifications.
        int status = _status(descriptor.getCharacteristic().getUuid().toString());
        post(() -> _callback().onDescriptorWrite(_mGatt, descriptor, status));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Nothing here or in the other GATT calls checks for an outstanding operation, unlike
        // Android, which returns false while one is pending. The write always reports GATT_SUCCESS
        // whatever its write type.
        byte[] value = characteristic.getValue().clone();
        post(() -> _callback().onCharacteristicWrite(_mGatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        _mDevice.receive(value);
        return true;
    }
}
