/*
 * Serves a device that mixes VPN and proxy traffic on one transporter. Its own reader receives
 * every packet, and handlePacket routes each one by type to a ProxyMode or a VpnMode. Both of
 * those are started passive, so they never read the transporter themselves. When either child mode
 * ends, or the reader fails, the whole mode stops and reports the transporter to the callback
 * given to the constructor.
 */
package unnamed;

import java.net.SocketTimeoutException;

/**
 * Mode that passes packets to a proxy mode and a VPN mode
 * 
 */
public final class HybridMode extends TransportMode {
	Transporter transporter;
	private TransportReader reader;
	private ModeCallback callback;
	private boolean closed = false;
	private ProxyMode proxyMode;
	private VpnMode vpnMode;
	
	public HybridMode(ModeCallback callback) {
		this.callback = callback;
		// Both children report to closeCallback rather than to the outer callback, so when one
		// ends the other is stopped too.
		proxyMode = new ProxyMode(closeCallback);
		vpnMode = new VpnMode(closeCallback);
	}
	
	@Override
	final void start(Transporter t, boolean passive) {
		transporter = t;
		
		// With passive true, the caller feeds packets to handlePacket and no reader is started.
		if (!passive) {
			reader = new TransportReader();
			AdbLocator.startTask(reader);
		}
		
		proxyMode.start(t, true);
		vpnMode.start(t, true);
	}
	
	@Override
	public final void stop() {
		if (reader != null) {
			reader.stop();
		}
		
		if (vpnMode != null) {
			vpnMode.stop();
		}
		
		if (proxyMode != null) {
			proxyMode.stop();
		}
	}
	
	@Override
	final void handlePacket(TransportPacket packet) {
		// 1, 6 and 17 are the IP protocol numbers of ICMP, TCP and UDP
		if (packet.type == 1 || packet.type == 6 || packet.type == 17) {
			vpnMode.handlePacket(packet);
		} else if (packet.type == 2 || packet.type == 5) {
			// Types 2 and 5 are the channel packets that ProxyMode.handlePacket understands.
			proxyMode.handlePacket(packet);
		} else {
			Log.info(this, "Unhandled transport protocol: " + packet.type);
		}
	}
	
	final class TransportReader extends Task {
		@Override
		public final void execute() {
			while (!isStopped()) {
				TransportPacket packet = new TransportPacket();
				try {
					byte[] data = transporter.receive(true);
					packet.parse(new ByteChunk(data));
				} catch (SocketTimeoutException e) {
					// timeout
					continue;
				} catch (Exception e) {
					Log.debug(this, "Error receiving transport packet: " + e);
					
					// this mode won't work anymore
					HybridMode.this.stop();
					if (callback != null) {
						callback.onModeEnded(transporter);
					}
					return;
				}
				
				handlePacket(packet);
			}
		}
	}
	
	private ModeCallback closeCallback = new ModeCallback() {
		@Override
		public void onModeEnded(Transporter t) {
			// this mode can't work anymore now that a
			// connection was closed.
			stop();
			
			if (callback != null) {
				callback.onModeEnded(transporter);
			}
		}
	};
}
