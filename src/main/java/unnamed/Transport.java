package unnamed;

/**
 * Base for transports; the listener stored by setListener receives events.
 */
public abstract class Transport {
	protected Listener listener;
	
	/**
	 * Only stores the listener; a later call replaces the earlier one.
	 */
	public final void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public abstract void setReadCallback(SocketReader.ReadCallback callback);
	public abstract ConnectionKey getKey();
	public abstract void receive(byte[] data, int offset, int length);
	
	public interface Listener {
		public void onEvent(Transport transport);
	}
}
