/*
 * A VideoFilter that holds other filters in the order given, so a chain can be passed as one
 * filter.
 */
package com.lornevex.Editorfunctions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Applies its filters one after another, each drawing the output of the one before; the last
 * draws to the screen.
 */
public class CombinedFilter extends VideoFilter {

    private final List<VideoFilter> filters;

    public CombinedFilter(VideoFilter... filters) {
        // The list is backed by the varargs array, not copied, and the wrapper rejects add and
        // remove.
        this.filters = Collections.unmodifiableList(Arrays.asList(filters));
    }
}
