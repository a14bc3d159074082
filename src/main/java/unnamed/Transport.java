package unnamed;

/**
 * Base for transports; the listener stored by sendRequest receives events.
 */
public abstract class Transport {
	protected Listener listener;
	
	/**
	 * Only stores the listener; a later call replaces the earlier one.
	 */
	public final void sendRequest(Listener listener) {
		this.listener = listener;
	}
	
	public abstract void sendRequest(SocketReader.ReadCallback callback);
	public abstract ConnectionKey open();
	public abstract void receive(byte[] data, int offset, int length);
	
	public interface Listener {
		public void onEvent(Transport transport);
	}
}
