/*
 * Small byte-array utilities: joining arrays, printable debug dumps, ASCII prefix and suffix
 * tests, and reading unsigned values from bytes.
 */
package com.zalvivan.android.hs2btlib.core.utils;

public class ByteArrayHelper {
  
  /**
   * A null argument counts as empty, so the result is always a new array, of length 0 when both
   * are null.
   */
  public static byte[] concat(final byte[] a, final byte[] b) {
    final int a1Length = (a != null ? a.length : 0);
    final int b1Length = (b != null ? b.length : 0);

    final byte[] c = new byte[a1Length + b1Length];

    for (int i = 0; i < a1Length; i++) {
      c[i] = a[i];
    }

    for (int i = 0; i < b1Length; i++) {
      c[a1Length + i] = b[i];
    }

    return c;
  }
  
  public static String toDebugString(final byte[] bytes, final int maxLength) {
    if (bytes == null) {
      return "(null)";
    }
    
    if (bytes.length == 0) {
      return "(0 size)";
    }
    
    int length = Math.min(maxLength, bytes.length);
    String result = "";
    
    for (int offset = 0; offset < length; offset++) {
      // Bytes from 0x15 to 0x7e print as their character and all others as signed decimal in
      // parentheses, e.g. {0x41, 0x0a, (byte) 0xff} gives A(10)(-1).
      if ((bytes[offset] > 0x14) && (bytes[offset] < 0x7f)) {
        result += (char) bytes[offset];
      }
      else {
        result += String.format("(%d)", bytes[offset]);
      }
    }
    
    return result;
  }
  
  public static String toDebugString(final byte[] bytes) {
    return ByteArrayHelper.toDebugString(bytes, bytes.length);
  }
  
  public static boolean endsWithSequence(final byte[] bytes, final String sequence) {
    if ((bytes == null) || (sequence == null) || (bytes.length < sequence.length())) {
      return false;
    }
    
    final int offset = bytes.length - sequence.length();
    
    for (int i = 0; i < sequence.length(); i++) {
      // Each byte is widened to char with sign extension, so bytes 0x80 and above never match a
      // character below U+FF80.
      if (sequence.charAt(i) != (char) bytes[offset + i]) {
        return false;
      }
    }
    
    return true;
  }

  public static boolean startsWithSequence(final byte[] bytes, final String sequence) {
    if ((bytes == null) || (sequence == null) || (bytes.length < sequence.length())) {
      return false;
    }

    for (int i = 0; i < sequence.length(); i++) {
      if (sequence.charAt(i) != (char) bytes[i]) {
        return false;
      }
    }

    return true;
  }
  
  /**
   * The last byte is most significant, so {0x34, 0x12} gives 0x1234.
   */
  public static int unsignedFromBytes(final byte[] bytes) {
    int result = 0;
    
    for (int i = bytes.length - 1; i >= 0; i--) {
      result = (result << 8) + unsignedFromByte(bytes[i]);
    }
    
    return result;
  }
  
  /**
   * Maps a signed byte to 0..255, e.g. (byte) 0xf0, which is -16, becomes 240.
   */
  public static int unsignedFromByte(final byte value) {
    return (value < 0 ? value + 256 : value);
  }
}
