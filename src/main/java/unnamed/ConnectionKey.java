/*
 * Two keys are equal only when they have an equal host string and the same port.
 */
package unnamed;

/**
 * Identifies a connection by host and port.
 */
public final class ConnectionKey {
    private String host;
    private int port;

    public ConnectionKey(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final int hashCode() {
        // Adds the port to the host's hash, so equal keys hash alike: host "a" with port 1 gives
        // 97 + 1 = 98.
        return host.hashCode() + port;
    }

    @Override
    public final boolean equals(Object other) {
        if(other == null || ((other instanceof ConnectionKey) == false)) {
            return false;
        }

        ConnectionKey otherKey = (ConnectionKey)other;

        if(host.equals(otherKey.host) && port == (otherKey.port)) {
            return true;
        }

        return false;
    }
}
