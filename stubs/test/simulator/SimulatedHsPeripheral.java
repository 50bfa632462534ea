// Simulated HS peripheral: a stand-in for real HS devices, which can't be had here. It plays the
// devices it is given on Robolectric's Bluetooth shadows (with the shadow subclasses beside this
// file), for tests and for the example; it is not part of the library.
package simulator;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The devices being played, as the Android host sees them. Each device answers every complete
 * message it receives: a firmware command with ACK, a firmware chunk with ACK when its CRC matches
 * its data (else NAK), and any other line with the line itself.
 */
public class SimulatedHsPeripheral {

    public static final String HS2_SERVICE = "aedaf67a-2ff1-11e7-93ae-92361f002671";
    public static final String LEGACY_SERVICE = "34c7ff00-a880-11e4-86e3-0002a5d5c51b";
    public static final String DEVICE_INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** What a device offers: HS2 service with 128- or 16-bit characteristics, legacy, Bluetooth Classic, or none of them. */
    public enum Kind { HS2_UUID128, HS2_UUID16, LEGACY, CLASSIC, NONE }

    private static SimulatedHsPeripheral _sCurrent;

    private final List<Device> _mDevices;

    /**
     * One simulated device. received and answers list every complete message it got and what it
     * answered, in order.
     */
    public static class Device {
        public final String address;
        public final String name;
        public final int rssi;
        public final Kind kind;
        public final String manufacturer;
        public final String model;
        public final byte[] systemId;
        public final List<byte[]> received = new ArrayList<>();
        public final List<byte[]> answers = new ArrayList<>();
        /** When set, one bit of every message is flipped on its way in, as on a bad link. */
        public volatile boolean noisyLink;
        /**
         * What the device answers with an error status: "discover" (service discovery),
         * "disconnect", or an input characteristic's UUID (switching its notification).
         */
        public final Set<String> failing = ConcurrentHashMap.newKeySet();

        int mtu = 23;
        SimulatedGatt gatt;
        SimulatedSocket socket;
        private final ByteArrayOutputStream _mInput = new ByteArrayOutputStream();

        public Device(String address, String name, int rssi, Kind kind, String manufacturer, String model, byte[] systemId) {
            this.address = address;
            this.name = name;
            this.rssi = rssi;
            this.kind = kind;
            this.manufacturer = manufacturer;
            this.model = model;
            this.systemId = systemId;
        }

        /** Takes bytes as they arrive over any transport and answers each complete message. */
        synchronized void receive(byte[] bytes) {
            for (byte b : bytes) {
                if (_mInput.size() == 0 && b == 0) {
                    continue; // padding between messages
                }
                _mInput.write(b);
                byte[] message = _mInput.toByteArray();
                if (_isComplete(message)) {
                    _mInput.reset();
                    if (noisyLink) {
                        // the last byte before the frame's end (the CR LF of a line)
                        message[message[0] == 0x01 || message[0] == 0x02 ? message.length - 1 : message.length - 3] ^= 0x01;
                    }
                    received.add(message);
                    byte[] answer = _answer(message);
                    answers.add(answer);
                    _send(answer);
                }
            }
        }

        private static boolean _isComplete(byte[] m) {
            int n = m.length;
            if (m[0] == 0x01) {
                return n >= 2 && n == 8 + (m[1] & 0xFF);
            }
            if (m[0] == 0x02) {
                return n == 8;
            }
            return n >= 2 && m[n - 2] == '\r' && m[n - 1] == '\n';
        }

