/*
 * Carries length-prefixed packets to one device over a loopback TCP socket that adb forwards to
 * the device's revtet abstract socket. The local port is chosen at construction. connect sets up
 * the forward, then the handshake opens the socket and waits for the device's "123" reply. send
 * and receive share one frame format, a 4-byte big-endian length followed by the payload, and
 * disconnect closes the socket and removes the forward.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Forwards a local TCP port to the device via ADB and connects to it
 *
 */
public final class AdbSocketTransporter extends Transporter {
    private int port;
    private AdbDevice device;
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private AdbClient adb;

    public AdbSocketTransporter(AdbClient adb, AdbDevice device) {
        this.adb = adb;
        this.device = device;
        this.port = AdbLocator.findFreePort();
    }

    @Override
    public final int connect(boolean logErrors) {
        // Result codes: 0 when the forward fails, 1 when the handshake fails, 2 when it succeeds.
        return this.adb.forward(this.device, "tcp:" + this.port, "localabstract:revtet") ? this.handshake(logErrors) : 0;
    }

    @Override
    public final void disconnect() {
        if (this.isConnected()) {
            try {
                this.output.flush();
                this.output.close();
                this.socket.close();
            } catch (IOException e) {
                Log.info(this, "Error stopping transporter: " + e);
            }
        }

        // Runs even when no socket was opened, so a forward left by a failed handshake is also
        // removed.
        this.adb.removeForward(this.device, "tcp:" + this.port);
    }

    @Override
    public final void setTimeout(int timeout) throws SocketException {
        // Valid only after connect has created the socket.
        this.socket.setSoTimeout(timeout);
    }

    @Override
    public final boolean send(byte[] data, int offset, int length) {
        if (this.isConnected()) {
            try {
                // Example: a 3-byte payload goes out as 00 00 00 03 followed by the three bytes,
                // then the stream is flushed.
                DataOutputStream stream = new DataOutputStream(this.output);
                stream.writeInt(length);
                stream.write(data, 0, length);
                this.flush();
                return true;
            } catch (IOException e) {
                Log.info(this, "Error sending transporter: " + e);
                return false;
            }
        }

        return false;
    }

    @Override
    public final byte[] receive(boolean logErrors) {
        if (this.isConnected()) {
            byte[] packet = null;
            try {
                DataInputStream stream = new DataInputStream(this.input);
                // A peer closing mid-frame makes readInt or readFully fail with an IOException,
                // which yields null.
                int length = stream.readInt();
                // Negative lengths and lengths over 5 MB (5242880) return null without reading,
                // since the stream is then assumed out of step.
                if (length < 0 || length > 5242880) {
                    Log.info(this, "Packet is bigger than 5MB, most likely transporters are out of sync");
                } else {
                    packet = new byte[length];
                    stream.readFully(packet);
                }
            } catch (SocketTimeoutException e) {
                // Timeouts reach the caller although the method declares no checked exceptions
                throw sneakyThrow(e);
            } catch (IOException e) {
                if (logErrors) {
                    Log.info(this, "Error receiving from AdbTransporter: " + e.toString());
                }
            }
            return packet;
        }

        return null;
    }

    @Override
    public final void flush() {
        if (this.isConnected()) {
            try {
                this.output.flush();
            } catch (IOException e) {
                Log.info(this, "Error flushing AdbTransporter: " + e);
            }
        }
    }

    @Override
    public final boolean isConnected() {
        // Socket.isConnected stays true after close, so this reports whether a connection was ever
        // made.
        return this.socket != null && this.socket.isConnected();
    }

    private int handshake(boolean logErrors) {
        try {
            this.socket = new Socket(InetAddress.getLoopbackAddress(), this.port);
            this.socket.setTcpNoDelay(true);
            this.input = new BufferedInputStream(this.socket.getInputStream(), 262144);
            this.output = this.socket.getOutputStream();
            // The 500 ms timeout bounds the wait for the first frame. A timeout is thrown out of
            // receive and caught below as a failure, returning 1.
            this.socket.setSoTimeout(500);

            byte[] response;
            if ((response = this.receive(logErrors)) != null) {
                if (response.length != 0) {
                    if (!(new String(response)).equals("123")) {
                        return 1;
                    } else {
                        // Timeout 0 makes reads block without limit for the rest of the session.
                        this.socket.setSoTimeout(0);
                        return 2;
                    }
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } catch (Exception e) {
            if (logErrors) {
                Log.info(this, "Error connecting transporter: " + e);
            }

            return 1;
        }
    }

    @Override
    public final Item getDevice() {
        return this.device;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
