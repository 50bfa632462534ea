/*
 * Holds one contiguous run of firmware bytes starting at an address. Bytes are appended by
 * addBytes and clipped to an address window by getSubSegmentInRange, which HSFirmware uses for its
 * CRCs and chunking.
 */
package com.zalvivan.android.hs2btlib.core.application.firmwareHandler;

import java.util.Arrays;

public class HSFirmwareSegment {
  private long _mAddress;
  private byte[] _mBytes;

  public HSFirmwareSegment(long address) {
    _mAddress = address;
    _mBytes = null;
  }

  public long getAddress() {
    return _mAddress;
  }

  public byte[] getBytes() {
    return _mBytes;
  }

  /**
   * Range ends are exclusive. Example: a segment at 0x5BF0 with 0x20 bytes, clipped to
   * 0x5C00–0x25C00, gives 16 bytes at 0x5C00. A segment ending exactly at startAddress passes the
   * overlap test but returns null because the result is empty.
   */
  public HSFirmwareSegment getSubSegmentInRange(long startAddress, long endAddress) {
    long _address = _mAddress;
    long _endAddress = _address + _mBytes.length;

    // check for overlap
    if (endAddress >= _address && startAddress <= _endAddress) {

      long newSegmentAddress = Math.max(_address, startAddress);
      long newSegmentEndAddress = Math.min(_endAddress, endAddress);

      if (newSegmentAddress == newSegmentEndAddress) {
        return null;
      }

      int newSegmentStartIndex = (int) (newSegmentAddress - _address);
      int newSegmentEndIndex = (int) (newSegmentEndAddress - _address);
      byte[] newSegmentContent = Arrays.copyOfRange(_mBytes, newSegmentStartIndex, newSegmentEndIndex);

      HSFirmwareSegment newSegment = new HSFirmwareSegment(newSegmentAddress);
      newSegment.addBytes(newSegmentContent);
      return newSegment;

    }
    return null;
  }

  /**
   * The first call stores the given array itself; later calls copy both arrays into a new one.
   */
  public void addBytes(byte[] newBytes) {
    if (_mBytes == null) {
      _mBytes = newBytes;
    }
    else {
      byte[] combinedBytes = new byte[_mBytes.length + newBytes.length];
      System.arraycopy(_mBytes, 0, combinedBytes, 0, _mBytes.length);
      System.arraycopy(newBytes, 0, combinedBytes, _mBytes.length, newBytes.length);

      _mBytes = combinedBytes;
    }
  }

  public int getBytesCount() {
    return (_mBytes == null) ? 0 : _mBytes.length;
  }

}
