/*
 * A cursor over a byte array; setPosition and skipBytes move it without bounds checks, so an
 * out-of-range position shows only at the next read.
 */
package com.lornevex.Editorfunctions;

/**
 * Reads big-endian values from a byte array at a position that moves on with each read. Reading
 * past the end throws ArrayIndexOutOfBoundsException.
 */
public final class ParsableByteArray {

    public final byte[] data;
    private int position;

    public ParsableByteArray(byte[] data) {
        this.data = data;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void skipBytes(int count) {
        position += count;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        // Java evaluates the left call first, so the first byte is the high one: bytes 01 02 give
        // 258.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }
}
