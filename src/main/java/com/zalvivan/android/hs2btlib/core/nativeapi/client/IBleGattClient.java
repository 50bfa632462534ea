package com.zalvivan.android.hs2btlib.core.nativeapi.client;

import java.util.List;
import java.util.Map;

public interface IBleGattClient {

    // ---------------------------------------
    // FAIL CODE CONSTANTS
    // ---------------------------------------
    /* Success code. */
    int START_CONNECTION_RESULT_SUCCESS = 0;
    /* An error is returned on a Gatt connection attempt when an attempt was already made before and
    the connection is still in the status "connection pending". */
    int START_CONNECTION_RESULT_CONNECTION_PENDING = 1;
    /* An error is returned on a Gatt connection attempt if this pre-step failed due to some reason. */
    int START_CONNECTION_RESULT_BT_DEVICE_INIT_ERROR = 2;
    /* An error is returned on a Gatt connection attempt if the init of the Gatt instance has failed. */
    int START_CONNECTION_RESULT_BT_GATT_INIT_ERROR = 3;
    /* An error is returned on a Gatt connection attempt if the re-connect to an already known
    device has failed. */
    int START_CONNECTION_RESULT_BT_GATT_RECONNECTION_FAILED = 4;

    /* Success code. */
    int START_DISCONNECTION_RESULT_SUCCESS = 0;
    /* An error is returned if a disconnection attempt was already made before and
    the process is still in status "disconnection pending". */
    int START_DISCONNECTION_RESULT_DISCONNECTION_PENDING = 1;
    /* An error is returned on a disconnection attempt if the client was not initialized before. */
    int START_DISCONNECTION_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if the disconnection from the Gatt server has failed. */
    int START_DISCONNECTION_RESULT_BT_GATT_DISCONNECTION_FAILED = 3;

    /* Success code. */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_SUCCESS = 0;
    /* An error is returned on enable/disable Notification attempt
    if the client is not already initialized. */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if the device is not connected to the Gatt server. */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_CLIENT_NOT_CONNECTED = 1;
    /* An error is returned if UUID of service or characteristic is in illegal format. */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_ILLEGAL_UUID_FORMAT = 3;
    /* An error is returned if the service or characteristic for which the notification
    should be modified is not discovered on Gatt server. */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_SERVICE_NOT_FOUND = 4;
    /**
     * An error is returned if the characteristic for which the notification should be modified is
     * not discovered on Gatt server. A missing service has its own code, 4, so 5 points at the
     * characteristic UUID.
     */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND = 5;
    /* An error is returned if the characteristic notification has not been set. */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_SET_CHARACTERISTIC_NOTIFICATION_FAILED = 6;
    /* An error is returned if the client configuration characteristic descriptor has not been found
     by service/characteristic search. */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_NOT_FOUND = 7;
    /* An error is returned if the client configuration characteristic value could not be set. */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_SET_VALUE_FAILED = 8;
    /* An error is returned if the client configuration characteristic descriptor write failed. */
    int SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_BT_GATT_CCCD_WRITING_FAILED = 9;

    /* Success code. */
    int START_DISCOVER_SERVICES_RESULT_SUCCESS = 0;
    /* An error is returned on discover services attempt if the client is not initialized. */
    int START_DISCOVER_SERVICES_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned on discover services attempt if the device is not connected to the
    Gatt server. */
    int START_DISCOVER_SERVICES_RESULT_CLIENT_NOT_CONNECTED = 1;
    /* An error is returned if the discovery call was not successful. */
    int START_DISCOVER_SERVICES_RESULT_BT_GATT_DISCOVERING_FAILED = 3;

