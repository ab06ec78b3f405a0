/*
 * Reads an HEVCDecoderConfigurationRecord and joins every NAL unit in its arrays into one buffer,
 * each unit led by NalUnitUtil.NAL_START_CODE, and also reads the NAL length field size. parse
 * walks the arrays twice from the same saved position. The first pass totals the output size, and
 * the second copies into a buffer of exactly that size. Unlike the AVC parser, it keeps no
 * per-unit list and decodes no picture size.
 */
package com.google.android.exoplayer2.video;

import com.google.android.exoplayer2.ParserException;
import com.lornevex.Editorfunctions.NalUnitUtil;
import com.lornevex.Editorfunctions.ParsableByteArray;

import java.util.Collections;
import java.util.List;

/**
 * Configuration for HEVC video streams.
 */
public final class HevcConfig {

  /**
   * The initialization data.
   */
  public final List<byte[]> initializationData;

  /**
   * The length of the NAL unit length field in the bitstream's container.
   */
  public final int nalUnitLengthFieldLength;

  /**
   * The list holds at most one array, the joined buffer, and the length value passed in is already
   * between 1 and 4.
   */
  private HevcConfig(List<byte[]> initializationData, int nalUnitLengthFieldLength) {
    this.initializationData = initializationData;
    this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
  }

  /**
   * Parses configuration data from an HEVCDecoderConfigurationRecord.
   *
   * @param data A parsable array of data, the position of which should be pointing at the start of
   *     the HEVCDecoderConfigurationRecord.
   * @return A parsed representation of the HEVC codec private data.
   * @throws ParserException If the data could not be interpreted as HEVC codec private data.
   */
  public static HevcConfig parse(ParsableByteArray data) throws ParserException {
    try {
      // Skip to interesting part of HEVCDecoderConfigurationRecord
      data.skipBytes(21);
      // Low two bits plus one gives the NAL length field size, 1 to 4 bytes.
      int lengthSizeMinusOne = data.readUnsignedByte() & 0x03;

      // Calculate the combined size of all VPS/SPS/PPS bitstreams.
      int numberOfArrays = data.readUnsignedByte();
      // Marks where the arrays start so the copy pass can read them again.
      int csdStartPosition = data.getPosition();
      int csdLength = 0;
      // The first pass only measures, because the buffer must be sized before any copy. For NAL
      // units of 24 and 8 bytes, csdLength is 28 + 12 = 40.
      for (int i = 0; i < numberOfArrays; i++) {
        // One byte per array is skipped here and in the copy pass; both loops must read the same
        // layout.
        data.skipBytes(1);
        // Each array holds a 16-bit unit count, followed by that many units, each behind its own
        // 16-bit length.
        int numberOfNalUnits = data.readUnsignedShort();
        for (int j = 0; j < numberOfNalUnits; j++) {
          int nalUnitLength = data.readUnsignedShort();
          csdLength += NalUnitUtil.NAL_START_CODE.length + nalUnitLength;
          data.skipBytes(nalUnitLength);
        }
      }

      // Concatenate data for the stream.
      data.setPosition(csdStartPosition);
      byte[] buffer = new byte[csdLength];
      // This advances by each start code and each unit, so after the loop it equals csdLength and
      // the buffer is exactly full.
      int bufferPosition = 0;
      for (int i = 0; i < numberOfArrays; i++) {
        data.skipBytes(1);
        int numberOfNalUnits = data.readUnsignedShort();
        for (int j = 0; j < numberOfNalUnits; j++) {
          int nalUnitLength = data.readUnsignedShort();
          System.arraycopy(NalUnitUtil.NAL_START_CODE, 0, buffer, bufferPosition,
              NalUnitUtil.NAL_START_CODE.length);
          bufferPosition += NalUnitUtil.NAL_START_CODE.length;
          // Copies straight from the backing array at the current position; the skip that follows
          // moves past those same bytes to the next length field.
          System.arraycopy(data.data, data.getPosition(), buffer, bufferPosition, nalUnitLength);
          bufferPosition += nalUnitLength;
          data.skipBytes(nalUnitLength);
        }
      }

      // With no NAL units at all the initialization data is null, not an empty list.
      List<byte[]> initializationData = csdLength == 0 ? null : Collections.singletonList(buffer);
      // The stored size is lengthSizeMinusOne plus one, so low bits of 3 give 4 bytes; unlike the
      // AVC parser, no size is refused here.
      return new HevcConfig(initializationData, lengthSizeMinusOne + 1);
    } catch (ArrayIndexOutOfBoundsException e) {
      // Records that end early are read past their end and are reported as a ParserException.
      throw new ParserException("Error parsing HEVC config", e);
    }
  }

}
