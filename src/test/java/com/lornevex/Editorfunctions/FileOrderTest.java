/*
 * FileOrder.comparator must sort reverse_video part files by their number, so reverse_video10
 * follows reverse_video9, whereas plain text order would put it straight after reverse_video0.
 */
package com.lornevex.Editorfunctions;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class FileOrderTest {

    @Test
    public void ordersByTheNumberPastNine() {
        File[] parts = {new File("reverse_video10.mp4"), new File("reverse_video2.mp4"),
                new File("reverse_video9.mp4"), new File("reverse_video0.mp4")};
        Arrays.sort(parts, FileOrder.comparator);
        assertArrayEquals(new File[]{new File("reverse_video0.mp4"), new File("reverse_video2.mp4"),
                new File("reverse_video9.mp4"), new File("reverse_video10.mp4")}, parts);
    }
}
