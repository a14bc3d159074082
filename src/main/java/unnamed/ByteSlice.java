/*
 * Marks a range of a byte array, starting at offset and running for length bytes, without copying
 * it.
 */
package unnamed;

public final class ByteSlice {
    public byte[] bytes;
    public int offset;
    public int length;

    public ByteSlice(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }
}
