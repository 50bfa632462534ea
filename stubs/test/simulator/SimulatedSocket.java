// Part of the simulated HS peripheral (see SimulatedHsPeripheral): a Robolectric shadow of
// BluetoothSocket whose far end is the simulated device, and whose close ends a pending read as a
// real socket's does.
package simulator;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@Implements(BluetoothSocket.class)
public class SimulatedSocket extends ShadowBluetoothSocket {

    private boolean _mRefused;

    /** No device answers on this socket: connecting fails. */
    void refuse() {
        _mRefused = true;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        // Connecting fails only after refuse() has been called, whereas a real BluetoothSocket's
        // connect throws IOException whenever the remote device does not accept the link.
        if (_mRefused) {
            throw new IOException("Connection refused");
        }
        super.connect();
    }

    /** Reads what the library writes and hands it to the device, on a thread of its own. */
    void serve(SimulatedHsPeripheral.Device device) {
        InputStream sink = getOutputStreamSink();
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                int n;
                while ((n = sink.read(buffer)) > 0) {
                    device.receive(Arrays.copyOf(buffer, n));
                }
            } catch (IOException e) {
                // the link is gone
            }
        }, "SimulatedSocket");
        thread.setDaemon(true);
        thread.start();
    }

    void feed(byte[] bytes) {
        try {
            getInputStreamFeeder().write(bytes);
            getInputStreamFeeder().flush();
        } catch (IOException e) {
            // the link is gone
        }
    }

    /** The device goes away: the library's read ends. */
    void drop() {
        try {
            getInputStreamFeeder().close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        drop();
        try {
            getOutputStream().close();
        } catch (IOException e) {
            // already closed
        }
        super.close();
    }
}
