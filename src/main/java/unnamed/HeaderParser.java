/*
 * Keeps line-splitting state across chunks: the current line's bytes, how many CRLF bytes have
 * matched, and leftover input that takePending hands out once.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class HeaderParser {
    int matched;
    ByteBuffer buffer;
    byte[] delimiter;
    public ByteSlice pending;

    public HeaderParser() {
        this.matched = 0;
        this.buffer = ByteBuffer.allocate(8190);
        this.delimiter = "\r\n".getBytes();
    }

    public final ByteSlice takePending() {
        ByteSlice result = pending;
        pending = null;
        return result;
    }
}
