/*
 * Supplies a shared stateless Comparator that sorts files by the digits in their names, falling
 * back to name order on equal numbers.
 */
package com.lornevex.Editorfunctions;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by the number in their names, so that reverse_video10 comes after
 * reverse_video9; names without a number come first, by name.
 */
public class FileOrder {

    public static final Comparator<File> comparator = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            int byNumber = Long.compare(number(a), number(b));
            return byNumber != 0 ? byNumber : a.getName().compareTo(b.getName());
        }
    };

    private static long number(File file) {
        // All digits in the name are joined, so a1_b2.mp4 gives 12; a run too long for a long
        // makes parseLong throw NumberFormatException.
        String digits = file.getName().replaceAll("\\D", "");
        return digits.isEmpty() ? -1 : Long.parseLong(digits);
    }
}
