/*
 * Encodes a one-second 160x120 test pattern with libx264 and libx265 through ffmpeg and cuts the
 * avcC and hvcC payloads out of the MP4 bytes once for the class. The tests feed those payloads to
 * AvcConfig.parse and HevcConfig.parse and check the picture size, the unit length field, a record
 * rewritten to one-byte lengths, a record cut short, and the start codes placed before HEVC
 * parameter sets.
 */
package com.google.android.exoplayer2.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.exoplayer2.ParserException;
import com.lornevex.Editorfunctions.NalUnitUtil;
import com.lornevex.Editorfunctions.ParsableByteArray;
import com.lornevex.video_editor.Device;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** AvcConfig and HevcConfig read the decoder configuration records of files that ffmpeg writes. */
public class DecoderConfigTest {

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled once in makeClips and only read by the tests, which clone a payload before changing
     * it.
     */
    private static byte[] avcC;
    private static byte[] hvcC;

    @BeforeClass
    public static void makeClips() throws Exception {
        avcC = box(clip("libx264", "avc.mp4"), "avcC");
        hvcC = box(clip("libx265", "hevc.mp4"), "hvcC");
    }

    private static File clip(String codec, String name) throws Exception {
        File out = new File(folder.getRoot(), name);
        Device.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p",
                "-c:v", codec, out.getAbsolutePath());
        return out;
    }

    /** The payload of the first MP4 box of the given type. */
    private static byte[] box(File mp4, String type) throws Exception {
        byte[] data = Files.readAllBytes(mp4.toPath());
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        // Starts at 4 because a box's 32-bit size sits in the four bytes before its type; the
        // first place the four type bytes match wins, with no walk of the box tree.
        for (int i = 4; i + 4 <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + 4), name)) {
                // The size is big-endian, ByteBuffer's default, and counts the 8-byte header, so
                // the payload ends at i - 4 + size; a size of 48 leaves 40 bytes.
                int size = ByteBuffer.wrap(data, i - 4, 4).getInt();
                return Arrays.copyOfRange(data, i + 4, i - 4 + size);
            }
        }
        throw new AssertionError(type + " not found");
    }

    @Test
    public void avcRecordGivesTheClipsSize() throws Exception {
        AvcConfig config = AvcConfig.parse(new ParsableByteArray(avcC));
        assertEquals(160, config.width);
        assertEquals(120, config.height);
        assertEquals(1f, config.pixelWidthHeightRatio, 0f);
        assertEquals(4, config.nalUnitLengthFieldLength);
        assertEquals(2, config.initializationData.size());

        // the same record for a stream with one-byte unit lengths: its SPS still lies behind a start code
        byte[] oneByteLengths = avcC.clone();
        // Byte 4 of the record holds six reserved one-bits and the unit length less one in its low
        // two bits, so 0xFC means units with 1-byte lengths.
        oneByteLengths[4] = (byte) 0xFC;
        config = AvcConfig.parse(new ParsableByteArray(oneByteLengths));
        assertEquals(1, config.nalUnitLengthFieldLength);
        assertEquals(160, config.width);
        assertEquals(120, config.height);
    }

    @Test
    public void avcRecordCutShortIsAParserException() {
        // Twelve bytes keep the 6-byte header, the first parameter set's 2-byte length and only 4
        // bytes of the set itself.
        byte[] cut = Arrays.copyOf(avcC, 12);
        assertThrows(ParserException.class, () -> AvcConfig.parse(new ParsableByteArray(cut)));
    }

    @Test
    public void hevcRecordGivesUnitsBehindStartCodes() throws Exception {
        HevcConfig config = HevcConfig.parse(new ParsableByteArray(hvcC));
        byte[] units = config.initializationData.get(0);
        assertArrayEquals(NalUnitUtil.NAL_START_CODE, Arrays.copyOf(units, 4));
        // the first unit is the video parameter set, NAL unit type 32
        assertEquals(32, (units[4] >> 1) & 0x3F);
        assertEquals(4, config.nalUnitLengthFieldLength);
    }
}
