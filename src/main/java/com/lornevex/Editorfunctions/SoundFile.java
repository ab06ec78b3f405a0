/*
 * Reads the whole file into memory, skips any ID3v2 tag, then walks the MPEG audio frames by
 * computing each header's frame length. Each kept frame's offset, length and gain go into three
 * parallel arrays that grow together. Bytes that do not begin a valid Layer III header are stepped
 * over one at a time. The sample rate and samples per frame come from the first kept frame, and
 * callers use them for time conversions. writeFile copies a run of frames back out of the file on
 * disk, so that file must still exist when it is called.
 */
package com.lornevex.Editorfunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * An MP3 file read as its MPEG audio frames, LAME's header frame left out: each frame's byte offset
 * and length, and a gain for the waveform, the frame's largest global_gain (0 for silence).
 */
public class SoundFile {

    /** Hears how much of the file is read; answering false stops the reading. */
    public interface ProgressListener {
        /**
         * Called after each frame found, with the bytes passed over divided by the total bytes; on
         * false, the frames found so far are kept.
         */
        boolean reportProgress(double fractionComplete);
    }

    /**
     * Kbit/s by bitrate index. Index 15 would fall outside these tables, and frameLength rejects
     * both 0 and 15 before using them.
     */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

    private final File file;
    private int numFrames;
    /**
     * Parallel arrays indexed by frame. Only the first numFrames entries count, and addFrame
     * resizes all three together.
     */
    private int[] frameOffsets = new int[64];
    private int[] frameLengths = new int[64];
    private int[] frameGains = new int[64];
    private int sampleRate;
    private int samplesPerFrame;

    private SoundFile(File file) {
        this.file = file;
    }

