/*
 * Parses raw Bluetooth LE advertising data into a BleAdvertisingData. The data is a run of
 * records, each a length byte, a type byte and length minus one data bytes. parse walks the
 * records and hands each one with data to _parseRecord, which acts only on the incomplete and
 * complete 128-bit service UUID list types. _parseUuid128ServiceList splits such a list into
 * 16-byte UUIDs, and _convertRecordTo128UuidString turns each into a dashed lowercase hex string
 * that is added to the result.
 */
package com.zalvivan.android.hs2btlib.core.utils;

import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleAdvertisingData;

public class AdvertisingRecordParser {
  /**
   * Type codes follow the advertising data types of the Bluetooth Core specification; -1 is only
   * the loop's starting value and is overwritten before it is read.
   */
  private static final int ADV_RECORD_DATA_TYPE_INVALID = -1;
  private static final int ADV_RECORD_DATA_TYPE_FLAGS = 0x1;
  private static final int ADV_RECORD_DATA_TYPE_INCOMPLETE_UUID16_LIST = 0x2;
  private static final int ADV_RECORD_DATA_TYPE_COMPLETE_UUID16_SERVICES_LIST = 0x3;
  private static final int ADV_RECORD_DATA_TYPE_INCOMPLETE_UUID32_SERVICES_LIST = 0x4;
  private static final int ADV_RECORD_DATA_TYPE_COMPLETE_UUID32_SERVICES_LIST = 0x5;
  private static final int ADV_RECORD_DATA_TYPE_INCOMPLETE_UUID128_SERVICES_LIST = 0x6;
  private static final int ADV_RECORD_DATA_TYPE_COMPLETE_UUID128_SERVICES_LIST = 0x7;
  private static final int ADV_RECORD_DATA_TYPE_SHORTENED_LOCAL_NAME = 0x8;
  private static final int ADV_RECORD_DATA_TYPE_COMPLETE_LOCAL_NAME = 0x9;

  
  /**
   * Returns null for a null buffer and an empty BleAdvertisingData for an empty one; parsing stops
   * at a zero length byte or a record running past the end, keeping whatever was found before it.
   */
  public static BleAdvertisingData parse(final byte[] advertisingData) {
    final BleAdvertisingData processedAdvertisingData = new BleAdvertisingData();
    
    if (advertisingData != null) {
      int currentBufferOffset = 0;
      int currentAdvRecordLength = 0;
      int currentAdvDataType = ADV_RECORD_DATA_TYPE_INVALID;
      
      while (currentBufferOffset < advertisingData.length) {
        currentAdvRecordLength = ByteArrayHelper.unsignedFromByte(advertisingData[currentBufferOffset]);
        
        // The length byte counts the type byte and data but not itself, so the record ends at
        // offset + length; e.g. a length of 17 at offset 0 needs at least 18 bytes, and 17 < 18
        // passes.
        boolean isAdvRecordPotentiallyCompletelyInNativeBuffer = ((currentBufferOffset + currentAdvRecordLength) < advertisingData.length);
        
        if (! isAdvRecordPotentiallyCompletelyInNativeBuffer) {
          
          // The record would extend past the end of the buffer.
          
          return processedAdvertisingData;
        }
        
        currentBufferOffset++;
        
        if (currentAdvRecordLength < 1) {
          
          // A zero length marks the end of the significant part.
          
          return processedAdvertisingData;
        }
        
        // Read type of advertising record here:
        
        currentAdvDataType = ByteArrayHelper.unsignedFromByte(advertisingData[currentBufferOffset]);
        currentBufferOffset++;
        // From here the length counts data bytes only, so a record of length 1 has a type and no
        // data and is skipped without parsing.
        currentAdvRecordLength--;
        
        if (currentAdvRecordLength > 0) {
          _parseRecord(processedAdvertisingData, advertisingData, currentAdvDataType, currentBufferOffset, currentAdvRecordLength);
        }
        
        // Advancing by the data length lands on the next record's length byte, keeping the walk
        // aligned for types that are not parsed as well.
        currentBufferOffset += currentAdvRecordLength;
      }
    }
    else {
      return null;
    }
    
    return processedAdvertisingData;
  }
  
  private static void _parseRecord(final BleAdvertisingData processedAdvertisingData,
                                   final byte[] advertisingData,
                                   final int currentAdvDataType,
                                   final int currentBufferOffset,
                                   final int currentAdvRecordLength) {
    if (advertisingData.length < (currentBufferOffset + currentAdvRecordLength)) {
      return;
    }
    
    switch (currentAdvDataType) {
      
      case ADV_RECORD_DATA_TYPE_INCOMPLETE_UUID128_SERVICES_LIST:
        
      case ADV_RECORD_DATA_TYPE_COMPLETE_UUID128_SERVICES_LIST:
        _parseUuid128ServiceList(processedAdvertisingData, advertisingData, currentBufferOffset, currentAdvRecordLength);
        break;
    }
  }
  
  private static void _parseUuid128ServiceList(final BleAdvertisingData processedAdvertisingData,
                                               final byte[] advertisingData,
                                               final int currentBufferOffset,
                                               final int currentAdvRecordLength) {
    if ((advertisingData == null) || (advertisingData.length < (currentBufferOffset + currentAdvRecordLength))) {
      return;
    }
    
    // A list whose data length is not a positive multiple of 16, e.g. 20 bytes, is dropped whole;
    // 32 bytes give two UUIDs, from offsets 0 and 16.
    if ((currentAdvRecordLength >= 16) && (currentAdvRecordLength % 16 == 0)) {
      int offset = 0;
      
      do {
        final String serviceUuidString = _convertRecordTo128UuidString(advertisingData,
                                                                       currentBufferOffset + offset);
        
        processedAdvertisingData.addServiceUuid(serviceUuidString);
        
        offset += 16;
      }
      while (offset < currentAdvRecordLength);
    }
  }
  
  /**
   * Converts 16-byte record at offset to a hexadecimal String representation of a uint128 UUID.
   * @param bytes The src buffer to parse.
   * @param offset The offset of the first byte of the 16 bytes to interpret.
   * @return Hexadecimal String representation of a uint128 UUID, or null if parse did fail.
   */
  private static String _convertRecordTo128UuidString(final byte[] bytes, final int offset) {
    if ((bytes == null) || (bytes.length < offset + 16)) {
      return null;
    }
    
    String result = "";
    final byte[] uuidBytes = new byte[16];
    
    for (int octet = 0; octet < uuidBytes.length; octet++) {
      // The record holds the UUID least significant byte first, so the bytes are reversed:
      // uuidBytes[0] takes bytes[offset + 15] and uuidBytes[15] takes bytes[offset].
      uuidBytes[octet] = bytes[offset + uuidBytes.length - octet - 1];
    }
    
    // Groups of 4, 2, 2, 2 and 6 bytes give the 8-4-4-4-12 hex digit UUID layout.
    result += HexHelper.bytesToLowerHex(uuidBytes, 0, 4);
    result += "-";
    result += HexHelper.bytesToLowerHex(uuidBytes, 4, 2);
    result += "-";
    result += HexHelper.bytesToLowerHex(uuidBytes, 6, 2);
    result += "-";
    result += HexHelper.bytesToLowerHex(uuidBytes, 8, 2);
    result += "-";
    result += HexHelper.bytesToLowerHex(uuidBytes, 10, 6);
    
    return result;
  }
}
