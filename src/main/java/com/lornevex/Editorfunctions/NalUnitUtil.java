/*
 * Extracts picture width, height and pixel aspect ratio from an H.264 sequence parameter set.
 * parseSpsNalUnit first strips emulation prevention bytes, then walks the fields in bitstream
 * order through BitReader, reading those that affect size or aspect and skipping the rest; every
 * field before them must be consumed, since their lengths vary. Truncated input runs off the array
 * and throws ArrayIndexOutOfBoundsException.
 */
package com.lornevex.Editorfunctions;

/**
 * H.264 NAL unit helpers.
 */
public final class NalUnitUtil {

    /** The four bytes that begin a NAL unit in an Annex B stream. */
    public static final byte[] NAL_START_CODE = {0, 0, 0, 1};

    /** Sample aspect ratios by aspect_ratio_idc (H.264 table E-1); 0 is unspecified. */
    private static final float[] ASPECT_RATIO_IDC_VALUES = {
            1f, 1f, 12f / 11f, 10f / 11f, 16f / 11f, 40f / 33f, 24f / 11f, 20f / 11f, 32f / 11f,
            80f / 33f, 18f / 11f, 15f / 11f, 64f / 33f, 160f / 99f, 4f / 3f, 3f / 2f, 2f};
    /**
     * aspect_ratio_idc value after which the ratio follows as explicit 16-bit width and height.
     */
    private static final int EXTENDED_SAR = 255;

    private NalUnitUtil() {
    }

    /** What a sequence parameter set says of the picture. */
    public static final class SpsData {
        public final int width;
        public final int height;
        public final float pixelWidthHeightRatio;

        SpsData(int width, int height, float pixelWidthHeightRatio) {
            this.width = width;
            this.height = height;
            this.pixelWidthHeightRatio = pixelWidthHeightRatio;
        }
    }

