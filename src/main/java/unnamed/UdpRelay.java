/*
 * Relays one UDP flow, described by a ForwardRule, between the device and the network. The
 * constructor opens a plain, broadcast or multicast socket depending on the destination address,
 * then starts a UdpReceiver that hands every reply to the listener; each UdpSender sends one
 * payload. Port 53 traffic goes to the chosen DNS server, and its replies are reported as coming
 * from the original destination. close stops the receiver, releases the socket and notifies the
 * listener.
 */
package unnamed;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;

import sun.net.dns.ResolverConfiguration;

/**
 * Sends and receives UDP packets to one entity
 * 
 */
public final class UdpRelay {
	public interface UdpListener {
		void onPacket(ForwardRule rule, int dstIp, int dstPort, byte[] data);
		void onClosed(ForwardRule rule);
	}
	
	private UdpListener listener;
	private ForwardRule target;
	private DatagramSocket socket;
	private UdpReceiver receiver;
	
	public static String dnsServer;
	
	static {
		// retrieve default DNS servers
		String dnsLookup = AdbLocator.lookupDnsServer();
		if (dnsLookup != null) {
			dnsServer = dnsLookup;
		} else {
			List<String> nameservers = ResolverConfiguration.open().nameservers();
			if (nameservers != null && nameservers.size() > 0) {
				dnsLookup = AdbLocator.lookupHost(nameservers.get(0));
			}
			
			if (dnsLookup != null) {
				dnsServer = dnsLookup;
			} else {
				dnsServer = "8.8.8.8";
			}
		}
		Log.info("DNS", "Using DNS server " + dnsServer);
	}
	
	public static void setDnsServer(String dns) {
		dnsServer = dns;
		Log.info("DNS", "Using DNS server " + dnsServer);
	}
	
	public UdpRelay(ForwardRule target, UdpListener listener) {
		// create a socket to send data
		this.target = target;
		this.listener = listener;
		
		try {
			// 0xE0000000 - 0xEFFFFFFF is the multicast range 224.0.0.0 - 239.255.255.255
			if (target.destinationAddress < 0xE0000000 || target.destinationAddress > 0xEFFFFFFF) {
				socket = new DatagramSocket();
				if (this.target.destinationAddress == -1) {
					socket.setBroadcast(true);
				}
			} else {
				MulticastSocket s = new MulticastSocket();
				// Held before the join, so close() closes it when the join fails.
				socket = s;
				// toByteArray of such a negative int gives its four two's-complement bytes, e.g.
				// 0xE0000001 gives E0 00 00 01, which is the form getByAddress needs.
				byte[] mcAddress = BigInteger.valueOf(this.target.destinationAddress).toByteArray();
				s.joinGroup(InetAddress.getByAddress(mcAddress));
			}
		} catch (IOException e) {
			Log.info(this, "Could not create UDP socket");
		}
		
		try {
			// The receiver treats a timeout like any other error, so a flow idle for 5 s is
			// closed; without a socket it closes the flow at once.
			if (socket != null) {
				socket.setSoTimeout(5000);
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		
		receiver = new UdpReceiver();
		AdbLocator.startTask(receiver);
	}
	
	public final void close() {
		if (receiver != null) {
			receiver.stop();
		}
		
		// The receiver is stopped before the socket closes; once isStopped() reports that stop,
		// the failed receive returns without calling close() again.
		if (socket != null) {
			if (socket instanceof MulticastSocket) {
				try {
					byte[] mcAddress = BigInteger.valueOf(target.destinationAddress).toByteArray();
					InetAddress addr = InetAddress.getByAddress(mcAddress);
					((MulticastSocket) socket).leaveGroup(addr);
				} catch (IOException e) {
					Log.info(this, "Could not leave UDP multicast group");
				}
			}
			socket.close();
		}
		
		if (listener != null) {
			listener.onClosed(target);
		}
	}
	
	final class UdpReceiver extends Task {
		@Override
		public final void execute() {
			while (!isStopped()) {
				byte[] data = new byte[65507];
				DatagramPacket datagram = new DatagramPacket(data, data.length);
				
				try {
					socket.receive(datagram);
					
					if (listener != null) {
						int dstIp;
						// DNS replies come from dnsServer but are reported from the address the
						// device sent to, so they match its request.
						if (target.destinationPort == 53) {
							dstIp = target.destinationAddress;
						} else {
							byte[] ipBytes = datagram.getAddress().getAddress();
							dstIp = (ipBytes[0] << 24) | ((ipBytes[1] & 0xff) << 16) | ((ipBytes[2] & 0xff) << 8) | (ipBytes[3] & 0xff);
						}
						int dstPort = datagram.getPort();
						listener.onPacket(target, dstIp, dstPort, Arrays.copyOf(datagram.getData(), datagram.getLength()));
					}
				} catch (Exception e) {
					// An error during a deliberate stop just ends the loop; any other error,
					// including the 5 s timeout, closes the relay.
					if (!isStopped()) {
						close();
					}
					return;
				}
			}
		}
	}
	
	final class UdpSender extends Task {
		private ByteChunk packet;
		
		public UdpSender(ByteChunk packet) {
			this.packet = packet;
		}
		
		@Override
		public final void execute() {
			try {
				InetAddress addr = InetAddress.getByName(AdbLocator.formatIpv4(target.destinationAddress));
				// DNS queries go to dnsServer instead of the rule's address, on the same port.
				if (target.destinationPort == 53) {
					addr = InetAddress.getByName(dnsServer);
				}
				
				DatagramPacket datagram = new DatagramPacket(packet.bytes, packet.offset, packet.length, addr, target.destinationPort); 
				socket.send(datagram);
			} catch (Exception e) {
				Log.info(this, "Could not send UDP data: " + e);
			}
		}
	}
}
