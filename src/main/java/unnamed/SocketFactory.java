/*
 * Creates connected client sockets through one shared, replaceable instance. connect resolves the
 * address string and delegates to connectTo, which the default implementation carries out with a
 * plain Socket.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Factory that creates sockets.<br>
 * <br>
 * Allows substitution, e.g. for testing.
 */
public abstract class SocketFactory {
    private static SocketFactory instance = new DefaultSocketFactory();

    public final Socket connect(String address, int port, int timeout) throws IOException {
        // InetAddress.getByName takes a literal IP or a host name, and throws
        // UnknownHostException, an IOException, when resolution fails.
        return connectTo(InetAddress.getByName(address), port, timeout);
    }

    public abstract Socket connectTo(InetAddress target, int port, int timeout) throws IOException;

    public static SocketFactory getInstance() {
        return instance;
    }

    public static void setInstance(SocketFactory newInstance) {
        instance = newInstance;
    }

    static final class DefaultSocketFactory extends SocketFactory
    {
        private DefaultSocketFactory()
        {
        }

        @Override
        public final Socket connectTo(InetAddress target, int port, int timeout) throws IOException
        {
            Socket socket = new Socket();
            // The timeout is in milliseconds; zero would mean waiting indefinitely.
            socket.connect(new InetSocketAddress(target, port), timeout);
            return socket;
        }
    }
}
