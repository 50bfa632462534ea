/*
 * Wraps a scanned BLE device with what was learned after the scan: which HS2 protocol variants the
 * peripheral offers, and its system id, manufacturer name and model number bytes. create yields an
 * undetected device, and createDetectedOther yields a detected one with no protocols.
 * setDeviceInfo or setDeviceInfoUnavailable mark a device detected, and setHs2ProtocolAvailable
 * records each supported protocol. getDeviceType combines the detected flag with the protocol
 * flags, and systemIdToMacString turns an 8-byte system id into MAC text.
 */
package com.zalvivan.android.hs2btlib.common;

import com.zalvivan.android.hs2btlib.core.application.HSConstants;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleAdvertisingData;
import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice;

public class HSBleDevice extends BleDevice {

    public static final int DEVICE_TYPE_UNDETECTED = 0;
    public static final int DEVICE_TYPE_HS2 = 1;
    public static final int DEVICE_TYPE_OTHER = 2;

    // Member Variables
    // -------------------------------------------------------------------------------------------------
    private boolean _mIsBleLegacyAvailable;
    /**
     * Protocol flags are only ever set to true, by setHs2ProtocolAvailable, so several can be true
     * at once.
     */
    private boolean _mIsBle16bitAvailable;
    private boolean _mIsBle128bitAvailable;
    /**
     * The info arrays are stored as passed, without copying, and stay null until setDeviceInfo
     * supplies them.
     */
    private byte[] _mHsSystemId;
    private byte[] _mHsManufacturerName;
    private byte[] _mHsModelNumber;
    private boolean _mIsDetected;

    // Constructors
    // -------------------------------------------------------------------------------------------------

    private HSBleDevice(String uuid, String name, int rssi, BleAdvertisingData advData, boolean isDetected) {
        super(uuid, name, rssi, advData);
        _mIsDetected = isDetected;
        _mHsManufacturerName = null;
        _mHsModelNumber = null;
        _mHsSystemId = null;
        _mIsBleLegacyAvailable = false;
        _mIsBle16bitAvailable = false;
        _mIsBle128bitAvailable = false;
    }

    static public HSBleDevice create(BleDevice device)
    {
        // Starts undetected, so getDeviceType reports DEVICE_TYPE_UNDETECTED until setDeviceInfo
        // or setDeviceInfoUnavailable is called.
        return new HSBleDevice(device.getUuid(), device.getName(), device.getRssi(), device.getAdvData(), false);
    }

    static public HSBleDevice createDetectedOther(BleDevice device)
    {
        // Already detected but with no protocol flags, so getDeviceType reports DEVICE_TYPE_OTHER
        // unless a protocol is flagged later.
        return new HSBleDevice(device.getUuid(), device.getName(), device.getRssi(), device.getAdvData(), true);
    }

    // Functions
    // -------------------------------------------------------------------------------------------------

    public void setDeviceInfo(byte[] hsSystemId, byte[] hsManufacturerName, byte[] hsModelNumber)
    {
        _mIsDetected = true;
        _mHsSystemId = hsSystemId;
        _mHsManufacturerName = hsManufacturerName;
        _mHsModelNumber = hsModelNumber;
    }

    public void setHs2ProtocolAvailable(int protocolId)
    {
        // Ids other than the three handled here are ignored and leave every flag unchanged.
        switch (protocolId)
        {
            case HSConstants.TYPE_BLE_OLD:
                _mIsBleLegacyAvailable = true;
                break;
            case HSConstants.TYPE_BLE_NEW_UUID_16:
                _mIsBle16bitAvailable = true;
                break;
            case HSConstants.TYPE_BLE_NEW_UUID_128:
                _mIsBle128bitAvailable = true;
                break;
        }
    }

    public boolean isHs2ProtocolAvailable(int protocolId)
    {
        switch (protocolId)
        {
            case HSConstants.TYPE_BLE_OLD:
                return _mIsBleLegacyAvailable;
            case HSConstants.TYPE_BLE_NEW_UUID_16:
                return _mIsBle16bitAvailable;
            case HSConstants.TYPE_BLE_NEW_UUID_128:
                return _mIsBle128bitAvailable;
            default:
                return false;
        }
    }

    public void setDeviceInfoUnavailable()
    {
        _mIsDetected = true;
        _mHsSystemId = null;
        _mHsManufacturerName = null;
        _mHsModelNumber = null;
    }

    public int getDeviceType()
    {
        // Detection is checked first, so a device that has protocol flags set but was never marked
        // detected still reports DEVICE_TYPE_UNDETECTED.
        if (_mIsDetected == false)
        {
            return DEVICE_TYPE_UNDETECTED;
        }
        else if (_mIsBleLegacyAvailable || _mIsBle16bitAvailable || _mIsBle128bitAvailable)
        {
            return DEVICE_TYPE_HS2;
        }
        else
        {
            return DEVICE_TYPE_OTHER;
        }
    }

    public byte[] getHsSystemId() {
        return _mHsSystemId;
    }

    public byte[] getHsManufacturerName() {
        return _mHsManufacturerName;
    }

    public byte[] getHsModelNumber() {
        return _mHsModelNumber;
    }

    public static String systemIdToMacString(byte[] systemId)
    {
        // Input that is null or not exactly 8 bytes long yields a fixed zero address instead of an
        // exception.
        if (systemId == null || systemId.length != 8)
        {
            return "00:00:00:00:00:00";
        }

        String mac = "";
        int i = 0;
        int b;
        // Example: bytes 01 02 03 AA BB 04 05 F0 skip indices 3 and 4 and give 01:02:03:04:05:F0.
        // F0 reads as -16, and adding 256 gives 240, which prints as F0.
        for (byte systemIdByte : systemId)
        {
            // The 8 byte System Id yields a 6 byte Mac Address; bytes 3 and 4 are not part of it
            if (i == 3 || i == 4)
            {
                // skip 4th and 5th byte
                i++;
                continue;
            }

            b = systemIdByte;
            if (b < 0)
            {
                // Convert signed byte to unsigned byte
                b += 256;
            }
            // Index 0 is never skipped, so only the first output byte has no leading colon.
            if (i == 0)
            {
                // No preceding ":" for leading byte (of 6)
                mac = mac + String.format("%02X", b);        // Output in hex format
            }
            else
            {
                mac = mac + String.format(":%02X", b);        // Output in hex format
            }
            i++;
        }
        return mac;
    }

}
