/*
 * Copies a byte range into a new array that starts with NalUnitUtil.NAL_START_CODE, which is the
 * form the AVC parser stores units in.
 */
package com.lornevex.Editorfunctions;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * Copies length bytes from offset as a NAL unit, that is behind NalUnitUtil.NAL_START_CODE.
     * A range past the end throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] copyOfRange(byte[] data, int offset, int length) {
        // Example: a length of 5 gives NAL_START_CODE.length + 5 bytes, the start code followed by
        // the five copied bytes.
        byte[] unit = new byte[NalUnitUtil.NAL_START_CODE.length + length];
        System.arraycopy(NalUnitUtil.NAL_START_CODE, 0, unit, 0, NalUnitUtil.NAL_START_CODE.length);
        System.arraycopy(data, offset, unit, NalUnitUtil.NAL_START_CODE.length, length);
        return unit;
    }
}
