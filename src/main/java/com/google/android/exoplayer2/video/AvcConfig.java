/*
 * Reads an AVCDecoderConfigurationRecord from a ParsableByteArray into an immutable AvcConfig: the
 * NAL length field size, every SPS and PPS unit as its own start-code-prefixed array, and the
 * width, height and pixel ratio decoded from the first SPS. parse reads the record in order and
 * calls readNalUnit once per unit, so the position moves forward one unit at a time. It then hands
 * the first SPS to NalUnitUtil. Reads that run past the data come out as a ParserException.
 */
package com.google.android.exoplayer2.video;

import com.google.android.exoplayer2.ParserException;
import com.lornevex.Editorfunctions.ArrayUtil;
import com.lornevex.Editorfunctions.NalUnitUtil;
import com.lornevex.Editorfunctions.ParsableByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for H.264/AVC video streams.
 */
public final class AvcConfig {

  /**
   * The initialization data.
   */
  public final List<byte[]> initializationData;

  /**
   * The length of the NAL unit length field in the bitstream's container.
   */
  public final int nalUnitLengthFieldLength;

  /**
   * The video width in pixels.
   */
  public final int width;

  /**
   * The video height in pixels.
   */
  public final int height;

  /**
   * The width / height ratio of each pixel in the video.
   */
  public final float pixelWidthHeightRatio;

  /**
   * Only parse calls this, and the list it passes holds the SPS units before the PPS units.
   */
  private AvcConfig(List<byte[]> initializationData, int nalUnitLengthFieldLength, int width,
      int height, float pixelWidthHeightRatio) {
    this.initializationData = initializationData;
    this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
    this.width = width;
    this.height = height;
    this.pixelWidthHeightRatio = pixelWidthHeightRatio;
  }

  /**
   * Parses configuration data from an AVCDecoderConfigurationRecord.
   *
   * @param data A parsable array of data, the position of which should be pointing at the start of
   *             the AVCDecoderConfigurationRecord.
   * @return A parsed representation of the AVC codec private data.
   * @throws ParserException If the data could not be interpreted as AVC codec private data.
   */
  public static AvcConfig parse(ParsableByteArray data) throws ParserException {
    try {
      // The four skipped bytes come before the byte whose low two bits hold the length field size
      // minus one.
      data.skipBytes(4); // Skip to the part of the header that contains the NAL unit length.
      // Low two bits plus one, so the result is 1 to 4; a byte of 0xFF gives 4.
      int nalUnitLengthFieldLength = (data.readUnsignedByte() & 0x3) + 1;
      // A 3-byte length field is refused. The IllegalStateException is not caught below, so it
      // reaches the caller as is, not as a ParserException.
      if (nalUnitLengthFieldLength == 3) {
        throw new IllegalStateException();
      }
      List<byte[]> initializationData = new ArrayList<>();
      // Only the low five bits count, so there are at most 31 SPS units. The PPS count that
      // follows uses the full byte, up to 255.
      int numSequenceParameterSets = data.readUnsignedByte() & 0x1F;
      for (int i = 0; i < numSequenceParameterSets; i++) {
        // SPS units are added first, so index 0 is the first SPS whenever the count is non-zero.
        initializationData.add(readNalUnit(data));
      }
      // The PPS count sits right after the last SPS unit, so this read relies on readNalUnit
      // leaving the position past each unit.
      int numPictureParameterSets = data.readUnsignedByte();
      for (int i = 0; i < numPictureParameterSets; i++) {
        initializationData.add(readNalUnit(data));
      }

      // Without any SPS, width and height stay -1 and the ratio stays 1.
      int width = -1;
      int height = -1;
      float pixelWidthHeightRatio = 1;
      if (numSequenceParameterSets > 0) {
        byte[] sps = initializationData.get(0);
        // Each stored unit starts with NalUnitUtil.NAL_START_CODE, added by readNalUnit, so SPS
        // parsing starts at that code's length and runs to the end of the array.
        NalUnitUtil.SpsData spsData =
            NalUnitUtil.parseSpsNalUnit(sps,
              NalUnitUtil.NAL_START_CODE.length, sps.length);
        width = spsData.width;
        height = spsData.height;
        pixelWidthHeightRatio = spsData.pixelWidthHeightRatio;
      }
      return new AvcConfig(initializationData, nalUnitLengthFieldLength, width, height,
          pixelWidthHeightRatio);
    } catch (ArrayIndexOutOfBoundsException e) {
      // Only ArrayIndexOutOfBoundsException becomes a ParserException, and the original is kept as
      // its cause.
      throw new ParserException("Error parsing AVC config", e);
    }
  }

  /** Reads a NAL unit preceded by its two-byte length. */
  private static byte[] readNalUnit(ParsableByteArray data) {
    // The length is an unsigned 16-bit value, so one unit is at most 65535 bytes.
    int length = data.readUnsignedShort();
    // The offset is taken before skipping, since skipBytes moves the position past the unit's
    // bytes.
    int offset = data.getPosition();
    // Skips past the unit before copying, leaving the position on the next length field.
    data.skipBytes(length);
    // The copy puts NAL_START_CODE in front, so a 10-byte unit becomes NAL_START_CODE.length + 10
    // bytes; the third argument of copyOfRange is a length, not an end index.
    return ArrayUtil.copyOfRange(data.data, offset, length);
  }

}
