package com.lornevex.Editorfunctions;

/**
 * The second stage of the preview's default: draws the copied frame to the screen, unchanged.
 */
public class SecondDefaultFilter extends VideoFilter {
}
