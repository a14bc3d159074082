package unnamed;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;

public final class ProxyConfig {
	public enum ProxyType { HTTP, HTTPS, SOCKS }

	public ProxyType type;
	public SocketAddress address;
	
	// Proxy credentials; not supported for SOCKS proxies
	String user, password;
	
	private ProxyConfig(ProxyType type, SocketAddress address, String user, String password) {
		this.type = type;
		this.address = address;
		this.user = user;
		this.password = password;
	}
	
	@Override
	public String toString() {
		return type + " @ " + address;
	}

	@Override
	public boolean equals(Object o) {
		// Credentials are ignored by equals; only type and address count.
		if (o == null || !(o instanceof ProxyConfig))
			return false;

		ProxyConfig other = (ProxyConfig) o;
		return (other.type == type &&
				(address == null ?
				other.address == null :
				address.equals(other.address)));
	}

	@Override
	public int hashCode() {
		if (address == null)
			return type.hashCode();

		// Like equals, the hash leaves the credentials out.
		return type.hashCode() + address.hashCode();
	}
	
	/**
	 * Parses proxy details from a string. Supported formats:
	 * http://ip:port
	 * username:password<at>http://ip:port
	 * https://ip:port
	 * socks://ip:port (Socks proxies can currently not be authenticated)
	 * @param input input string to parse
	 * @return proxy details
	 */
	public static ProxyConfig parse(String input) {
		if (input == null || input.length() == 0)
			return null;
		
		try {
			SocketAddress address;
			ProxyType type;
			String proxyString = input;
			String user = null, password = null;
			
			// If we have a user name and password
			if (input.contains("@")) {
				// Split off user and password
				proxyString = input.split("@")[1];
				String userString = input.split("@")[0];
				String[] tokens = userString.split(":");
				
				// First token is username, second password
				if (tokens.length != 2) {
					return null;
				}
				
				user = tokens[0];
				password = tokens[1];
			}
			
			URI uri = new URI(proxyString);
			int port;
			String host;
			// A string without a scheme gives a null scheme and ends in the catch, returning null.
			if (uri.getScheme().equals("http")) {
				port = uri.getPort() > 0 ? uri.getPort() : 80;
				host = uri.getHost();
				type = ProxyType.HTTP;
			}
			else if (uri.getScheme().equals("https")) {
				port = uri.getPort() > 0 ? uri.getPort() : 443;
				host = uri.getHost();
				type = ProxyType.HTTPS;
			}
			else if (uri.getScheme().equals("socks")) {
				if (user != null || password != null)
					throw new RuntimeException("User authentication is not supported for Socks proxies");
				
				// SOCKS has no default port; 0 is used when none is given.
				port = uri.getPort() > 0 ? uri.getPort() : 0;
				host = uri.getHost();
				type = ProxyType.SOCKS;
			}
			else {
				throw new RuntimeException("Unknown proxy protocol");
			}
			
			address = new InetSocketAddress(host, port);
			return new ProxyConfig(type, address, user, password);
		}
		catch (Exception e) {
			Log.info("Proxy", "Error parsing proxy: " + e);
			return null;
		}
	}
}
