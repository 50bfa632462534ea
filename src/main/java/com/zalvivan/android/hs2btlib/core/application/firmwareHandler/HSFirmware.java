/*
 * Parses a text firmware image made of '@' address lines, whitespace-separated hex byte lines and
 * a closing 'q' line into ordered HSFirmwareSegment blocks. A successful import then runs
 * _computeCrcs once, which fills a 0xFF-padded CRC-16 and a data byte count for the application
 * range 0x5C00–0x25C00 and for the bootloader range 0x1000–0x1800. The getters read version fields
 * from fixed addresses inside single segments. createApplicationChunks and createBootloaderChunks
 * clip each segment to one range with an IRangeLimiter and cut it into transfer frames built by a
 * binary or a text IChunkCreator.
 */
package com.zalvivan.android.hs2btlib.core.application.firmwareHandler;

import com.zalvivan.android.hs2btlib.core.utils.BinHelper;
import com.zalvivan.android.hs2btlib.core.utils.ByteArrayHelper;
import com.zalvivan.android.hs2btlib.core.utils.Crc16Computer;
import com.zalvivan.android.hs2btlib.core.utils.HexHelper;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class HSFirmware {

  /**
   * Selects the frame encoding in createApplicationChunks and createBootloaderChunks; any other
   * value makes them return null.
   */
  public static final int CHUNK_FORMAT_HEX = 0;
  public static final int CHUNK_FORMAT_BIN = 1;

  /**
   * CRC_INIT_VAL seeds both the whole-range CRCs and each frame's CRC. CRC_PAD_VALUE stands in for
   * every address of a range that no segment covers.
   */
  private static final int CRC_INIT_VAL = 0xFFFF;
  private static final byte CRC_PAD_VALUE = (byte) 0xFF;

  // application range: x"00005C00" TO x"00025C00"
  private static final long APPLICATION_FW_START_ADDRESS = 0x00005C00L;
  private static final long APPLICATION_FW_END_ADDRESS = 0x00025C00L;
  /**
   * Clips segments to the application range and leaves chunk addresses unshifted, since its offset
   * is zero.
   */
  private static final IRangeLimiter _applicationRangeLimiter = new IRangeLimiter() {
    @Override
    public HSFirmwareSegment getLimitedSegment(HSFirmwareSegment a_segment) {
      return a_segment.getSubSegmentInRange(APPLICATION_FW_START_ADDRESS, APPLICATION_FW_END_ADDRESS);
    }

    @Override
    public long getOffset() {
      return APPLICATION_FW_OFFSET;
    }

    @Override
    public long getStartAddress() {
      return APPLICATION_FW_START_ADDRESS;
    }

    @Override
    public long getEndAddress() {
      return APPLICATION_FW_END_ADDRESS;
    }
  };
  private static final long APPLICATION_FW_OFFSET = 0x0000L;

  // bootloader range: x"00001000" TO x"00001800"
  private static final long BOOTLOADER_FW_START_ADDRESS = 0x00001000L;
  private static final long BOOTLOADER_FW_END_ADDRESS = 0x00001800L;
  /**
   * Clips segments to the bootloader range and shifts chunk addresses by BOOTLOADER_FW_OFFSET.
   * Bootloader data at 0x1000 is therefore framed for address 0x5C00, the application start.
   */
  private static final IRangeLimiter _bootloaderRangeLimiter = new IRangeLimiter() {
    @Override
    public HSFirmwareSegment getLimitedSegment(HSFirmwareSegment a_segment) {
      return a_segment.getSubSegmentInRange(BOOTLOADER_FW_START_ADDRESS, BOOTLOADER_FW_END_ADDRESS);
    }

    @Override
    public long getOffset() {
      return BOOTLOADER_FW_OFFSET;
    }

    @Override
    public long getStartAddress() {
      return APPLICATION_FW_START_ADDRESS;
    }

    @Override
    public long getEndAddress() {
      return APPLICATION_FW_END_ADDRESS;
    }
  };
  // x"5C00" - x"1000"
  private static final long BOOTLOADER_FW_OFFSET = 0x4C00L;

  private static final int HEX_BASE = 16;

  /* BIN file chunk constants */

  private static final byte CMD_TRANSFER_BIN = 0x01;

  private static final int bin_spare_overhead = 4;// 4 bytes
  private static final int bin_crc_overhead = 2; // 2 bytes
  private static final int bin_start_address_overhead = 4; // 4 bytes
  private static final int bin_len_overhead = 1;// 1 byte
  private static final int bin_cmd_overhead = 1; // 1 byte

  /**
   * Totals 12 bytes, but a binary frame uses only 8 of them (command, length, address, CRC). A
   * full frame therefore ends 4 bytes under maxChunkLength.
   */
  private static final int bin_overhead = bin_spare_overhead + bin_crc_overhead + bin_start_address_overhead
                                          + bin_len_overhead
                                          + bin_cmd_overhead;

  /* HEX file chunk constants */
  private static final int hex_spare_overhead = 2; // 1 byte
  private static final int hex_crc_overhead = 4; // 2 bytes
  private static final int hex_start_address_overhead = 8; // 4 bytes
  private static final int hex_len_overhead = 2; // 1 byte
  private static final int hex_cmd_overhead = 4; // 3 bytes space: HEX

  private static final int hex_crln_overhead = 2; // newline

  /**
   * Totals 22 characters, while a text frame uses 20 ("HEX ", length, address, CRC, CRLF). Halving
   * what is left gives a byte count, because each data byte takes two hex characters.
   */
  private static final int hex_overhead = hex_spare_overhead + hex_crc_overhead + hex_start_address_overhead
                                          + hex_len_overhead
                                          + hex_cmd_overhead + hex_crln_overhead;

  /**
   * The fields sit back to back inside the application range: the type string at 0xFF70–0xFF79,
   * then RS, TS and SVN at two bytes each up to 0xFF7F. The bootloader timestamp at 0x17F8 lies
   * near the end of the bootloader range.
   */
  private static final int ADDRESS_TYPE_STRING = 0xFF70;
  private static final int ADDRESS_APPLICATION_TS = 0xFF7C;
  private static final int ADDRESS_APPLICATION_SVN = 0xFF7E;
  private static final int ADDRESS_APPLICATION_RS = 0xFF7A;
  private static final int ADDRESS_BOOTLOADER_TS = 0x17F8;

  private static final int LEN_TYPE_STRING = 0x0A;
  private static final int LEN_APPLICATION_TS = 0x02;
  private static final int LEN_APPLICATION_SVN = 0x02;
  private static final int LEN_APPLICATION_RS = 0x02;
  private static final int LEN_BOOTLOADER_TS = 0x01;

  private ArrayList<HSFirmwareSegment> _mSegments = new ArrayList<HSFirmwareSegment>();
  /**
   * These hold CRC_INIT_VAL and zero until _computeCrcs runs at the end of a successful import.
   */
  private int _mBootloaderCrc = CRC_INIT_VAL;
  private int _mApplicationCrc = CRC_INIT_VAL;
  private int _mApplicationLen = 0;
  private int _mBootloaderLen = 0;

  /**
   * Returns null on any unparsable address or byte, on an address below the end of the data read
   * so far, when no 'q' line appears, when no segment holds data, or when a data line comes before
   * the first '@' line.
   */
  public static HSFirmware importCodeFileContent(String a_firmwareContent) {
    HSFirmware result = new HSFirmware();

    // Accepts both LF and CRLF line ends. Each line is trimmed, so blank or space-only lines are
    // skipped.
    String[] firmwareLines = a_firmwareContent.split("\\r?\\n");

    HSFirmwareSegment currentSegment = null;
    long address_index = 0;

    for (String line : firmwareLines) {
      line = line.trim();

      if (line.length() <= 0) {
        continue;
      }

      // Address
      if (line.charAt(0) == '@') {
        try {
          String addressString = line.substring(1);

          // A bare '@' with no address is ignored and leaves the current segment open for more
          // data.
          if (addressString.length() > 0) {
            // The previous segment is stored when the next address appears, so segments keep file
            // order.
            if (currentSegment != null) {
              result._mSegments.add(currentSegment);
            }
            long parsedAddress = Long.parseLong(addressString, HEX_BASE);

            // segments must not overlap the data read so far
            if (parsedAddress < address_index) {
              return null;
            }
            address_index = parsedAddress;
            currentSegment = new HSFirmwareSegment(address_index);
          }
        }
        catch (NumberFormatException ex) {
          return null;
        }
        continue;
      }

      // EOF q or Q
      if (line.charAt(0) == 'Q' || line.charAt(0) == 'q') {
        // A 'q' that comes before any '@' line is skipped, and parsing goes on.
        if (currentSegment == null) {
          continue;
        }
        // The trailing segment is kept only if it holds bytes. The image then needs at least one
        // stored segment to succeed.
        if (currentSegment.getBytesCount() > 0) {
          result._mSegments.add(currentSegment);
        }

        if (result._mSegments.size() > 0) {
          result._computeCrcs();
          return result;
        }
        return null;

      }

      // Otherwise Octet

      byte[] bytes = _lineToBytes(line);
      // A token that is not hex 00–FF, or data before the first '@', aborts the whole import.
      if (bytes == null || bytes.length == 0 || currentSegment == null) {
        return null;
      }

      currentSegment.addBytes(bytes);
      // Tracks the end of the data read so far, for the overlap check on the next '@' line.
      address_index += bytes.length;
    }
    return null;
  }

  protected int getSegmentsCount() {
    return _mSegments.size();
  }

  /**
   * Returns bytes from the first segment containing address, clipped at that segment's end. It
   * never joins adjacent segments, so callers compare the returned length with the requested one.
   * An address exactly at a segment's end belongs to the next segment, if any.
   */
  protected byte[] _getConsecutiveBytesFromAddress(long address, int length) {

    // look for matching segment
    for (HSFirmwareSegment segment : _mSegments) {
      if (address >= segment.getAddress()
          && address < segment.getAddress() + segment.getBytesCount()) {// check start address in present segment

        int offset = (int) (address - segment.getAddress());
        // Example: for a segment at 0xFF70 holding only 8 bytes, a request for 10 bytes at 0xFF70
        // yields 8 bytes, which getTypeString then rejects.
        int amount = segment.getBytesCount() - offset >= length ? length : segment.getBytesCount() - offset;

        return Arrays.copyOfRange(segment.getBytes(), offset, offset + amount);
      }
    }
    return null;
  }

  /**
   * Each field getter returns -1 unless all of the field's bytes lie inside one segment.
   */
  public int getBootloaderTs() {

    return _unsignedFromAddress(ADDRESS_BOOTLOADER_TS, LEN_BOOTLOADER_TS);

  }

  public int getRs() {

    return _unsignedFromAddress(ADDRESS_APPLICATION_RS, LEN_APPLICATION_RS);

  }

  public int getTs() {

    return _unsignedFromAddress(ADDRESS_APPLICATION_TS, LEN_APPLICATION_TS);

  }

  public int getSvn() {

    return _unsignedFromAddress(ADDRESS_APPLICATION_SVN, LEN_APPLICATION_SVN);

  }

  public String getTypeString() {
    // safe conversion also for type here

    try {
      // The result is null for a short field, for a field split across segments, or for any
      // exception while reading or decoding.
      byte[] bytes = _getConsecutiveBytesFromAddress(ADDRESS_TYPE_STRING, LEN_TYPE_STRING);

      if (bytes != null && bytes.length == LEN_TYPE_STRING) {
        return _stringFromBytes(bytes);
      }
    }
    catch (Throwable t) {
      // do nothing
    }

    return null;
  }

  public int getBootloaderCrc() {

    return _mBootloaderCrc;

  }

  public int getApplicationCrc() {

    return _mApplicationCrc;

  }

  public int getApplicationLen() {

    return _mApplicationLen;

  }

  public int getBootloaderLen() {

    return _mBootloaderLen;

  }

  public List<byte[]> createApplicationChunks(int maxChunkLength, int format) {

    switch (format) {
    case CHUNK_FORMAT_BIN: {
      // Example for BIN: a maxChunkLength of 20 leaves 8 data bytes per frame, giving frames of 16
      // bytes.
      return _createChunksLimited(maxChunkLength - bin_overhead, _applicationRangeLimiter, _binChunkCreator);
    }
    case CHUNK_FORMAT_HEX: {
      // Example for HEX: a maxChunkLength of 64 gives (64 - 22) / 2 = 21 data bytes, which makes a
      // text frame of 20 + 42 = 62 characters.
      return _createChunksLimited((maxChunkLength - hex_overhead) / 2, _applicationRangeLimiter, _hexChunkCreator);
    }
    }

    return null;

  }

  public List<byte[]> createBootloaderChunks(int maxChunkSize, int format) {
    switch (format) {
    case CHUNK_FORMAT_BIN: {
      // Uses the same frame sizing as for the application, but with the bootloader range and
      // address shift.
      return _createChunksLimited(maxChunkSize - bin_overhead, _bootloaderRangeLimiter, _binChunkCreator);
    }
    case CHUNK_FORMAT_HEX: {
      return _createChunksLimited((maxChunkSize - hex_overhead) / 2, _bootloaderRangeLimiter, _hexChunkCreator);
    }
    }
    return null;

  }

  protected HSFirmware() {
    // Nothing
  }

  /**
   * Example: "5C 00 FF" gives three bytes. "100" or "-1" is out of range, so that line yields
   * null, as does any token that is not hex.
   */
  protected static byte[] _lineToBytes(String line) {

    int tokenCount;

    try {
      StringTokenizer tokenizer = new StringTokenizer(line);

      tokenCount = tokenizer.countTokens();
      byte[] tempByteBuffer = new byte[tokenCount];

      for (int i = 0; i < tokenCount; i++) {
        String token = (String) tokenizer.nextElement();

        int byteInt = Integer.parseInt(token, HEX_BASE);
        // Values 0x80–0xFF become negative Java bytes through the cast.
        if (byteInt < 0 || byteInt > 255) {
          throw new NumberFormatException();
        }
        tempByteBuffer[i] = (byte) byteInt;
      }
      return tempByteBuffer;
    }
    catch (NumberFormatException e) {
      return null;
    }

  }

  /**
   * Each CRC spans every address of its range, not only the data: gaps before, between and after
   * segments are fed as 0xFF. Example: 16 bytes at 0x5C00, with the next data at 0x5C20, feed 16
   * pad bytes in between and then pad up to 0x25C00, so 0x20000 bytes enter the application CRC in
   * total.
   */
  private void _computeCrcs() {
    _mBootloaderCrc = CRC_INIT_VAL;
    _mApplicationCrc = CRC_INIT_VAL;
    // Starting at the range starts makes the first gap pad from 0x5C00 or 0x1000 up to the first
    // clipped segment.
    long applicationLastSegmentEndAddress = APPLICATION_FW_START_ADDRESS;
    long bootloaderLastSegmentEndAddress = BOOTLOADER_FW_START_ADDRESS;

    for (HSFirmwareSegment segment : _mSegments) {

      HSFirmwareSegment applicationSegment = segment.getSubSegmentInRange(APPLICATION_FW_START_ADDRESS,
                                                                          APPLICATION_FW_END_ADDRESS);
      HSFirmwareSegment bootloaderSegment = segment.getSubSegmentInRange(BOOTLOADER_FW_START_ADDRESS,
                                                                         BOOTLOADER_FW_END_ADDRESS);

      if (applicationSegment != null) {
        // Import keeps segments ascending and non-overlapping, and clipping starts no earlier than
        // the range start, so this distance is never negative.
        long addressDistance = applicationSegment.getAddress() - applicationLastSegmentEndAddress;
        // start crc so far with padding values up to current next segment position
        _mApplicationCrc = Crc16Computer.crc16FeedRepeatedValue(_mApplicationCrc, CRC_PAD_VALUE, addressDistance);
        // feed crc with segment data
        _mApplicationCrc = Crc16Computer.crc16(_mApplicationCrc, applicationSegment.getBytes());
        applicationLastSegmentEndAddress = applicationLastSegmentEndAddress + addressDistance
                                           + applicationSegment.getBytes().length;
        // The lengths count data bytes only, without padding.
        _mApplicationLen += applicationSegment.getBytes().length;
      }
      if (bootloaderSegment != null) {
        long addressDistance = bootloaderSegment.getAddress() - bootloaderLastSegmentEndAddress;
        // start crc so far with padding values up to current next segment position
        _mBootloaderCrc = Crc16Computer.crc16FeedRepeatedValue(_mBootloaderCrc, CRC_PAD_VALUE, addressDistance);
        // feed crc with segment data
        _mBootloaderCrc = Crc16Computer.crc16(_mBootloaderCrc, bootloaderSegment.getBytes());

        bootloaderLastSegmentEndAddress = bootloaderLastSegmentEndAddress + addressDistance
                                          + bootloaderSegment.getBytes().length;
        _mBootloaderLen += bootloaderSegment.getBytes().length;
      }
    }
    // feed with padding values up to firmware end address
    _mApplicationCrc = Crc16Computer.crc16FeedRepeatedValue(_mApplicationCrc, CRC_PAD_VALUE,
                                           APPLICATION_FW_END_ADDRESS - applicationLastSegmentEndAddress);
    _mBootloaderCrc = Crc16Computer.crc16FeedRepeatedValue(_mBootloaderCrc, CRC_PAD_VALUE,
                                          BOOTLOADER_FW_END_ADDRESS - bootloaderLastSegmentEndAddress);

  }

  /**
   * Cuts each clipped segment into frames of at most maxChunkLength data bytes and advances the
   * address with the offset, so frames stay contiguous. Example: 50 bytes with a limit of 21 give
   * frames of 21, 21 and 8 bytes. Frames never span two segments, and the limit must be at least
   * one for offset to advance.
   */
  private List<byte[]> _createChunksLimited(int maxChunkLength, IRangeLimiter rangeLimiter, IChunkCreator chunkCreator) {
    if (_mSegments == null || _mSegments.size() == 0) {
      return null;
    }

    ArrayList<byte[]> chunks = new ArrayList<byte[]>();

    for (HSFirmwareSegment segment : _mSegments) {
      if (segment == null) {
        continue;
      }

      HSFirmwareSegment limitedSegment = rangeLimiter.getLimitedSegment(segment);
      if (limitedSegment == null) {
        continue;
      }

      int offset = 0;
      long address = limitedSegment.getAddress();
      byte[] bytes = limitedSegment.getBytes();

      while (bytes != null && offset < bytes.length) {
        int chunkSize = bytes.length - offset > maxChunkLength ? maxChunkLength : bytes.length - offset;
        byte[] nextChunk = chunkCreator.createChunk(address + rangeLimiter.getOffset(), bytes, offset, chunkSize);

        chunks.add(nextChunk);

        offset += chunkSize;
        address += chunkSize;
      }

    }

    return chunks;
  }

  /**
   * Pairs how a segment is clipped to a range with the shift added to each frame address.
   */
  private interface IRangeLimiter {

    HSFirmwareSegment getLimitedSegment(HSFirmwareSegment a_segment);

    long getOffset();

    long getStartAddress();

    long getEndAddress();
  }

  private static interface IChunkCreator {

    /**
     * Encodes data[startIndex, startIndex + length) together with its target address into one
     * frame.
     */
    byte[] createChunk(long address, byte[] data, int startIndex, int length);
  }

  private static final IChunkCreator _binChunkCreator = new IChunkCreator() {
    @Override
    public byte[] createChunk(long address, byte[] data, int startIndex, int length) {
      // Layout is a command byte, one length byte, a 4-byte address, a 2-byte CRC, then the data,
      // for 8 + length bytes in total.
      byte[] binContent = new byte[bin_overhead + length - bin_spare_overhead];

      int binDestIndex = 0;

      binContent[binDestIndex++] = CMD_TRANSFER_BIN;
      binContent[binDestIndex++] = (byte) length;
      binDestIndex = BinHelper.serializeUint32(address, binContent, binDestIndex);

      // The CRC covers only this frame's data and is freshly seeded, unlike the whole-range CRCs.
      int crc = Crc16Computer.crc16(CRC_INIT_VAL, data, startIndex, length);
      binDestIndex = BinHelper.serializeUint16(crc, binContent, binDestIndex);

      // copy bytes from segment
      BinHelper.copyBytes(binContent, binDestIndex, data, startIndex, length);

      return binContent;

    }
  };

  private static final IChunkCreator _hexChunkCreator = new IChunkCreator() {
    @Override
    public byte[] createChunk(long address, byte[] data, int startIndex, int length) {

      // compute content
      String content = "HEX ";

      content += HexHelper.fromUnsigned(length, 1); // 1 byte: data length
      content += HexHelper.fromUnsigned(address, 4); // 4 bytes: address
      content += HexHelper.bytesToUpperHex(data, startIndex, length); // data
      // Uses the same per-frame CRC as the binary format, written as 2 bytes in hex.
      content += HexHelper.fromUnsigned(Crc16Computer.crc16(CRC_INIT_VAL, data, startIndex, length), 2); // 2 bytes:
      // crc
      content += "\r\n";

      return content.getBytes();

    }
  };

  private static String _stringFromBytes(byte[] bytes) {
    if (bytes == null) {
      return null;
    }

    // convert bytes to string
    try {
      // Cuts at the first zero byte, so zero padding in the field is dropped. Example:
      // 'A','B',0,... gives "AB"; with no zero byte, all bytes are kept.
      int nullCharIndex = 0;
      while (nullCharIndex < bytes.length && bytes[nullCharIndex] != 0) {
        nullCharIndex++;
      }
      return new String(bytes, 0, nullCharIndex, Charset.forName("UTF-8"));
    }
    catch (UnsupportedCharsetException ex) {
      return null;
    }
  }

  private int _unsignedFromAddress(long address, int length) {

    byte[] bytes = _getConsecutiveBytesFromAddress(address, length);
    if (bytes != null && bytes.length == length) {
      return ByteArrayHelper.unsignedFromBytes(bytes);
    }

    return -1;

  }

}
