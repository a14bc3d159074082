package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Base64;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class ProxyConnector {
	private static ProxyConfig proxy = null;
	
	
	/**
	 * Opens a socket to address:port either directly or through the proxy set via setProxy.
	 */
	public static Socket connect(InetAddress address, int port, int connectionTimeout) throws IOException {
		if (proxy == null) {
			// No proxy is set, connect to server directly
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(address, port), connectionTimeout);
			
			return socket;
		}
		else if (proxy.type == ProxyConfig.ProxyType.HTTP) {
			// Connect to the given proxy and set up a connection
			Socket socket = new Socket();
			try {
				ProxyConnector.connectViaHttpProxy(socket, proxy, address, port, connectionTimeout);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
			return socket;
		}
		else if (proxy.type == ProxyConfig.ProxyType.HTTPS) {
			// For HTTPS the TLS link is made to the proxy itself; the CONNECT request then travels
			// inside it.
			SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			socket.connect(proxy.address, connectionTimeout);
			
			try {
				connectViaHttpProxy(socket, proxy, address, port, connectionTimeout);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
			return socket;
		}
		else if (proxy.type == ProxyConfig.ProxyType.SOCKS) {
			// SOCKS is handled by the JDK proxy support; no handshake is done here.
			Proxy p = new Proxy(Proxy.Type.SOCKS, proxy.address);
			Socket socket = new Socket(p);

			socket.connect(new InetSocketAddress(address, port), connectionTimeout);
			return socket;
		}
		else {
			throw new UnsupportedOperationException("Unknown proxy type");
		}
	}
	
	public static boolean setProxy(String proxyString) {
		ProxyConfig parsed = ProxyConfig.parse(proxyString);
		
		// A string that fails to parse leaves the previous proxy in place.
		if (parsed != null) {
			proxy = parsed;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the current proxy configuration or null if no proxy is set.
	 * @return proxy configuration details or null
	 */
	public static ProxyConfig getProxy() {
		return proxy;
	}

	private static void connectViaHttpProxy(Socket socket, ProxyConfig proxyConfig, InetAddress targetAddress, int targetPort, int connectionTimeout) throws IOException {
		// The HTTPS path arrives already connected; the plain HTTP path connects here.
		if (!socket.isConnected()) {
			// Connect to proxy
			socket.connect(proxyConfig.address, connectionTimeout);
		}
		
		// Send request to connect
		HttpRequest request = new HttpRequest();
		request.uri = targetAddress.getHostAddress() + ":" + targetPort;
		request.setProtocol("HTTP/1.0");
		request.method = "CONNECT";

		// If a user name and password are set, append the encoded user credentials.
		if (proxyConfig.user != null && proxyConfig.password != null) {
			String userPass = proxyConfig.user + ":" + proxyConfig.password;
			// Basic auth: "user:pass" encoded in Base64 for the Proxy-Authorization header.
			String authString = Base64.getEncoder().encodeToString(userPass.getBytes());
			request.setHeader("Proxy-Authorization", "Basic " + authString);
		}
		
		socket.getOutputStream().write(request.toString().getBytes());
		socket.getOutputStream().flush();
	
		// Wait for success or error response
		LineReader reader = new LineReader(socket.getInputStream());
		String line;
		boolean gotLine = false;
		while((line = reader.readLine()) != null) {
			// Only the first line, the status line, must contain "200"; later lines are headers.
			if (!gotLine && !line.contains("200")) {
				throw new IOException("Could not connect to proxy " + proxyConfig + ": " + line);
			}
			
			gotLine = true;
			
			// Stop trying to open connection as soon as we hit the header end
			if (line.length() == 0) {
				return;
			}
		}
		
		throw new IOException("Proxy " + proxyConfig + " closed the connection");
	}
}
