/*
 * Writes integers into byte arrays least significant byte first and copies byte ranges, each
 * returning the offset just past what it wrote so calls can be chained.
 */
package com.zalvivan.android.hs2btlib.core.utils;

public class BinHelper {
  /**
   * If the bytes do not fit, nothing is written and offset comes back unchanged; e.g. 0x1234 at
   * offset 0 writes 0x34 then 0x12 and returns 2.
   */
  public static int serializeUint16(final int value, final byte[] dst, int offset) {
    if ((dst != null) && ((offset + 2) <= dst.length)) {
      dst[offset++] = (byte) ((value >> 0) & 0xff);
      dst[offset++] = (byte) ((value >> 8) & 0xff);
    }
    
    return offset;
  }
  
  public static int serializeUint32(final long value, final byte dst[], int offset) {
    if ((offset + 4) > dst.length) {
      return offset;
    }
    
    dst[offset++] = (byte) ((value >>  0) & 0xff);
    dst[offset++] = (byte) ((value >>  8) & 0xff);
    dst[offset++] = (byte) ((value >> 16) & 0xff);
    dst[offset++] = (byte) ((value >> 24) & 0xff);
    
    return offset;
  }
  
  public static int copyBytes(final byte[] dst, int dstOffset, final byte[] src, int srcOffset, final int len) {
    if ((dst != null) && (src != null) && (dst.length >= (dstOffset + len)) && (src.length >= (srcOffset + len))) {
      for (int i = 0; i < len; i++) {
        dst[dstOffset++] = src[srcOffset++];
      }
    }
    
    return dstOffset;
  }
}