    /* Success code. */
    int START_READ_CHARACTERISTIC_RESULT_SUCCESS = 0;
    /* An error is returned on read characteristic attempt if the device is not connected to the
    Gatt server. */
    int START_READ_CHARACTERISTIC_RESULT_CLIENT_NOT_CONNECTED = 1;
    /* An error is returned on read characteristic attempt if the client is not initialized. */
    int START_READ_CHARACTERISTIC_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if UUID of service or characteristic is in illegal format. */
    int START_READ_CHARACTERISTIC_RESULT_ILLEGAL_UUID_FORMAT = 3;
    /* An error is returned if the service for which the characteristic should be read
    is not discovered on Gatt server. */
    int START_READ_CHARACTERISTIC_RESULT_BT_GATT_SERVICE_NOT_FOUND = 4;
    /* An error is returned if the characteristic for which the value should be read
    is not discovered on Gatt server. */
    int START_READ_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND = 5;
    /* An error is returned if the characteristic read call was not successful. */
    int START_READ_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_READING_FAILED = 6;

    /* Success code. */
    int START_READ_DESCRIPTOR_RESULT_SUCCESS = 0;
    /* An error is returned on read service/characteristics descriptor attempt if the device
    is not connected to the Gatt server. */
    int START_READ_DESCRIPTOR_RESULT_CLIENT_NOT_CONNECTED = 1;
    /* An error is returned on read service/characteristics descriptor attempt if the client
    is not initialized. */
    int START_READ_DESCRIPTOR_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if UUID of service or characteristic or descriptor is in illegal format. */
    int START_READ_DESCRIPTOR_RESULT_ILLEGAL_UUID_FORMAT = 3;
    /* An error is returned if the service for which the descriptor should be read
    is not discovered on Gatt server. */
    int START_READ_DESCRIPTOR_RESULT_BT_GATT_SERVICE_NOT_FOUND = 4;
    /* An error is returned if the characteristic for which the descriptor should be read
    is not discovered on Gatt server. */
    int START_READ_DESCRIPTOR_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND = 5;
    /* An error is returned if the descriptor for which the descriptor value should
    be read is not discovered on Gatt server. */
    int START_READ_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_NOT_FOUND = 6;
    /* An error is returned if the descriptor read call was not successful. */
    int START_READ_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_READING_FAILED = 7;

    /* Success code. */
    int START_WRITE_CHARACTERISTIC_RESULT_SUCCESS = 0;
    /* An error is returned on write characteristic attempt if the device is not connected to the
     Gatt server. */
    int START_WRITE_CHARACTERISTIC_RESULT_CLIENT_NOT_CONNECTED = 1;
    /* An error is returned on write characteristic attempt if the client is not initialized. */
    int START_WRITE_CHARACTERISTIC_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if UUID of service or characteristic is in illegal format. */
    int START_WRITE_CHARACTERISTIC_RESULT_ILLEGAL_UUID_FORMAT = 3;
    /* An error is returned if the service for which the characteristic should be write
     is not discovered on Gatt server. */
    int START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_SERVICE_NOT_FOUND = 4;
    /* An error is returned if the characteristic for which the value should be write
     is not discovered on Gatt server. */
    int START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND = 5;
    /* An error is returned if the characteristic value could not be set. */
    int START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_SET_VALUE_FAILED = 6;
    /* An error is returned if the characteristic write call was not successful. */
    int START_WRITE_CHARACTERISTIC_RESULT_BT_GATT_CHARACTERISTIC_WRITING_FAILED = 7;

    /* Success code. */
    int START_WRITE_DESCRIPTOR_RESULT_SUCCESS = 0;
    /* An error is returned on write service/characteristics descriptor attempt if the device
    is not connected to the Gatt server. */
    int START_WRITE_DESCRIPTOR_RESULT_CLIENT_NOT_CONNECTED = 1;
    /* An error is returned on write service/characteristics descriptor attempt if the client
    is not initialized. */
    int START_WRITE_DESCRIPTOR_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if UUID of service or characteristic or descriptor is in illegal format. */
    int START_WRITE_DESCRIPTOR_RESULT_ILLEGAL_UUID_FORMAT = 3;
    /* An error is returned if the service for which the descriptor should be write
    is not discovered on Gatt server. */
    int START_WRITE_DESCRIPTOR_RESULT_BT_GATT_SERVICE_NOT_FOUND = 4;
    /* An error is returned if the characteristic for which the descriptor should be write
    is not discovered on Gatt server. */
    int START_WRITE_DESCRIPTOR_RESULT_BT_GATT_CHARACTERISTIC_NOT_FOUND = 5;
    /* An error is returned if the descriptor for which the descriptor value should
    be write is not discovered on Gatt server. */
    int START_WRITE_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_NOT_FOUND = 6;
    /* An error is returned if the descriptor value could not be set. */
    int START_WRITE_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_SET_VALUE_FAILED = 7;
    /* An error is returned if the descriptor write call was not successful. */
    int START_WRITE_DESCRIPTOR_RESULT_BT_GATT_DESCRIPTOR_WRITING_FAILED = 8;

