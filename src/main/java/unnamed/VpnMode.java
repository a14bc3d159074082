package unnamed;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mode that carries the device's IP traffic: the payload of each packet is one raw IPv4 packet of
 * the protocol its type names (1 ICMP, 6 TCP, 17 UDP), and answers go back the same way.
 * 
 */
public final class VpnMode extends TransportMode {
	Transporter transporter;
	private ModeCallback callback;
	private Task reader;
	private boolean passive = false;
	/**
	 * One UDP relay per flow, keyed by the datagram's addresses and ports; a relay that closes
	 * leaves the map.
	 */
	final HashMap<ForwardRule, DeviceFilter> udpRelays = new HashMap<ForwardRule, DeviceFilter>();
	
	public VpnMode(ModeCallback callback) {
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
						// Any failure other than a timeout ends the mode through the callback.
						onAdbError();
						return;
					}
					
					handlePacket(packet);
				}
			}
		};
	}
	
	@Override
	final void start(Transporter t, boolean passive) {
		this.passive = passive;
		transporter = t;
		if (!this.passive) {
			AdbLocator.startTask(reader);
		}
	}
	
	@Override
	public final void stop() {
		if (!passive) {
			reader.stop();
		}
		
		// Iterates over a copy because closing a relay removes it from the map through onClosed.
		ArrayList<DeviceFilter> relays;
		synchronized (udpRelays) {
			relays = new ArrayList<DeviceFilter>(udpRelays.values());
		}
		for (DeviceFilter relay : relays) {
			relay.close();
		}
	}
	
	void onAdbError() {
		Log.info(this, "Error receiving from ADB");
		callback.onModeEnded(transporter);
	}
	
	@Override
	final void handlePacket(TransportPacket packet) {
		if (packet.type == 17) {
			handleUdp(packet.payload);
		} else {
			Log.info(this, "Unhandled transport protocol: " + packet.type);
		}
	}
	
	private void handleUdp(ByteChunk ip) {
		ByteBuffer b = ByteBuffer.wrap(ip.bytes);
		int udp = ip.offset + (b.get(ip.offset) & 0x0f) * 4;
		ForwardRule rule = new ForwardRule(b.getInt(ip.offset + 12), b.getShort(udp), b.getInt(ip.offset + 16), b.getShort(udp + 2));
		
		DeviceFilter relay;
		synchronized (udpRelays) {
			relay = udpRelays.get(rule);
			if (relay == null) {
				relay = new DeviceFilter(rule, udpListener);
				udpRelays.put(rule, relay);
			}
		}
		
		// The UDP length counts its own 8-byte header.
		AdbLocator.startTask(relay.new UdpSender(new ByteChunk(ip.bytes, udp + 8, (b.getShort(udp + 4) & 0xffff) - 8)));
	}
	
	private DeviceFilter.UdpListener udpListener = new DeviceFilter.UdpListener() {
		@Override
		public void onPacket(ForwardRule rule, int dstIp, int dstPort, byte[] data) {
			// The answer goes from the address the device wrote to back to the datagram's source.
			ByteBuffer udp = ByteBuffer.allocate(8 + data.length);
			udp.putShort((short) dstPort).putShort((short) rule.sourcePort).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
			send(17, ipPacket(17, dstIp, rule.sourceAddress, udp.array()));
		}
		
		@Override
		public void onClosed(ForwardRule rule) {
			synchronized (udpRelays) {
				udpRelays.remove(rule);
			}
		}
	};
	
	/**
	 * Sends are serialized under the transporter's lock so whole packets never interleave on the
	 * shared link.
	 */
	private void send(int type, byte[] ipPacket) {
		TransportPacket packet = new TransportPacket();
		packet.type = type;
		packet.payload = new ByteChunk(ipPacket);
		byte[] tdata = packet.toBytes();
		
		synchronized (transporter) {
			try {
				if (!transporter.sendAll(tdata)) {
					onAdbError();
				}
			} catch (Exception e) {
				Log.info(this, "Could not send: " + e);
				onAdbError();
			}
		}
	}
	
	/**
	 * Wraps a transport header and its data in an IPv4 header, with both checksums filled in.
	 */
	static byte[] ipPacket(int protocol, int srcIp, int dstIp, byte[] body) {
		byte[] packet = new byte[20 + body.length];
		ByteBuffer b = ByteBuffer.wrap(packet);
		// version 4 with a 5-word header, total length, no fragments, TTL 64
		b.put((byte) 0x45).put((byte) 0).putShort((short) packet.length).putInt(0).put((byte) 64).put((byte) protocol).putShort((short) 0);
		b.putInt(srcIp).putInt(dstIp).put(body);
		b.putShort(10, (short) checksum(packet, 0, 20, 0));
		
		// TCP and UDP also sum a pseudo-header of the addresses, the protocol and their length;
		// ICMP sums its own bytes alone.
		long pseudo = protocol == 1 ? 0 : (srcIp >>> 16) + (srcIp & 0xffff) + (dstIp >>> 16) + (dstIp & 0xffff) + protocol + body.length;
		int sumOffset = 20 + (protocol == 6 ? 16 : protocol == 17 ? 6 : 2);
		int sum = checksum(packet, 20, body.length, pseudo);
		// A UDP checksum of 0 means none was computed, so a real 0 is sent as 0xffff.
		b.putShort(sumOffset, (short) (sum == 0 && protocol == 17 ? 0xffff : sum));
		return packet;
	}
	
	/**
	 * The Internet checksum: the one's complement of the one's complement sum of 16-bit words.
	 */
	static int checksum(byte[] data, int offset, int length, long sum) {
		for (int i = 0; i < length; i += 2) {
			sum += ((data[offset + i] & 0xff) << 8) | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xffff) + (sum >> 16);
		}
		return (int) (~sum & 0xffff);
	}
}
