/*
 * Stand-in for the GPUVideo library's FillMode: how a frame fills the output.
 */
package com.daasuu.gpuv.composer;

public enum FillMode {
    /**
     * Only this mode exists here; the library's FillMode also has PRESERVE_ASPECT_FIT and CUSTOM.
     */
    PRESERVE_ASPECT_CROP
}
