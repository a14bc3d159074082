/*
 * Base for a link identified by channelId that reports received data and its closing to one
 * ChannelListener; subclasses implement open, write and closeChannel.
 */
package unnamed;

public abstract class Channel {
	public interface ChannelListener {
		public void onData(Channel c, byte[] data, int offset, int len);
		public void onClosed(Channel c, boolean remote);
	}
	
	protected ChannelListener listener;
	int channelId;
	
	public final void setListener(ChannelListener listener) {
		this.listener = listener;
	}
	
	public Channel(int channelId) {
		this.channelId = channelId;
	}
	
	public abstract void open();
	public abstract void write(byte[] data, int offset, int len);
	public abstract void closeChannel(boolean remote);
}
