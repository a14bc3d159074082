/*
 * Mutable view of length bytes starting at offset in a shared array; EMPTY has no array and zero
 * length.
 */
package unnamed;

public final class ByteChunk {

	public final static ByteChunk EMPTY = new ByteChunk(null, 0, 0);
	
	public ByteChunk(byte[] buffer, int offset, int length) {
		this.bytes = buffer;
		this.offset = offset;
		this.length = length;
	}
	
	public ByteChunk(byte[] buffer) {
		this(buffer, 0, buffer.length);
	}
	
	public byte[] bytes;
	public int offset, length;
}