    /* Success code. */
    int CLOSE_RESULT_SUCCESS = 0;
    /* An error is returned if the native BT device has not yet been initialized. */
    int CLOSE_RESULT_BT_DEVICE_INIT_ERROR = 1;
    /* An error is returned if on trying to close the client, the connection to the Gatt server is
    still established. In this case the close attempt should be tried again later after the
    disconnection was completed. */
    int CLOSE_RESULT_CLIENT_STILL_CONNECTED = 2;
    /* An error is returned on a close call if the IBleGattClient is already closed. */
    int CLOSE_RESULT_ALREADY_CLOSE = 3;
    /* An error is returned on a close call if the connection was established but the controller
    is not able to finally close the Gatt connection. */
    int CLOSE_RESULT_BT_GATT_CLOSING_FAILED = 4;

    /* Success code. */
    int REQUEST_HIGH_PRIORITY_RESULT_SUCCESS = 0;
    /* An error is returned if the connection is not established. */
    int REQUEST_HIGH_PRIORITY_RESULT_CLIENT_NOT_CONNECTED = 1;
    /* An error is returned if the client is not initialized. */
    int REQUEST_HIGH_PRIORITY_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if the function is not available for the actual Android API version. */
    int REQUEST_HIGH_PRIORITY_RESULT_API_21_VERSION_ERROR = 3;
    /* An error is returned if the native connection priority request failed. */
    int REQUEST_HIGH_PRIORITY_RESULT_BT_GATT_PARAM_SET_FAILED = 4;

    /* Success code. */
    int START_CHANGE_MTU_RESULT_SUCCESS = 0;
    /* An error is returned if the connection is not established. */
    int START_CHANGE_MTU_RESULT_CLIENT_NOT_CONNECTED = 1;
    /* An error is returned if the client is not initialized. */
    int START_CHANGE_MTU_RESULT_CLIENT_NOT_INITIALIZED = 2;
    /* An error is returned if the function is not available for the actual Android API version. */
    int START_CHANGE_MTU_RESULT_API_21_VERSION_ERROR = 3;
    /* An error is returned if the native MTU request failed. */
    int START_CHANGE_MTU_RESULT_BT_GATT_SET_MTU_FAILED = 4;


    // ---------------------------------------
    // FUNCTIONS
    // ---------------------------------------
    /**
     * @return the bluetooth mac address of the device that uses this client
     */
    String getDeviceAddress();

    /**
     * Set BleGattClientCallback to communicate with the device
     * @param callback BleGattClientCallback
     */
    void setGattCallback(BleGattCallback callback);


    /**
     * Indicates the connection status of the client.
     *
     * @return boolean if connected or not
     */
    boolean isConnected();

    /**
     * Starts the connection attempt to the device that uses this client.
     *
     * @return int return code (START_CONNECTION_RESULT_*)
     */
    int startConnection();

    /**
     * Starts the disconnection attempt to the device that uses this client.
     *
     * @return int return code (START_DISCONNECTION_RESULT_*)
     */
    int startDisconnection();

    /**
     * Closes the client.
     *
     * @return int return code (CLOSE_RESULT_*)
     */
    int close();


    /**
     * Discovers all available services and characteristics of the device.
     *
     * @return int return code (START_DISCOVER_SERVICES_RESULT_*)
     */
    int startDiscoverServices();

