package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Mode that carries the device's IP traffic: the payload of each packet is one raw IPv4 packet of
 * the protocol its type names (1 ICMP, 6 TCP, 17 UDP), and answers go back the same way.
 * 
 */
public final class VpnMode extends TransportMode {
	// TCP flags
	private static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
	/**
	 * The most data one segment carries: a 1500-byte MTU less the IPv4 and TCP headers.
	 */
	private static final int MSS = 1460;
	
	Transporter transporter;
	private ModeCallback callback;
	private Task reader;
	/**
	 * When passive, this mode starts no reader and only handlePacket calls feed it. stop() reads
	 * the same flag.
	 */
	private boolean passive = false;
	/**
	 * One UDP relay per flow, keyed by the datagram's addresses and ports; a relay that closes
	 * leaves the map.
	 */
	final HashMap<ForwardRule, UdpRelay> udpRelays = new HashMap<ForwardRule, UdpRelay>();
	/**
	 * One TCP flow per connection of the device, keyed like the UDP relays.
	 */
	final HashMap<ForwardRule, TcpFlow> tcpFlows = new HashMap<ForwardRule, TcpFlow>();
	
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
		ArrayList<UdpRelay> relays;
		synchronized (udpRelays) {
			relays = new ArrayList<UdpRelay>(udpRelays.values());
		}
		for (UdpRelay relay : relays) {
			relay.close();
		}
		