    /**
     * Parses the sequence parameter set whose NAL unit header is at nalOffset and which ends
     * before nalLimit.
     */
    public static SpsData parseSpsNalUnit(byte[] nalData, int nalOffset, int nalLimit) {
        BitReader data = new BitReader(unescape(nalData, nalOffset, nalLimit));
        data.skipBits(8); // nal_unit_type and its neighbours
        int profileIdc = data.readBits(8);
        data.skipBits(16); // constraint flags and level_idc
        data.readUnsignedExpGolomb(); // seq_parameter_set_id
        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        // Only these profiles code chroma format, bit depths and scaling lists here; for all
        // others chromaFormatIdc stays 1 and separateColourPlane false.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244
                || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118
                || profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134
                || profileIdc == 135) {
            chromaFormatIdc = data.readUnsignedExpGolomb();
            if (chromaFormatIdc == 3) {
                separateColourPlane = data.readBit();
            }
            data.readUnsignedExpGolomb(); // bit_depth_luma_minus8
            data.readUnsignedExpGolomb(); // bit_depth_chroma_minus8
            data.skipBits(1); // qpprime_y_zero_transform_bypass_flag
            if (data.readBit()) { // seq_scaling_matrix_present_flag
                // Eight scaling lists unless chromaFormatIdc is 3, then twelve; the first six hold
                // 16 coefficients and the rest 64.
                int lists = chromaFormatIdc != 3 ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    if (data.readBit()) {
                        skipScalingList(data, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        data.readUnsignedExpGolomb(); // log2_max_frame_num_minus4
        // Type 0 adds one field and type 1 a list of offsets whose length is read first; type 2
        // adds none.
        int picOrderCntType = data.readUnsignedExpGolomb();
        if (picOrderCntType == 0) {
            data.readUnsignedExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            data.skipBits(1); // delta_pic_order_always_zero_flag
            data.readSignedExpGolomb(); // offset_for_non_ref_pic
            data.readSignedExpGolomb(); // offset_for_top_to_bottom_field
            int cycle = data.readUnsignedExpGolomb();
            for (int i = 0; i < cycle; i++) {
                data.readSignedExpGolomb();
            }
        }
        data.readUnsignedExpGolomb(); // max_num_ref_frames
        data.skipBits(1); // gaps_in_frame_num_value_allowed_flag
        int picWidthInMbs = data.readUnsignedExpGolomb() + 1;
        int picHeightInMapUnits = data.readUnsignedExpGolomb() + 1;
        boolean frameMbsOnly = data.readBit();
        // Without frame_mbs_only a map unit is a field pair, so frame height in macroblocks is
        // twice the coded count.
        int frameHeightInMbs = (frameMbsOnly ? 1 : 2) * picHeightInMapUnits;
        if (!frameMbsOnly) {
            data.skipBits(1); // mb_adaptive_frame_field_flag
        }
        data.skipBits(1); // direct_8x8_inference_flag
        // Macroblocks are 16 pixels square: coded values 119 and 67 become 120 and 68 above,
        // giving 1920 by 1088 before cropping.
        int width = picWidthInMbs * 16;
        int height = frameHeightInMbs * 16;
        if (data.readBit()) { // frame_cropping_flag
            int cropLeft = data.readUnsignedExpGolomb();
            int cropRight = data.readUnsignedExpGolomb();
            int cropTop = data.readUnsignedExpGolomb();
            int cropBottom = data.readUnsignedExpGolomb();
            int cropUnitX;
            int cropUnitY;
            // Crop offsets count in units set by chroma sampling: for chromaFormatIdc 1 and
            // progressive frames both units are 2, so cropBottom 4 trims 8 rows and turns 1088
            // into 1080.
            if (chromaFormatIdc == 0 || separateColourPlane) {
                cropUnitX = 1;
                cropUnitY = frameMbsOnly ? 1 : 2;
            } else {
                cropUnitX = chromaFormatIdc == 3 ? 1 : 2;
                cropUnitY = (chromaFormatIdc == 1 ? 2 : 1) * (frameMbsOnly ? 1 : 2);
            }
            width -= (cropLeft + cropRight) * cropUnitX;
            height -= (cropTop + cropBottom) * cropUnitY;
        }
        float pixelWidthHeightRatio = 1;
        // The && reads the aspect flag only when VUI is present, so one or two bits are taken;
        // nothing after them is parsed.
        if (data.readBit() && data.readBit()) { // vui_parameters_present, aspect_ratio_info_present
            int aspectRatioIdc = data.readBits(8);
            if (aspectRatioIdc == EXTENDED_SAR) {
                int sarWidth = data.readBits(16);
                int sarHeight = data.readBits(16);
                // A zero in either field keeps the ratio at 1 rather than giving 0 or infinity.
                if (sarWidth != 0 && sarHeight != 0) {
                    pixelWidthHeightRatio = (float) sarWidth / sarHeight;
                }
            } else if (aspectRatioIdc < ASPECT_RATIO_IDC_VALUES.length) {
                pixelWidthHeightRatio = ASPECT_RATIO_IDC_VALUES[aspectRatioIdc];
            }
        }
        return new SpsData(width, height, pixelWidthHeightRatio);
    }

    /**
     * Each delta is read only while nextScale is non-zero; once it reaches 0 no more bits are read
     * for this list. The modulo wraps the sum into 0..255, so 8 and a delta of -10 give 254.
     */
    private static void skipScalingList(BitReader data, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int i = 0; i < size; i++) {
            if (nextScale != 0) {
                nextScale = (lastScale + data.readSignedExpGolomb() + 256) % 256;
            }
            lastScale = nextScale == 0 ? lastScale : nextScale;
        }
    }

    /** Copies the bytes from offset to limit, dropping each emulation prevention byte (0x03 after 0x00 0x00). */
    private static byte[] unescape(byte[] data, int offset, int limit) {
        byte[] out = new byte[limit - offset];
        int length = 0;
        int zeros = 0;
        for (int i = offset; i < limit; i++) {
            // A 0x03 is dropped only after two or more zeros, and the count restarts, so 00 00 03
            // 01 becomes 00 00 01 while 00 03 01 is kept whole.
            if (zeros >= 2 && data[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = data[i] == 0 ? zeros + 1 : 0;
            out[length++] = data[i];
        }
        // Trims the buffer, sized for nothing dropped, to the bytes actually kept.
        return java.util.Arrays.copyOf(out, length);
    }

    /** Reads bits, most significant first, and Exp-Golomb codes. */
    private static final class BitReader {
        private final byte[] data;
        private int bitPosition;

        BitReader(byte[] data) {
            this.data = data;
        }

        void skipBits(int count) {
            bitPosition += count;
        }

        boolean readBit() {
            return readBits(1) == 1;
        }

        int readBits(int count) {
            int value = 0;
            for (int i = 0; i < count; i++) {
                // The byte index is bitPosition >> 3 and the shift 7 - (bitPosition & 7): position
                // 10 reads bit 5 of byte 1, counting from the least significant.
                int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
                value = (value << 1) | bit;
                bitPosition++;
            }
            return value;
        }

        int readUnsignedExpGolomb() {
            int leadingZeros = 0;
            // Counts zeros up to the first one, then reads that many bits: 00111 has two zeros and
            // suffix 11, giving 4 - 1 + 3 = 6.
            while (!readBit()) {
                leadingZeros++;
            }
            return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
        }

        int readSignedExpGolomb() {
            int codeNum = readUnsignedExpGolomb();
            // codeNum 0, 1, 2, 3, 4 map to 0, 1, -1, 2, -2.
            return (codeNum % 2 == 0 ? -1 : 1) * ((codeNum + 1) / 2);
        }
    }
}
