/*
 * Reads one CRLF-terminated line per call from a stream, byte by byte, and returns it without the
 * CRLF, or returns null at end of stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class LineReader {
    private InputStream input;
    private int matched = 0;
    private byte[] delimiter;

    public LineReader(InputStream inputStream)
    {
        this.input = inputStream;
        this.delimiter = "\r\n".getBytes();
    }

    public final String readLine() throws IOException
    {
        matched = 0;
        ByteBuffer line = ByteBuffer.allocate(8190);

        for(int nextByte; (nextByte = input.read()) != -1;)
        {
            if(nextByte == delimiter[matched]) {
                matched++;

                if(matched == delimiter.length) {
                    // The CR was stored before the LF matched, so it is cut off: "ab\r\n" stores
                    // three bytes, and position 3 minus 1 returns "ab".
                    return new String(line.array(), 0, line.position() - (delimiter.length - 1));
                }
            } else {
                matched = 0;
            }

            // The check runs before each put, so a line over 8190 bytes fails with an IOException
            // instead of overflowing the buffer.
            if(line.position() >= 8190) {
                Log.info(this, "Header too long");
                throw new IOException("Line is too long");
            }

            line.put((byte)nextByte);
        }

        Log.info(this, "End of stream while reading header");
        return null;
    }
}