        private byte[] _answer(byte[] m) {
            if (m[0] == 0x01) {
                byte[] data = Arrays.copyOfRange(m, 8, m.length);
                int crc = (m[6] & 0xFF) | ((m[7] & 0xFF) << 8);
                return _ackIf(crc16(data) == crc);
            }
            if (m[0] == 0x02) {
                return _ackIf(true);
            }
            String line = new String(m, 0, m.length - 2, StandardCharsets.US_ASCII);
            if (line.equals("CMD 209") || line.equals("CMD 214") || line.equals("CON ENL")) {
                return _ackIf(true);
            }
            if (line.startsWith("HEX ") && line.length() >= 18) {
                int len = Integer.parseInt(line.substring(4, 6), 16);
                if (line.length() != 18 + 2 * len) {
                    return _ackIf(false);
                }
                try {
                    byte[] data = new byte[len];
                    for (int i = 0; i < len; i++) {
                        data[i] = (byte) Integer.parseInt(line.substring(14 + 2 * i, 16 + 2 * i), 16);
                    }
                    return _ackIf(crc16(data) == Integer.parseInt(line.substring(14 + 2 * len), 16));
                } catch (NumberFormatException e) {
                    return _ackIf(false);
                }
            }
            return m;
        }

        private static byte[] _ackIf(boolean ok) {
            return (ok ? "ACK\r\n" : "NAK\r\n").getBytes(StandardCharsets.US_ASCII);
        }

        private void _send(byte[] answer) {
            if (socket != null && kind == Kind.CLASSIC) {
                socket.feed(answer);
            } else if (gatt != null) {
                gatt.notifyAnswer(answer);
            }
        }
    }

    private SimulatedHsPeripheral(List<Device> devices) {
        _mDevices = devices;
    }

    /**
     * Prepares the host (Bluetooth features, permissions, adapter on) and starts playing the
     * devices. Needs the shadows of this folder in the Robolectric configuration.
     */
    public static SimulatedHsPeripheral install(Application app, List<Device> devices) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = adapter(app);
        if (!adapter.isEnabled()) {
            shadowOf(adapter).setEnabled(true);
        }

        _sCurrent = new SimulatedHsPeripheral(devices);
        for (Device device : devices) {
            // Every connection attempt succeeds here and is reported with status 0
            // (BluetoothGatt.GATT_SUCCESS), whereas a real connectGatt can fail or never complete
            // when the device is out of reach.
            BluetoothDevice bt = adapter.getRemoteDevice(device.address);
            shadowOf(bt).setName(device.name);
            shadowOf(bt).setGattConnectionInterceptor(gatt -> {
                SimulatedGatt shadow = Shadow.extract(gatt);
                shadow.attach(gatt, device);
                device.gatt = shadow;
                post(() -> shadow.connectionChange(0, true));
            });
        }
        return _sCurrent;
    }

    public static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static SimulatedHsPeripheral current() {
        return _sCurrent;
    }

    public List<Device> devices() {
        return _mDevices;
    }

    public Device find(String address) {
        for (Device device : _mDevices) {
            if (device.address.equals(address)) {
                return device;
            }
        }
        return null;
    }

    /** The device drops its link, as when it is switched off. */
    public void dropLink(Device device) {
        if (device.kind == Kind.CLASSIC && device.socket != null) {
            device.socket.drop();
        } else if (device.gatt != null) {
            SimulatedGatt gatt = device.gatt;
            post(() -> gatt.connectionChange(8, false));
        }
    }

    /** Scan record with the device's HS service UUID (128-bit, little-endian). */
    static byte[] scanRecord(Device device) {
        UUID uuid = UUID.fromString(device.kind == Kind.LEGACY ? LEGACY_SERVICE : HS2_SERVICE);
        // The record holds only one AD structure: the complete list of 128-bit service UUIDs, type
        // 0x07, whose length byte 17 counts the type byte plus the 16 UUID bytes. A real
        // advertisement may also carry other structures, such as flags or the device name, which
        // this record leaves out.
        byte[] record = new byte[18];
        record[0] = 17;
        record[1] = 0x07;
        long lsb = uuid.getLeastSignificantBits();
        long msb = uuid.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            record[2 + i] = (byte) (lsb >>> (8 * i));
            record[10 + i] = (byte) (msb >>> (8 * i));
        }
        return record;
    }

    /** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    /** Answers reach the library through the main looper, never inside its own call. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
