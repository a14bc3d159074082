package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One frame carried by a Transporter between the server and the client app:
 * <pre>
 * byte 0      type           (1, 6, 17: an IPv4 packet of that protocol; 2: the link; 5: a channel)
 * byte 1      code           (10: close)
 * bytes 2-5   channelId      (big-endian int, the channel as the device numbers it)
 * bytes 6-9   peerChannelId  (big-endian int, the channel a server frame is meant for)
 * bytes 10-   payload
 * </pre>
 */
public final class TransportPacket {
	static final int HEADER_LENGTH = 10;

	public int type;
	public int code;
	public int channelId;
	public int peerChannelId;
	public ByteChunk payload = ByteChunk.EMPTY;

	/**
	 * The payload stays a view into the given chunk.
	 */
	public final void parse(ByteChunk chunk) throws IOException {
		if (chunk.length < HEADER_LENGTH) {
			throw new IOException("Transport packet too short: " + chunk.length);
		}

		ByteBuffer buffer = ByteBuffer.wrap(chunk.bytes, chunk.offset, chunk.length);
		// Masked to 0-255 because ByteBuffer.get returns a signed byte.
		type = buffer.get() & 0xff;
		code = buffer.get() & 0xff;
		channelId = buffer.getInt();
		peerChannelId = buffer.getInt();
		// For example, a 25-byte chunk at offset 0 gives a 15-byte payload at offset 10.
		payload = new ByteChunk(chunk.bytes, chunk.offset + HEADER_LENGTH, chunk.length - HEADER_LENGTH);
	}

	public final byte[] toBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + payload.length);
		// Only the low byte of type and code is written, so values over 255 do not survive parse.
		buffer.put((byte) type).put((byte) code).putInt(channelId).putInt(peerChannelId);
		// An empty payload writes nothing, which leaves exactly the 10 header bytes.
		if (payload.length > 0) {
			buffer.put(payload.bytes, payload.offset, payload.length);
		}
		return buffer.array();
	}
}