		ArrayList<TcpFlow> flows;
		synchronized (tcpFlows) {
			flows = new ArrayList<TcpFlow>(tcpFlows.values());
		}
		for (TcpFlow flow : flows) {
			flow.end();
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
		} else if (packet.type == 6) {
			handleTcp(packet.payload);
		} else if (packet.type == 1) {
			handleIcmp(packet.payload);
		} else {
			Log.info(this, "Unhandled transport protocol: " + packet.type);
		}
	}
	
	private void handleUdp(ByteChunk ip) {
		// All offsets are absolute in ip.bytes. The low nibble of byte 0 is the header length in
		// 4-byte words, e.g. 0x45 gives 20.
		ByteBuffer b = ByteBuffer.wrap(ip.bytes);
		int udp = ip.offset + (b.get(ip.offset) & 0x0f) * 4;
		ForwardRule rule = new ForwardRule(b.getInt(ip.offset + 12), b.getShort(udp), b.getInt(ip.offset + 16), b.getShort(udp + 2));
		
		UdpRelay relay;
		synchronized (udpRelays) {
			relay = udpRelays.get(rule);
			if (relay == null) {
				// The relay is created under the map lock, so two datagrams of one new flow share
				// a single relay.
				relay = new UdpRelay(rule, udpListener);
				udpRelays.put(rule, relay);
			}
		}
		
		// The UDP length counts its own 8-byte header.
		AdbLocator.startTask(relay.new UdpSender(new ByteChunk(ip.bytes, udp + 8, (b.getShort(udp + 4) & 0xffff) - 8)));
	}
	
	private void handleTcp(ByteChunk ip) {
		ByteBuffer b = ByteBuffer.wrap(ip.bytes);
		int tcp = ip.offset + (b.get(ip.offset) & 0x0f) * 4;
		// The TCP data offset is the high nibble of byte 12, in 4-byte words, e.g. 0x50 gives 20
		// bytes.
		int data = tcp + ((b.get(tcp + 12) >> 4) & 0x0f) * 4;
		// The data length is the IP total length less both headers, e.g. 45 - 20 - 20 = 5 for
		// "hello".
		int dataLength = ip.offset + (b.getShort(ip.offset + 2) & 0xffff) - data;
		int seq = b.getInt(tcp + 4);
		// The flags byte is read signed, but every flag tested lies in the low five bits.
		int flags = b.get(tcp + 13);
		ForwardRule rule = new ForwardRule(b.getInt(ip.offset + 12), b.getShort(tcp), b.getInt(ip.offset + 16), b.getShort(tcp + 2));
		
		TcpFlow flow;
		synchronized (tcpFlows) {
			flow = tcpFlows.get(rule);
			// A SYN opens the flow, and the device gets its SYN-ACK once the socket connects; a
			// repeated SYN waits for the same.
			if ((flags & (SYN | ACK)) == SYN) {
				if (flow == null) {
					// The device's sequence number plus one is the first byte expected, because a
					// SYN counts as one; a SYN of 1000 expects 1001.
					flow = new TcpFlow(rule, seq + 1, b.getShort(tcp + 14) & 0xffff);
					tcpFlows.put(rule, flow);
					AdbLocator.startTask(flow);
				}
				return;
			}
		}
		
		// Segments of flows that are gone are dropped.
		if (flow == null) {
			return;
		}
		
		// A reset ends the flow without any reply.
		if ((flags & RST) != 0) {
			flow.end();
			return;
		}
		
		synchronized (flow) {
			// An acknowledgement within what was sent frees room in the device's window.
			int ack = b.getInt(tcp + 8);
			// The differences compare sequence numbers modulo 2^32, so the check holds across
			// wraparound.
			if ((flags & ACK) != 0 && ack - flow.sndUna > 0 && ack - flow.sndNxt <= 0) {
				flow.sndUna = ack;
			}
			flow.window = b.getShort(tcp + 14) & 0xffff;
			// Wakes the flow's task, which may be waiting for room in the window.
			flow.notifyAll();
			
			// Pure acknowledgements stop here. So does data that arrives before the server socket
			// is connected, and such data is neither taken nor acknowledged.
			if ((dataLength == 0 && (flags & FIN) == 0) || flow.socket == null) {
				return;
			}
			
			// Only the next byte expected is taken; anything else is answered with the
			// acknowledgement the device has to go back to.
			if (seq != flow.rcvNxt) {
				sendTcp(flow, ACK, null, 0, 0);
				return;
			}
			// a FIN counts as one byte
			flow.rcvNxt += dataLength + (flags & FIN);
		}
		
		// The write happens outside the flow lock, so a blocking write does not hold the lock the
		// flow's task needs for sending.
		try {
			if (dataLength > 0) {
				flow.socket.getOutputStream().write(ip.bytes, data, dataLength);
			}
			// The device's FIN half-closes: the server sees the end and may still answer.
			if ((flags & FIN) != 0) {
				flow.socket.shutdownOutput();
			}
		} catch (IOException e) {
			flow.reset();
			return;
		}
		
		synchronized (flow) {
			sendTcp(flow, ACK, null, 0, 0);
			flow.finReceived |= (flags & FIN) != 0;
			// Whichever FIN comes last ends the flow. The task checks the same pair after sending
			// its own FIN.
			if (flow.finReceived && flow.finSent) {
				flow.end();
			}
		}
	}
	
	/**
	 * Sends a segment of the flow to the device with the flow's next sequence number and
	 * acknowledgement; a SYN also announces the MSS.
	 */
	private void sendTcp(TcpFlow flow, int flags, byte[] data, int offset, int length) {
		// A SYN carries one 4-byte option, the MSS, which makes its header 24 bytes.
		int headerLength = (flags & SYN) != 0 ? 24 : 20;
		ByteBuffer tcp = ByteBuffer.allocate(headerLength + length);
		// Ports and addresses are swapped because segments go from the server side back to the
		// device.
		tcp.putShort((short) flow.rule.destinationPort).putShort((short) flow.rule.sourcePort).putInt(flow.sndNxt).putInt(flow.rcvNxt);
		// The header length in words sits in the high nibble: 20 << 2 = 0x50 and 24 << 2 = 0x60.
		// The window is always 65535, and the checksum and urgent pointer start at 0 for ipPacket
		// to fill in.
		tcp.put((byte) (headerLength << 2)).put((byte) flags).putShort((short) 65535).putInt(0);
		if ((flags & SYN) != 0) {
			// Option kind 2, length 4, then the 1460-byte MSS.
			tcp.put((byte) 2).put((byte) 4).putShort((short) MSS);
		}
		if (length > 0) {
			tcp.put(data, offset, length);
		}
		send(6, ipPacket(6, flow.rule.destinationAddress, flow.rule.sourceAddress, tcp.array()));
	}
	
	/**
	 * One TCP connection of the device, carried by a socket of this computer. The task connects
	 * the socket and then sends what it reads to the device. rcvNxt is the next byte expected
	 * from the device, sndNxt the next one sent to it and sndUna the oldest it has not
	 * acknowledged.
	 */
	final class TcpFlow extends Task {
		final ForwardRule rule;
		Socket socket;
		int rcvNxt, sndNxt, sndUna, window;
		boolean finReceived, finSent;
		
		TcpFlow(ForwardRule rule, int rcvNxt, int window) {
			this.rule = rule;
			this.rcvNxt = rcvNxt;
			this.window = window;
			// The initial sequence number is random. sndNxt and sndUna start equal, so nothing is
			// outstanding.
			sndNxt = sndUna = new Random().nextInt();
		}
		
		@Override
		public final void execute() {
			try {
				// Waits up to 1000 ms to connect. The SYN-ACK goes out only once the connect
				// succeeds.
				Socket connected = SocketFactory.getInstance().connect(AdbLocator.formatIpv4(rule.destinationAddress), rule.destinationPort, 1000);
				synchronized (this) {
					socket = connected;
					sendTcp(this, SYN | ACK, null, 0, 0);
					// The SYN-ACK uses one sequence number, like the device's SYN.
					sndNxt++;
				}
				
				InputStream in = socket.getInputStream();
				byte[] data = new byte[MSS];
				// A return of -1 means the server closed its side, which leads to the FIN below.
				for (int n; (n = in.read(data)) > 0;) {
					synchronized (this) {
						// No more is sent than the window the device advertises.
						for (int sent = 0; sent < n;) {
							// handleTcp wakes this wait when an acknowledgement or a new window
							// arrives. stop() interrupts it.
							while (sndNxt - sndUna >= window) {
								wait();
							}
							// For example, n = 1460, window 1000 and 200 bytes unacknowledged give
							// a first segment of 800 bytes.
							int length = Math.min(n - sent, window - (sndNxt - sndUna));
							sendTcp(this, ACK | PSH, data, sent, length);
							sndNxt += length;
							sent += length;
						}
					}
				}
				
				synchronized (this) {
					sendTcp(this, FIN | ACK, null, 0, 0);
					sndNxt++;
					finSent = true;
					if (finReceived) {
						end();
					}
				}
			} catch (IOException e) {
				// A socket that fails to connect or breaks resets the device's connection.
				if (!isStopped()) {
					reset();
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}
		
		synchronized void reset() {
			sendTcp(this, RST | ACK, null, 0, 0);
			end();
		}
		
		/**
		 * Only the map lock is taken, so this can be called while holding the flow lock. The flow
		 * leaves the map first, so later segments are dropped. Closing the socket unblocks the
		 * task's read.
		 */
		void end() {
			synchronized (tcpFlows) {
				tcpFlows.remove(rule);
			}
			stop();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) { }
		}
	}
	
	/**
	 * An echo request is answered when its target is reachable from here; otherwise, and for any
	 * other ICMP message, nothing is sent.
	 */
	private void handleIcmp(ByteChunk ip) {
		ByteBuffer b = ByteBuffer.wrap(ip.bytes);
		int headerLength = (b.get(ip.offset) & 0x0f) * 4;
		final int src = b.getInt(ip.offset + 12), dst = b.getInt(ip.offset + 16);
		// The ICMP message is the IP total length less the header. It is copied so the reply can
		// be changed in place.
		final byte[] reply = new byte[(b.getShort(ip.offset + 2) & 0xffff) - headerLength];
		System.arraycopy(ip.bytes, ip.offset + headerLength, reply, 0, reply.length);
		// Only echo requests, type 8, are answered, and only when they are at least the 8-byte
		// ICMP header long.
		if (reply.length < 8 || reply[0] != 8) {
			return;
		}
		
		// type 0 is the echo reply; its checksum is computed anew
		reply[0] = 0;
		reply[2] = 0;
		reply[3] = 0;
		AdbLocator.startTask(new Task() {
			@Override
			public final void execute() {
				try {
					// Blocks for up to 1000 ms, which is why this runs as a task of its own.
					if (InetAddress.getByName(AdbLocator.formatIpv4(dst)).isReachable(1000)) {
						// Source and destination are swapped, so the reply comes from the address
						// that was pinged.
						send(1, ipPacket(1, dst, src, reply));
					}
				} catch (IOException e) {
					Log.info(VpnMode.this, "Could not ping " + AdbLocator.formatIpv4(dst) + ": " + e);
				}
			}
		});
	}
	
	private UdpRelay.UdpListener udpListener = new UdpRelay.UdpListener() {
		@Override
		public void onPacket(ForwardRule rule, int dstIp, int dstPort, byte[] data) {
			// The answer goes from the address the device wrote to back to the datagram's source.
			ByteBuffer udp = ByteBuffer.allocate(8 + data.length);
			// The length counts the 8-byte header, e.g. 5 bytes of data give 13. The checksum
			// stays 0 for ipPacket to fill in.
			udp.putShort((short) dstPort).putShort((short) rule.sourcePort).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
			send(17, ipPacket(17, dstIp, rule.sourceAddress, udp.array()));
		}
		
		@Override
		public void onClosed(ForwardRule rule) {
			synchronized (udpRelays) {
				// Called from UdpRelay.close, so after an idle timeout the next datagram of that
				// flow creates a new relay.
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
		// Code and both channel ids stay 0.
		byte[] tdata = packet.toBytes();
		
		synchronized (transporter) {
			try {
				// A false return from sendAll is treated like an exception.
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
		// This is the offset of the checksum field in the body: 16 for TCP, 6 for UDP and 2 for
		// ICMP.
		int sumOffset = 20 + (protocol == 6 ? 16 : protocol == 17 ? 6 : 2);
		// Callers must leave the body's checksum field at 0, because it is summed as it stands.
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
			// An odd length pads the last byte with a zero low byte, e.g. AB CD EF sums as 0xABCD
			// + 0xEF00.
			sum += ((data[offset + i] & 0xff) << 8) | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
		}
		// Folds carries back in until the sum fits in 16 bits.
		while ((sum >> 16) != 0) {
			sum = (sum & 0xffff) + (sum >> 16);
		}
		return (int) (~sum & 0xffff);
	}
}