    /**
     * Sets/disables notification for the specified characteristic and/or service.
     * (public boolean BluetoothGatt#setCharacteristicNotification(BluetoothGattCharacteristic,
     * boolean))
     *
     * @param service          String UUID of the concerning service of the characteristic.
     * @param characteristic   String UUID of the concerning characteristic.
     * @param enableNotitifier boolean enable or disable notification
     * @return int return code (SET_CHARACTERISTIC_NOTIFICATION_ENABLE_RESULT_*)
     */
    int setCharacteristicNotificationEnable(String service,
                                            String characteristic,
                                            boolean enableNotitifier);

    /**
     * Initiates a read operation for the characteristic.
     * (public boolean BluetoothGatt#readCharacteristic(BluetoothGattCharacteristic))
     *
     * @param service        String UUID of the concerning service of the characteristic.
     * @param characteristic String UUID of the concerning characteristic.
     * @return int return code (START_READ_CHARACTERISTIC_RESULT_*)
     */
    int startReadCharacteristic(String service,
                                String characteristic);

    /**
     * Initiates a write operation for the characteristic.
     *
     * @param service           String UUID of the concerning service of the characteristic.
     * @param characteristic    String UUID of the concerning characteristic.
     * @param buffer            byte[] buffer to write
     * @param ensureWithResponse whether the write should be done with response
     * @return int return code (START_WRITE_CHARACTERISTIC_RESULT_*)
     */
    int startWriteCharacteristic(String service,
                                 String characteristic,
                                 byte[] buffer,
                                 boolean ensureWithResponse);

    /**
     * Initiates a read operation for the descriptor.
     * (public boolean BluetoothGatt#readDescriptor(BluetoothGattDescriptor))
     *
     * @param service        String UUID of the concerning service of the characteristic.
     * @param characteristic String UUID of the concerning characteristic.
     * @param descriptor     String UUID of the concerning descriptor.
     * @return int return code (START_READ_DESCRIPTOR_RESULT_*)
     */
    int startReadDescriptor(String service,
                            String characteristic,
                            String descriptor);

    /**
     * Initiates a write operation for the descriptor.
     *
     * @param service        String UUID of the concerning service of the characteristic.
     * @param characteristic String UUID of the concerning characteristic.
     * @param descriptor     String UUID of the concerning descriptor.
     * @param buffer         byte[] buffer to write
     * @return int return code (START_WRITE_DESCRIPTOR_RESULT_*)
     */
    int startWriteDescriptor(String service,
                             String characteristic,
                             String descriptor,
                             byte[] buffer);


    /**
     * Try to set high priority for the connection.
     *
     * @return int return code (REQUEST_HIGH_PRIORITY_RESULT_*)
     */
    int setHighPriority();

    /**
     * Try to set a bigger MTU.
     *
     * @param mtu Wanted MTU size.
     * @return int return code (START_CHANGE_MTU_RESULT_*)
     */
    int startChangeMTU(int mtu);


    /**
     * The callback to get the status of the GATT functions.
     * Set your callback methods implementation here.
     */
    abstract class BleGattCallback {

        /**
         * Will be executed if the connection to the remote GATT server could successfully established.
         */
        public void onConnect() {
            // for optional usage
        }

        /**
         * Will be executed if a disconnection from the remote GATT server was attempted and successfully disconnected.
         */
        public void onDisconnect() {
            // for optional usage
        }

        /**
         * Will be executed if an error occurred during the Gatt connection attempt.
         */
        public void onConnectionError() {
            // for optional usage
        }

        /**
         * Will be executed if an error occurred during the Gatt disconnect attempt.
         */
        public void onDisconnectionError() {
            // for optional usage
        }

        /**
         * Callback for result of services discovery.
         *
         * @param services map of discovered services to their characteristics and descriptors
         */
        public void onServicesDiscovered(final Map<String, Map<String, List<String>>> services) {
            // for optional usage
        }

        /**
         * Callback for result(error) of services discovery.
         */
        public void onServicesDiscoveredError() {
            // for optional usage
        }

        /**
         * Callback which will get the new result if a notification has arrived for an registered
         * characteristic/service.
         *
         * @param service        String UUID of service for the incoming message.
         * @param characteristic String UUID of characteristic for the incoming message.
         * @param value          byte[] the content data of the incoming message.
         */
        public void onCharacteristicChanged(final String service, final String characteristic, final byte[] value) {
            // for optional usage
        }

