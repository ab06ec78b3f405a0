/*
 * Checks SoundFile's reading of an MP3 with plain JUnit and real ffmpeg, with no Robolectric. One
 * six-second song of three seconds of 440 Hz tone padded with three of silence is made once per
 * class, in a folder that lives for the whole class. The tests read the song's rate, frame size
 * and per-frame gains, and check its seek offsets. They also write a stretch of frames and read it
 * back, stop early through the progress listener, and refuse a WAV.
 */
package com.lornevex.Editorfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornevex.video_editor.Device;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class SoundFileTest {

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static File song;

    /** Three seconds of tone, then three of silence, as an MP3. */
    @BeforeClass
    public static void makeSong() throws Exception {
        song = new File(folder.getRoot(), "song.mp3");
        Device.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=3,apad=pad_dur=3", "-ar", "44100", "-ac", "2", "-c:a", "libmp3lame",
                song.getPath());
    }

    /**
     * The mean of gains[from] up to, but not including, gains[to]; equal bounds divide zero by
     * zero and give NaN.
     */
    private static double average(int[] gains, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += gains[i];
        }
        return sum / (to - from);
    }

    @Test
    public void readsTheFramesOfAnMp3() throws Exception {
        SoundFile sound = SoundFile.create(song.getPath(), fraction -> true);
        assertEquals(44100, sound.getSampleRate());
        assertEquals(1152, sound.getSamplesPerFrame());
        // Frames times samples per frame over the rate: about 230 frames of 1152 samples at 44100
        // Hz come to about 6 s.
        double seconds = (double) sound.getNumFrames() * sound.getSamplesPerFrame() / sound.getSampleRate();
        assertEquals(6, seconds, 0.15);
        // the tone's frames are louder than the silence's
        int[] gains = sound.getFrameGains();
        // The first third, from frame 1, lies inside the tone's three seconds, and the last third
        // lies inside the silence, whose gains must all be 0.
        int third = gains.length / 3;
        assertTrue(average(gains, 1, third) > 100);
        assertEquals(0, average(gains, 2 * third, gains.length), 0);
        // Offsets for a frame past the last or before the first are -1.
        assertEquals(-1, sound.getSeekableFrameOffset(sound.getNumFrames()));
        assertEquals(-1, sound.getSeekableFrameOffset(-1));
    }

    @Test
    public void aWrittenStretchReadsBackWithItsFrames() throws Exception {
        SoundFile sound = SoundFile.create(song.getPath(), fraction -> true);
        File cut = new File(folder.getRoot(), "cut.mp3");
        sound.writeFile(cut, 0, 50);
        // no header frame is copied to claim the whole song's length
        assertEquals(50 * 1152 / 44100.0, Device.seconds(cut), 0.05);
        SoundFile back = SoundFile.create(cut.getPath(), fraction -> true);
        assertEquals(50, back.getNumFrames());
        assertEquals(0, back.getSeekableFrameOffset(0));
    }

    @Test
    public void stopsWhenTheListenerSaysSo() throws Exception {
        SoundFile sound = SoundFile.create(song.getPath(), fraction -> fraction < 0.5);
        assertTrue(sound.getNumFrames() > 0);
        // A listener that answers false once half is read stops the reading, leaving fewer than
        // 60% of the full frame count.
        assertTrue(sound.getNumFrames() < SoundFile.create(song.getPath(), fraction -> true).getNumFrames() * 0.6);
    }

    @Test
    public void aFileItDoesNotReadGivesNull() throws Exception {
        File wav = new File(folder.getRoot(), "song.wav");
        Device.run("ffmpeg", "-v", "error", "-y", "-i", song.getPath(), wav.getPath());
        // ffmpeg picks WAV from the file's extension; SoundFile gives null for it rather than
        // throwing.
        assertNull(SoundFile.create(wav.getPath(), fraction -> true));
    }
}
