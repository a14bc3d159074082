/*
 * Connects one device channel to a local ClientSession registered with the dispatcher under a
 * ("direct", channelId) key. Writes made before the session has a handler are buffered in its
 * header parser and flushed ahead of later data. Data and closing coming from the session are
 * passed on to the channel listener.
 */
package unnamed;

public final class DirectChannel extends Channel {
	private AdbLocator dispatcher;
	ClientSession pipe;
	
	public DirectChannel(AdbLocator dispatcher, int channelId) {
		super(channelId);
		this.dispatcher = dispatcher;
	}

	@Override
	public final void open() {
		ConnectionKey key = new ConnectionKey("direct", channelId);
		pipe = new ClientSession(key);
		pipe.sessionListener = pipeListener;
		pipe.setListener(dispatcher.closeListener);
		synchronized (dispatcher.connections) {
			dispatcher.connections.put(key, pipe);
		}
	}

	@Override
	public final void write(byte[] data, int offset, int len) {
		if (pipe == null) {
			return;
		}
		
		// Without a handler the bytes go to the header parser, which keeps them until the session
		// is connected.
		if (pipe.handler == null) {
			// not connected yet, keep the data for later
			pipe.onHeaderBytes(data, offset, len);
			return;
		}
		
		// send queued data first
		if (pipe.headerParser != null && pipe.headerParser.pending != null) {
			ByteSlice chunk = pipe.headerParser.takePending();
			pipe.enqueueWrite(chunk.bytes, chunk.offset, chunk.length);
			// Dropping the parser makes sure the buffered bytes are sent only once and always
			// before the new data below.
			pipe.headerParser = null;
		}
		pipe.enqueueWrite(data, offset, len);
	}

	@Override
	public final void closeChannel(boolean remote) {
		if (pipe != null) {
			pipe.close();
		}
		
		if (listener != null) {
			listener.onClosed(this, remote);
		}
	}
	
	private ClientSession.Listener pipeListener = new ClientSession.Listener() {
		@Override
		public final void onData(byte[] data, int offset, int len) {
			listener.onData(DirectChannel.this, data, offset, len);
		}
		
		@Override
		public final void onClose() {
			// Clearing pipe first means closeChannel does not close the session again, and later
			// writes are dropped.
			pipe = null;
			closeChannel(true);
		}
	};
}
