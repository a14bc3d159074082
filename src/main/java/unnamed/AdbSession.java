/*
 * Reference-counts users of one shared AdbLocator: the first acquire creates it and installs a
 * ProxySocketFactory, and the release that brings the count to zero drops it.
 */
package unnamed;

public final class AdbSession {
	private static AdbLocator dispatcher;
	private static int sessionCount = 0;
	
	public static void acquire(int port) {
		if (dispatcher == null) {
			dispatcher = new AdbLocator(59753);
			SocketFactory.setInstance(new ProxySocketFactory());
		}
		
		sessionCount++;
	}
	
	public static void release() {
		sessionCount--;
		if (sessionCount == 0) {
			dispatcher = null;
		}
	}
	
	public static AdbLocator getDispatcher() {
		return dispatcher;
	}
}
