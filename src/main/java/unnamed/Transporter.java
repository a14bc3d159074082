/*
 * Abstract packet channel to a device: connect, send and receive of whole packets with a settable
 * timeout, and disconnect; sendAll sends a full array.
 */
package unnamed;

import java.net.SocketException;

public abstract class Transporter {
    public abstract int connect(boolean logErrors);

    public abstract void disconnect();

    public abstract void setTimeout(int timeout) throws SocketException;

    public abstract boolean send(byte[] data, int offset, int length);

    public abstract byte[] receive(boolean logErrors);

    public abstract void flush();

    public final boolean sendAll(byte[] packet) {
        return this.send(packet, 0, packet.length);
    }

    public abstract boolean isConnected();

    /**
     * Null unless a subclass returns its device.
     */
    public Item getDevice() {
        return null;
    }
}
