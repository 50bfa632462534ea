package com.zalvivan.android.hs2btlib.core.application.firmwareHandler;

/**
 * Contains the FirmwareChunk and the start address to be uploaded
 *
 */
public class HSFirmwareUploadChunk {

  private final long _mStartAddress;

  private final byte[] _mData;

  /**
   * Holds the given data array by reference, so later changes by the caller show through getData.
   */
  public HSFirmwareUploadChunk(long startAddress, byte[] data) {
    _mStartAddress = startAddress;
    _mData = data;
  }

  public byte[] getData() {
    return _mData;
  }

  public long getStartAddress() {
    return _mStartAddress;
  }
}
