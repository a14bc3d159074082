package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Channel whose bytes go as they are to an upstream HTTP proxy, which answers the device's proxy
 * requests itself.
 */
public final class HttpChannel extends Channel {
	private SocketAddress proxy;
	private Socket socket;
	private SocketReader reader;

	public HttpChannel(SocketAddress proxy, int channelId) {
		super(channelId);
		this.proxy = proxy;
	}

	@Override
	public final void open() {
		try {
			socket = new Socket();
			// Waits at most 1000 ms for the proxy. A failure below closes the channel as remote.
			socket.connect(proxy, 1000);

			reader = new SocketReader(socket);
			reader.callback = new SocketReader.ReadCallback() {
				@Override
				public final void onData(byte[] data, int offset, int length) {
					listener.onData(HttpChannel.this, data, offset, length);
				}

				@Override
				public final void onClose() {
					// The proxy ended the connection, which is reported as remote.
					closeChannel(true);
				}

				@Override
				public final void onIdle() {
				}
			};
			// The reader calls back from its own thread, so onData and onClose can run while write
			// is in progress.
			AdbLocator.startTask(reader);
		} catch (IOException e) {
			Log.info(this, "Could not connect to proxy " + proxy + ": " + e);
			closeChannel(true);
		}
	}

	@Override
	public final void write(byte[] data, int offset, int len) {
		// Writes after close are dropped.
		if (socket == null) {
			return;
		}

		try {
			// Each write goes straight to the socket stream. Any failure closes the channel as
			// remote.
			socket.getOutputStream().write(data, offset, len);
		} catch (IOException e) {
			closeChannel(true);
		}
	}

	@Override
	public final void closeChannel(boolean remote) {
		// A stopped reader reports no close of its own.
		if (reader != null) {
			reader.stop();
			reader = null;
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) { }
			socket = null;
		}

		if (listener != null) {
			listener.onClosed(this, remote);
		}
	}
}
