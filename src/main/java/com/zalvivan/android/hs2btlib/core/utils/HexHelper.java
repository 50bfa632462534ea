/*
 * Formats bytes and unsigned integers as hex strings: byte ranges in lower or upper case, two
 * digits per byte in array order, and integers as a fixed number of bytes in uppercase, most
 * significant first.
 */
package com.zalvivan.android.hs2btlib.core.utils;

public class HexHelper {
  
  private final static char[] _hexArrayLowercase = "0123456789abcdef".toCharArray();
  private final static char[] _hexArrayUppercase = "0123456789ABCDEF".toCharArray();
  
  /**
   * Returns null for a null array or a range past its end; nBytes of 0 gives an empty string.
   */
  private static String bytesToHex(final byte[] bytes, final int offset, final int nBytes, final boolean upperHex) {
    if ((bytes == null) || (bytes.length < (offset + nBytes))) {
      return null;
    }
    
    final char[] hexChars = new char[nBytes * 2];
    final char[] hexArray = (upperHex ? _hexArrayUppercase : _hexArrayLowercase);
    
    for (int i = 0; i < nBytes; i++) {
      final int v = bytes[offset + i] & 0xFF;
      
      // The high nibble comes first, so byte 0x5a yields '5' then 'a'.
      hexChars[i * 2    ] = hexArray[v >>> 4];
      hexChars[i * 2 + 1] = hexArray[v & 0x0F];
    }
    
    return new String(hexChars);
  }
  
  public static String bytesToUpperHex(final byte[] bytes) {
    return bytesToHex(bytes, 0, bytes.length, true);
  }
  
  public static String bytesToUpperHex(final byte[] bytes, final int offset, final int nBytes) {
    return bytesToHex(bytes, offset, nBytes, true);
  }
  
  public static String bytesToLowerHex(final byte[] bytes) {
    return bytesToHex(bytes, 0, bytes.length, false);
  }
  
  public static String bytesToLowerHex(final byte[] bytes, final int offset, final int nBytes) {
    return bytesToHex(bytes, offset, nBytes, false);
  }
  
  public static String fromUnsigned(int value, final int nBytesToWrite) {
    if (nBytesToWrite > 4) {
      return null;
    }
    
    // Negative values and values too wide for nBytesToWrite bytes give null; e.g. 0x1234 with 2
    // bytes gives 1234 but with 1 byte gives null. With 4 bytes the cap is Integer.MAX_VALUE, as
    // wider values are negative.
    if ((value < 0) || (value > ((nBytesToWrite == 4) ? Integer.MAX_VALUE : ((1 << (nBytesToWrite * 8)) - 1)))) {
      return null;
    }
    
    String result = "";
    
    for (int octet = 0; octet < nBytesToWrite; value >>= 8, octet++) {
      // Each pass formats the lowest remaining byte and prepends it, so the most significant byte
      // ends up first.
      result = String.format("%02X", (byte) (value & 0xff)) + result;
    }
    
    return result;
  }
  
  public static String fromUnsigned(long value, final int nBytesToWrite) {
    if (nBytesToWrite > 8) {
      return null;
    }
    
    if ((value < 0) || (value > ((nBytesToWrite == 8) ? Long.MAX_VALUE : ((1L << (nBytesToWrite * 8)) - 1)))) {
      return null;
    }
    
    String result = "";
    
    for (int octet = 0; octet < nBytesToWrite; value >>= 8, octet++) {
      result = String.format("%02X", (byte) (value & 0xff)) + result;
    }
    
    return result;
  }
}
