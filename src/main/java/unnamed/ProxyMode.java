/*
 * Relays the device's numbered channels to local connections. handlePacket finds or creates the
 * Channel for a channelId, an HttpChannel when an HTTP proxy is set and a DirectChannel otherwise,
 * and writes the packet payload to it. Data coming back from a channel is wrapped in a type 5
 * packet and sent over the transporter. Code 10 marks a close, of one channel or, in a type 2
 * packet, of all of them. start and stop pair with AdbSession.acquire and release, and a transport
 * error ends the mode through the callback.
 */
package unnamed;

import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * Mode that forwards the data of the device's channels over local connections.
 * 
 */
public final class ProxyMode extends TransportMode {
	Transporter transporter;
	private ModeCallback callback;
	private Task reader;
	private boolean passive = false;
	final HashMap<Integer, Channel> channels = new HashMap<Integer, Channel>();
	
	public ProxyMode(ModeCallback callback) {
		this.callback = callback;
		
		// set up reader
		reader = new Task() {
			@Override
			public final void execute() {
				while (!isStopped()) {
					TransportPacket packet = new TransportPacket();
					try {
						byte[] data = transporter.receive(true);
						packet.parse(new ByteChunk(data));
					} catch (SocketTimeoutException e) {
						continue;
					} catch (Exception e) {
						onAdbError();
						return;
					}
					
					handlePacket(packet);
				}
			}
		};
		
		// set up channel listener
		channelListener = new Channel.ChannelListener() {
			@Override
			public final void onData(Channel c, byte[] data, int offset, int len) {
				TransportPacket packet = new TransportPacket();
				packet.type = 5;
				packet.payload = new ByteChunk(data, offset, len);
				packet.peerChannelId = c.channelId;
				byte[] tdata = packet.toBytes();
				
				// Sends from different channels lock the transporter, so the bytes of one packet
				// are never interleaved with those of another.
				synchronized (transporter) {
					try {
						if (!transporter.sendAll(tdata)) {
							onAdbError();
						}
					} catch (Exception e) {
						Log.info(ProxyMode.this, "Could not send: " + e);
						onAdbError();
					}
				}
			}
			
			@Override
			public final void onClosed(Channel c, boolean local) {
				// The channel leaves the map, under its lock, before any close packet is sent.
				synchronized (channels) {
					channels.remove(c.channelId);
				}
				
				// The flag is true when the close began on this side (the pipe closed, or
				// closeAllChannels ran), so the device is told with a code 10 packet; it is false
				// when the device's own code 10 caused the close.
				if (local) {
					TransportPacket packet = new TransportPacket();
					packet.type = 5;
					packet.code = 10;
					packet.peerChannelId = c.channelId;
					byte[] tdata = packet.toBytes();
					
					synchronized (transporter) {
						try {
							if (!transporter.sendAll(tdata)) {
								onAdbError();
							}
						} catch (Exception e) {
							Log.info(ProxyMode.this, "Could not send: " + e);
							onAdbError();
						}
					}
				}
			}
		};
	}
	
	@Override
	final void start(Transporter t, boolean passive) {
		AdbSession.acquire(59753);
		
		this.passive = passive;
		transporter = t;
		// Passive instances, such as those inside HybridMode, get their packets from their owner
		// and run no reader.
		if (!this.passive) {
			AdbLocator.startTask(reader);
		}
	}
	
	@Override
	public final void stop() {
		AdbSession.release();
		
		if (!passive) {
			reader.stop();
		}
		
		closeAllChannels();
	}
	
	@SuppressWarnings("unchecked")
	private void closeAllChannels() {
		// Iterates over a copy, taken under the lock, because closing a channel removes it from
		// channels through onClosed.
		HashMap<Integer, Channel> copy;
		synchronized (channels) {
			copy = (HashMap<Integer, Channel>) channels.clone();
		}
		for (Channel c : copy.values()) {
			c.closeChannel(true);
		}
	}
	
	void onAdbError() {
		Log.info(this, "Error receiving from ADB");
		callback.onModeEnded(transporter);
	}
	
	private Channel.ChannelListener channelListener;
	
	@Override
	final void handlePacket(TransportPacket packet) {
		// All of the work runs under the channels lock; closeAllChannels and onClosed take that
		// lock again on the same thread, which is allowed because the lock is reentrant.
		synchronized (channels) {
			if (packet.type == 2) {
				if (packet.code == 10) {
					closeAllChannels();
				}
				return;
			}
			
			Channel nc = channels.get(packet.channelId);
			if (packet.code == 10) {
				if (nc != null) {
					nc.closeChannel(false);
				}
				return;
			}
			
			// A data packet for an unknown id opens a new channel, so the first payload of a
			// connection creates it.
			if (nc == null) {
				if (ProxyConnector.getProxy() != null && ProxyConnector.getProxy().type == ProxyConfig.ProxyType.HTTP) {
					nc = new HttpChannel(ProxyConnector.getProxy().address, packet.channelId);
				} else {
					nc = new DirectChannel(AdbSession.getDispatcher(), packet.channelId);
				}
				nc.setListener(channelListener);
				channels.put(packet.channelId, nc);
				nc.open();
			}
			
			nc.write(packet.payload.bytes, packet.payload.offset, packet.payload.length);
		}
	}
}
