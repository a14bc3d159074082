package unnamed;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Represents a single client connection.<br>
 * <br>
 * Parses the request header, hands the request to a matching handler and
 * passes queued data to the handler's callback on a writer thread.<br>
 * The queue keeps the data in the order in which it was enqueued.
 */
public final class ClientSession extends Transport {
    private ConnectionKey key;
    private WriterThread writer;
    SocketReader.ReadCallback callback;
    /**
     * Queued writes run in FIFO order on the writer thread.
     */
    BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    public Listener sessionListener;
    public RequestHandler handler;

    private HttpRequest request;
    public HeaderParser headerParser;

    public ClientSession(ConnectionKey connectionKey) {
        this.key = connectionKey;
    }

    /**
     * Sets the callback and starts a WriterThread that passes the queued
     * data to it.
     */
    @Override
    public final void setReadCallback(SocketReader.ReadCallback callback) {
        // The callback has to be set before the writer starts, or the queued tasks find it null
        // and drop their data.
        this.callback = callback;

        // the writer thread is started when sending starts, not before
        writer = new WriterThread();
        AdbLocator.startTask(writer);
    }

    /**
     * Feeds received bytes into the header parser.<br>
     * <br>
     * Each complete line is added to the request; an empty line ends the
     * header and starts the matching handler.
     *
     * @param data The byte array holding the received data
     * @param offset The starting index of the data
     * @param length The length of the data
     */
    public void onHeaderBytes(byte[] data, int offset, int length) {
        // The first call creates the parser and an empty request that the lines are parsed into.
        if(headerParser == null) {
            headerParser = new HeaderParser();
            request = new HttpRequest();
        }

        try {
            HeaderParser parser = headerParser;

            String line = null;

            for(int index = 0; index < length; index++) {
                byte nextByte;

                // CRLF is matched across chunk boundaries because matched and buffer persist in
                // the parser.
                if((nextByte = data[offset + index]) == parser.delimiter[parser.matched]) {
                    parser.matched++;

                    if(parser.matched == parser.delimiter.length) {
                        // The CR is already buffered and the LF is not, so one byte is dropped to
                        // get the line text.
                        line = new String(parser.buffer.array(), 0, parser.buffer.position() - (parser.delimiter.length - 1));
                        parser.buffer.clear();
                        parser.matched = 0;

                        // keep the rest of the chunk for the next line
                        if(length > index + 1) {
                            // This slice points into the caller's array, so it has to be processed
                            // before that array is reused.
                            parser.pending = new ByteSlice(data, offset + index + 1, length - (index + 1));
                        } else {
                            parser.pending = null;
                        }
                        // Only one line is handled per pass; the rest of the chunk is handled by
                        // the recursive call below.
                        break;
                    }
                } else {
                    parser.matched = 0;
                }

                // A line that grows past 8190 bytes raises an exception, which closes the session.
                if(parser.buffer.position() >= 8190) {
                    Log.info(parser, "Header too long");
                    throw new IOException("Line is too long");
                }

                parser.buffer.put(nextByte);
            }

            if(line != null) {
                // last header line read
                if(line.equals("")) {
                    if(request == null) {
                        Log.info(this, "Error receiving header");
                        close();
                        return;
                    }

                    // CONNECT requests get a tunnel; every other method is proxied as plain HTTP.
                    if(request.method.equals("CONNECT") == false) {
                        handler = new PlainHttpHandler(this);
                    } else {
                        handler = new ConnectTunnelHandler(this);
                    }

                    // When the handler closes, the whole session is closed too.
                    handler.setCallback(new RequestHandler.CloseCallback() {
                        @Override
                        public final void onClose() {
                            handler = null;
                            close();
                        }
                    });
                    handler.handleRequest(request);

                    // Bytes after the blank line are not passed to the handler here.
                    return; // empty Strings indicate end of header
                }

                // A malformed line is only logged; parsing goes on with the next line.
                if(request.addHeaderLine(line) == false) {
                    Log.info(this, "Error parsing line: " + line + " of " + request.uri);
                }
                ByteSlice pending;
                if((pending = headerParser.takePending()) != null) {
                    // Recursion goes one level deeper for each line in a chunk, so very many short
                    // lines make a deep stack.
                    this.onHeaderBytes(pending.bytes, pending.offset, pending.length);
                }
            }
        } catch(Exception e) {
            Log.info(this, "Error while receiving header: " + e);
            close();
        }
    }

    public void enqueueWrite(byte[] data, int offset, int length) {
        taskQueue.add(new WriteTask(data, offset, length));
    }

    @Override
    public final void receive(byte[] data, int offset, int length) {
        if(sessionListener != null) {
            sessionListener.onData(data, offset, length);
        }
    }

    /**
     * Stops the writer thread and the handler and calls the close listeners.
     */
    public final void close() {
        if(writer != null) {
            writer.stop();
            writer = null;
            // Pending writes are dropped, not flushed, when the session closes.
            taskQueue.clear();
        }

        if(handler != null) {
            // The handler's own close callback would close this session a second time.
            handler.setCallback(null);
            handler.close();
            handler = null;
        }

        // Clearing the callback makes any WriteTask that runs later a no-op.
        callback = null;

        if(listener != null) {
            listener.onEvent(this);
        }

        if(sessionListener != null)
        {
            sessionListener.onClose();
        }
    }

    @Override
    public final ConnectionKey getKey() {
        return key;
    }

    final class WriterThread extends Task {
        @Override
        public final void execute() {
            while(isStopped() == false) {
                try {
                    // take() blocks until a task arrives, and an interrupt ends the loop.
                    taskQueue.take().run();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    final class WriteTask implements Runnable {
        private byte[] bytes;
        private int offset;
        private int length;

        public WriteTask(byte[] bytes, int offset, int length) {
            this.bytes = bytes;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public final void run() {
            // The callback is read once on every run because close may clear it at any time.
            SocketReader.ReadCallback callback = ClientSession.this.callback;
            if(callback != null) {
                callback.onData(bytes, offset, length);
            }
        }
    }

    public interface Listener {
        void onData(byte[] data, int offset, int length);
        void onClose();
    }

    @Override
    public final String toString() {
        return key.toString();
    }
}
