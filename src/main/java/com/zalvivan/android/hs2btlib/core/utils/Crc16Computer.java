/*
 * Computes a 16-bit CRC a byte at a time; every entry point takes the previous CRC, so one
 * checksum can be built over several buffers or runs of a repeated fill byte, starting from a
 * value the caller supplies.
 */
package com.zalvivan.android.hs2btlib.core.utils;

public class Crc16Computer {
  public static int crc16(int prevCRC, final byte[] src) {
    for (int i = 0; i < src.length; i++) {
      prevCRC = crc16Compute_(prevCRC, src[i]);
    }
    
    return prevCRC;
  }
  
  public static int crc16(int prevCRC, final byte[] src, int offset, final int len) {
    if ((src == null) || (src.length < (offset + len))) {
      // Returns 0, not prevCRC, when src is null or the range runs past its end.
      return 0;
    }
    
    for (int i = 0; i < len; i++, offset++) {
      prevCRC = crc16Compute_(prevCRC, src[offset]);
    }
    
    return prevCRC;
  }
  
  public static int crc16FeedRepeatedValue(int prevCRC, final byte src, final long nRepeats) {
    for (long i = 0; i < nRepeats; i++) {
      prevCRC = crc16Compute_(prevCRC, src);
    }
    
    return prevCRC;
  }
  
  private static int crc16Compute_(final int prevCRC, final byte cSrcByte) {
    // Swap the two bytes of the previous CRC
    int Crc = ((prevCRC << 8) & 0xff00) | ((prevCRC >> 8) & 0x00ff);
    
    // After the byte swap the data byte is XORed in and shifted copies of the low byte are folded
    // back; the 0xffff mask in the third step keeps the value within 16 bits.
    Crc = (Crc ^ (cSrcByte & 0xff));
    Crc = (Crc ^ ((Crc & 0xff) >> 4));
    Crc = (Crc ^ ((Crc << 8) << 4)) & 0xffff;
    Crc = (Crc ^ (((Crc & 0xff) << 4) << 1));
    
    return Crc;
  }
}
