/*
 * Socket factory that hands every connection to ProxyConnector, which applies the current proxy or
 * connects directly.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public final class ProxySocketFactory extends SocketFactory {
	@Override
	public Socket connectTo(InetAddress address, int port, int connectionTimeout) throws IOException {
		return ProxyConnector.connect(address, port, connectionTimeout);
	}
}