        /**
         * Callback for result of characteristic read request.
         *
         * @param service        String UUID of service for the response.
         * @param characteristic String UUID of characteristic for the response.
         * @param value          byte[] the received value.
         */
        public void onCharacteristicValueRead(final String service, final String characteristic, final byte[] value) {
            // for optional usage
        }

        /**
         * Callback for result(error) of characteristic read request.
         *
         * @param service        String UUID of the service which has raised this error.
         * @param characteristic String UUID of the characteristic which has raised this error.
         */
        public void onCharacteristicReadError(final String service, final String characteristic) {
            // for optional usage
        }


        /**
         * Callback for result of descriptor read request.
         *
         * @param service        String UUID of service for the response.
         * @param characteristic String UUID of characteristic for the response.
         * @param descriptor     String UUID of descriptor for the response.
         * @param value          byte[] the received value.
         */
        public void onDescriptorValueRead(final String service, final String characteristic, final String descriptor, final byte[] value) {
            // for optional usage
        }

        /**
         * Callback for result(error) of descriptor read request.
         *
         * @param service        String UUID of the service which has raised this error.
         * @param characteristic String UUID of the characteristic which has raised this error.
         * @param descriptor     String UUID of the descriptor which has raised this error.
         */
        public void onDescriptorReadError(final String service, final String characteristic, final String descriptor) {
            // for optional usage
        }


        /**
         * Callback for result of characteristic write request.
         *
         * @param service        String UUID of the service which has raised this response.
         * @param characteristic String UUID of the characteristic which has raised this response.
         * @param value          byte[] the value which was written.
         */
        public void onCharacteristicWrite(final String service, final String characteristic, final byte[] value) {
            // for optional usage
        }


        /**
         * Callback for result (error) of a characteristic write request, naming the service and
         * characteristic that raised it. Unlike onCharacteristicWrite it carries no value, so a
         * caller that needs to retry must keep the buffer it passed to startWriteCharacteristic.
         */
        public void onCharacteristicWriteError(final String service, final String characteristic) {
            // for optional usage
        }


        /**
         * Callback for a successful write of the client characteristic configuration descriptor,
         * the descriptor behind the CCCD result codes of setCharacteristicNotificationEnable. It
         * is separate from onDescriptorWrite, and value is the value that was written, so the
         * receiver can tell an enable from a disable of the notification.
         */
        public void onCCCDWrite(final String service, final String characteristic, final byte[] value) {
            // for optional usage
        }


        /**
         * Callback for result (error) of a client characteristic configuration descriptor write.
         * It carries the value that should have been written, so the receiver can tell whether
         * enabling or disabling the notification failed for that service and characteristic.
         */
        public void onCCCDWriteError(final String service, final String characteristic, final byte[] value) {
            // for optional usage
        }


        /**
         * Callback for result of descriptor write request.
         *
         * @param service        String UUID of service for the response.
         * @param characteristic String UUID of characteristic for the response.
         * @param descriptor     String UUID of descriptor for the response.
         */
        public void onDescriptorWrite(final String service, final String characteristic, final String descriptor) {
            // for optional usage
        }


        /**
         * Callback for result (error) of descriptor write request.
         *
         * @param service        String UUID of the service which has raised this error.
         * @param characteristic String UUID of the characteristic which has raised this error.
         * @param descriptor     String UUID of the descriptor which has raised this error.
         * @param value          byte[] the value which was written to the descriptor.
         */
        public void onDescriptorWriteError(final String service, final String characteristic, final String descriptor, final byte[] value) {
            // for optional usage
        }

        /**
         * A callback on successful request for a bigger MTU.
         *
         * @param newMTU The new MTU.
         */
        public void onMTUChanged(int newMTU) {
            // for optional usage
        }

        /**
         * A callback on a failed request for a bigger MTU.
         *
         * @param requestedMTU The requested size for the MTU.
         */
        public void onMTUChangeError(int requestedMTU) {
            // for optional usage
        }
    }
}
