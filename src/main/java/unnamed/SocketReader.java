/*
 * Runs as a task that reads the socket in chunks of up to 1408 bytes and passes each chunk to the
 * callback, until end of stream, an I/O error or stop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads successive bytes from the socket.<br>
 * <br>
 * On each packet read, the callback is called to forward the data.
 */
public final class SocketReader extends Task {
    private Socket socket;
    ReadCallback callback;

    public SocketReader(Socket _socket) {
        socket = _socket;
    }

    @Override
    public final void execute() {
        try
        {
            InputStream stream = socket.getInputStream();

            // The same array is reused, so each chunk is overwritten by the next read.
            byte[] data = new byte[1408];

            for(int n = 0; isStopped() == false ;)
            {
                try {
                    n = stream.read(data);
                } catch(SocketTimeoutException e) {
                    // A read timeout reports onIdle and reads again instead of ending the loop.
                    if(callback != null) {
                        callback.onIdle();
                        continue;
                    }
                }

                if(n < 0) {
                    break;
                }

                if(callback != null) {
                    callback.onData(data, 0, n);
                }
            }

            // onClose fires only when end of stream ended the loop and not after a stop, so a stop
            // issued by the owner produces no onClose.
            if(callback != null && isStopped() == false) {
                callback.onClose();
            }
        }
        catch (IOException e)
        {
            if(isStopped() == false && callback != null) {
                callback.onClose();
            }
        }
    }

    public interface ReadCallback {
        void onData(byte[] data, int offset, int length);
        void onClose();
        void onIdle();
    }
}