    /** Reads an MP3 file's frames, or gives null for a file that is not one. */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File file = new File(path);
        // Only the extension is checked, with any case. A missing file or another extension gives
        // null without reading anything.
        if (!file.exists() || !path.toLowerCase().endsWith(".mp3")) {
            return null;
        }
        SoundFile soundFile = new SoundFile(file);
        soundFile.readFrames(Files.readAllBytes(file.toPath()), listener);
        // A file where no frame was found, or only the header frame, also gives null.
        return soundFile.numFrames > 0 ? soundFile : null;
    }

    private void readFrames(byte[] data, ProgressListener listener) {
        int pos = 0;
        // an ID3v2 tag: ten header bytes, then a size in four 7-bit bytes, then a footer if flagged
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            int size = (data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F);
            // Example: size bytes 00 00 02 01 give 2 << 7 | 1 = 257, so the search for frames
            // starts at byte 267, or at 277 with a footer.
            pos = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        while (pos + 4 <= data.length) {
            int length = frameLength(data, pos);
            // A header whose frame would run past the end is treated like a false sync, so a
            // truncated last frame is dropped.
            if (length <= 0 || pos + length > data.length) {
                pos++; // not a frame header here: look further on
                continue;
            }
            // Only the first frame found is tested for the LAME header. When skipped, it still
            // advances pos and reports progress.
            if (numFrames > 0 || !isHeaderFrame(data, pos, length)) {
                addFrame(pos, length, globalGain(data, pos));
            }
            pos += length;
            if (listener != null && !listener.reportProgress((double) pos / data.length)) {
                break;
            }
        }
    }

    /** The length of the Layer III frame whose header is at pos, or 0 where there is none. */
    private int frameLength(byte[] data, int pos) {
        int b1 = data[pos + 1] & 0xFF;
        int b2 = data[pos + 2] & 0xFF;
        int version = (b1 >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        int layer = (b1 >> 1) & 3; // 1: Layer III
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        // Rejects a missing 11-bit sync, the reserved version, any layer but III, a free or bad
        // bitrate index and the reserved rate index.
        if ((data[pos] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || layer != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        boolean mpeg1 = version == 3;
        // Example: rate bits 0 give 44100 for MPEG 1, 22050 for MPEG 2 and 11025 for MPEG 2.5.
        int rate = MPEG1_SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        int bitrate = (mpeg1 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
        int padding = (b2 >> 1) & 1;
        // While no frame is kept, every header that passes the checks sets these. The last to do
        // so is the first kept frame's own, so its values remain.
        if (numFrames == 0) {
            sampleRate = rate;
            samplesPerFrame = mpeg1 ? 1152 : 576;
        }
        // Example: MPEG 1, 128 kbps, 44100 Hz gives 144 * 128000 / 44100 = 417 with integer
        // division, or 418 with padding.
        return (mpeg1 ? 144 : 72) * bitrate / rate + padding;
    }

    /** Whether the frame is LAME's "Info" or "Xing" header frame, whose tag follows the side information. */
    private static boolean isHeaderFrame(byte[] data, int pos, int length) {
        boolean mpeg1 = ((data[pos + 1] >> 3) & 3) == 3;
        boolean mono = ((data[pos + 3] >> 6) & 3) == 3;
        // Side information is 17 or 32 bytes for MPEG 1 mono or stereo, and 9 or 17 for MPEG 2. A
        // frame too short to hold the four tag bytes never matches.
        int tag = pos + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        String name = tag + 4 <= pos + length ? new String(data, tag, 4, StandardCharsets.ISO_8859_1) : "";
        return name.equals("Info") || name.equals("Xing");
    }

    /**
     * The largest global_gain among the frame's granules and channels that carry coded sound,
     * read from its side information; a frame of silence codes none and gives 0.
     */
    private static int globalGain(byte[] data, int pos) {
        boolean mpeg1 = ((data[pos + 1] >> 3) & 3) == 3;
        boolean crc = (data[pos + 1] & 1) == 0;
        boolean mono = ((data[pos + 3] >> 6) & 3) == 3;
        int channels = mono ? 1 : 2;
        int bit = (pos + 4 + (crc ? 2 : 0)) * 8;
        // Skips main_data_begin, the private bits and, for MPEG 1, scfsi. That is 9 + 3 + 8 = 20
        // bits for stereo and 9 + 5 + 4 = 18 for mono; MPEG 2 skips 8 plus 1 or 2.
        bit += mpeg1 ? 9 + (mono ? 5 : 3) + 4 * channels : 8 + (mono ? 1 : 2);
        int gain = 0;
        for (int granule = 0; granule < (mpeg1 ? 2 : 1); granule++) {
            for (int channel = 0; channel < channels; channel++) {
                if (bits(data, bit, 12) > 0) { // part2_3_length: the coded bits
                    gain = Math.max(gain, bits(data, bit + 21, 8)); // after big_values
                }
                // Each granule-channel block is 59 bits in MPEG 1 and 63 in MPEG 2, so this lands
                // on the next block's part2_3_length.
                bit += mpeg1 ? 59 : 63;
            }
        }
        return gain;
    }

    private static int bits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            int index = bit >> 3;
            // Bits beyond the array read as 0 rather than failing.
            int b = index < data.length ? data[index] : 0;
            // Bits are taken most significant first: reading 3 bits from the start of byte 0xA0
            // gives binary 101, which is 5.
            value = (value << 1) | ((b >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    private void addFrame(int offset, int length, int gain) {
        if (numFrames == frameOffsets.length) {
            // Example: the 65th frame grows the arrays from 64 to 128 entries.
            frameOffsets = Arrays.copyOf(frameOffsets, numFrames * 2);
            frameLengths = Arrays.copyOf(frameLengths, numFrames * 2);
            frameGains = Arrays.copyOf(frameGains, numFrames * 2);
        }
        frameOffsets[numFrames] = offset;
        frameLengths[numFrames] = length;
        frameGains[numFrames] = gain;
        numFrames++;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int[] getFrameGains() {
        // A trimmed copy, so a caller gets exactly numFrames gains and cannot change this object's
        // array.
        return Arrays.copyOf(frameGains, numFrames);
    }

    /** The byte offset of the frame, or -1 outside the file. */
    public int getSeekableFrameOffset(int frame) {
        return frame < 0 || frame >= numFrames ? -1 : frameOffsets[frame];
    }

    /** Writes the bytes of numFrames frames from startFrame, itself an MP3 file. */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // Example: with 100 frames, startFrame 90 and numFrames 20 give frames 90 to 99, and
        // startFrame -5 with numFrames 10 gives 0 to 4.
        int first = Math.max(0, startFrame);
        int last = Math.min(this.numFrames, startFrame + numFrames) - 1;
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(outputFile)) {
            // The output file is already opened, and so created or emptied, before this check, so
            // an empty range leaves an empty file.
            if (last < first) {
                return;
            }
            int start = frameOffsets[first];
            // The span runs from the first frame's start to the last frame's end, so any bytes
            // lying between kept frames are copied too.
            byte[] bytes = new byte[frameOffsets[last] + frameLengths[last] - start];
            in.skip(start);
            int read = 0;
            // Reads until the span is full or the file ends; only the bytes actually read are
            // written.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            out.write(bytes, 0, read);
        }
    }
}
