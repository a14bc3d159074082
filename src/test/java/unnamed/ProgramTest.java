package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.FakeDevice.calls;
import static unnamed.FakeDevice.console;
import static unnamed.FakeDevice.waitFor;

import com.obvivik.reversetetheringserver.Main;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program as Main starts it, with devices played by FakeDevice.
 */
class ProgramTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final int DEVICE_IP = 0x7f000002, ECHO_IP = 0x7f000001, ASKED_DNS_IP = 0x7f000003;

	@BeforeAll
	static void start() throws Exception {
		FakeDevice.startProgram();
	}

	static boolean connected(String name) {
		return Main.getConnectedDevices().stream().anyMatch(d -> ((Item) d).name.equals(name));
	}

	static TransportMode mode(String name) {
		return Main.getForwardManager().modesByDevice.entrySet().stream().filter(e -> e.getKey().name.equals(name)).map(e -> e.getValue()).findFirst().orElse(null);
	}

	@Test
	void detectedDeviceIsConnectedInItsModeAndDisconnectedWhenGone() throws Exception {
		FakeDevice device = FakeDevice.connect("dev1", "ReverseTetheringClient free", "proxy");
		waitFor("connected", () -> connected("dev1"));
		assertTrue(console().contains(Main.getKnownDevices().size() + " devices detected"));
		assertTrue(mode("dev1") instanceof ProxyMode);
		assertTrue(calls().contains("com.example.reversetethering.free"));

		device.remove();
		// Removal must drop the mode and the known entry as well as the connection.
		waitFor("removed", () -> !connected("dev1") && mode("dev1") == null && Main.getKnownDevices().stream().noneMatch(d -> ((Item) d).name.equals("dev1")));
	}

	@Test
	void wrongHandshakeReplyLeavesTheDeviceUnconnected() throws Exception {
		FakeDevice.connect("dev7", "SomethingElse", "proxy");
		// a reply whose length prefix is out of step fails the same way
		FakeDevice outOfStep = FakeDevice.accept("dev12");
		outOfStep.out.writeInt(-1);
		outOfStep.out.flush();
		for (String serial : new String[] {"dev7", "dev12"}) {
			// the forward is removed again and a new attempt forwards anew
			waitFor("forward removed for " + serial, () -> {
				try {
					// Matches a removal call ending in tcp:port, followed later by a new forward
					// call.
					return calls().matches("(?s).*-s " + serial + " \\S+ \\S+ tcp:\\d+\n.*-s " + serial + " \\S+ tcp:\\d+ localabstract:.*");
				} catch (IOException e) {
					return false;
				}
			});
			assertFalse(connected(serial));
		}
	}

	@Test
	void proxyChannelCarriesPlainHttpRequestAndAnswer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("page for " + exchange.getRequestURI() + " to " + exchange.getRequestHeaders().getFirst("Host")).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		FakeDevice device = FakeDevice.connect("dev2", "ReverseTetheringClient pro", "proxy");
		String host = "127.0.0.1:" + server.getAddress().getPort();
		// the header is split inside a CRLF, across two packets
		device.send(3, "GET http://" + host + "/index?back=" + host + " HTTP/1.1\r");
		device.send(3, "\nHost: " + host + "\r\nProxy-Connection: keep-alive\r\n\r\n");
		String answer = device.receiveUntilClose(3);
		assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
		// The server gets the path with its query intact and the Host header as sent.
		assertTrue(answer.endsWith("page for /index?back=" + host + " to " + host), answer);
		assertTrue(calls().contains("com.example.reversetethering.pro"));
		server.stop(0);
	}

	@Test
	void connectTunnelRelaysBothWays() throws Exception {
		ServerSocket echo = echoServer();
		FakeDevice device = FakeDevice.connect("dev3", "ReverseTetheringClient free", "proxy");
		tunnel(device, 4, echo.getLocalPort());
		// the device's close is answered by one close alone
		assertEquals(10, device.receive().code);
		device.socket.setSoTimeout(500);
		// No second close arrives within 500 ms.
		assertThrows(SocketTimeoutException.class, device::receive);
	}

	@Test
	void unresolvableHostClosesTheChannel() throws Exception {
		FakeDevice device = FakeDevice.connect("dev8", "ReverseTetheringClient free", "proxy");
		device.send(6, "GET http://no-such-host.invalid/ HTTP/1.1\r\nHost: no-such-host.invalid\r\n\r\n");
		// Nothing is sent on the channel before its close.
		assertEquals("", device.receiveUntilClose(6));
	}

	@Test
	void vpnRelaysUdpAndSendsDnsToTheDnsServer() throws Exception {
		DatagramSocket echo = udpEchoServer(0);
		DatagramSocket dns = udpEchoServer(53);
		FakeDevice device = FakeDevice.connect("dev4", "ReverseTetheringClient free", "vpn");
		// Each exchange uses its own source port, so each gets its own relay.
		udpExchange(device, ECHO_IP, echo.getLocalPort(), 40000);
		// a query to any address on port 53 goes to -d, and is answered from the address asked
		udpExchange(device, ASKED_DNS_IP, 53, 40001);
		// so does one to the broadcast address
		udpExchange(device, -1, 53, 40003);
		echo.close();
		dns.close();
	}

	@Test
	void vpnCarriesTcpConnectionBothWaysAndCloses() throws Exception {
		ServerSocket echo = echoServer();
		FakeDevice device = FakeDevice.connect("dev9", "ReverseTetheringClient free", "vpn");
		int port = echo.getLocalPort();
		device.send(6, 0, 0, tcp(port, SYN, 1000, 0, ""));
		ByteBuffer synAck = receiveIp(device, 6);
		// Byte 33 holds the TCP flags: 20 bytes of IP header plus 13.
		assertEquals(SYN | ACK, synAck.get(33));
		// 1001 is the device's SYN of 1000 plus one.
		assertEquals(1001, synAck.getInt(28));
		int serverSeq = synAck.getInt(24) + 1;

		device.send(6, 0, 0, tcp(port, ACK | PSH, 1001, serverSeq, "hello"));
		StringBuilder echoed = new StringBuilder();
		int acked = 0;
		// The echo and the acknowledgement of "hello" (1001 + 5) may come in separate segments, so
		// the loop runs until both are seen.
		while (acked != 1006 || echoed.length() < 5) {
			ByteBuffer segment = receiveIp(device, 6);
			// Each segment's sequence number follows the bytes already echoed.
			assertEquals(serverSeq + echoed.length(), segment.getInt(24));
			acked = segment.getInt(28);
			// Data starts at 40: 20 bytes of IP header and 20 bytes of TCP header without options.
			echoed.append(new String(segment.array(), 40, segment.limit() - 40));
		}
		assertEquals("hello", echoed.toString());

		// the device's FIN half-closes; the echo server then closes too
		device.send(6, 0, 0, tcp(port, FIN | ACK, 1006, serverSeq + 5, ""));
		ByteBuffer segment;
		do {
			segment = receiveIp(device, 6);
		} while ((segment.get(33) & FIN) == 0);
		// the server's FIN comes after the device's, which it acknowledges
		assertEquals(1007, segment.getInt(28));
		waitFor("flow ended", () -> ((VpnMode) mode("dev9")).tcpFlows.isEmpty());
	}

	@Test
	void vpnResetsTcpWhenTheServerRefuses() throws Exception {
		// A closed port gives connection refused.
		ServerSocket closed = new ServerSocket(0, 1, LOOPBACK);
		closed.close();
		FakeDevice device = FakeDevice.connect("dev10", "ReverseTetheringClient free", "vpn");
		device.send(6, 0, 0, tcp(closed.getLocalPort(), SYN, 5000, 0, ""));
		ByteBuffer reset = receiveIp(device, 6);
		assertEquals(RST | ACK, reset.get(33));
		// The RST still acknowledges the SYN: 5000 + 1.
		assertEquals(5001, reset.getInt(28));
	}

	@Test
	void vpnAnswersEchoRequestToReachableHost() throws Exception {
		FakeDevice device = FakeDevice.connect("dev11", "ReverseTetheringClient free", "vpn");
		// Type 8 echo request, identifier 0x1234, sequence 1, then 4 data bytes. The checksum is
		// left at 0 for ipPacket.
		byte[] request = {8, 0, 0, 0, 0x12, 0x34, 0, 1, 'p', 'i', 'n', 'g'};
		device.send(1, 0, 0, VpnMode.ipPacket(1, DEVICE_IP, ECHO_IP, request));
		ByteBuffer reply = receiveIp(device, 1);
		assertEquals(ECHO_IP, reply.getInt(12));
		assertEquals(0, reply.get(20));
		// Identifier, sequence and data come back unchanged, at IP offsets 24 to 32.
		assertArrayEquals(Arrays.copyOfRange(request, 4, 12), Arrays.copyOfRange(reply.array(), 24, 32));
		// A valid ICMP message sums to 0xffff over its own 12 bytes.
		assertEquals(0xffff, sum(reply.array(), 20, 12, 0));
	}

	static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

	static byte[] tcp(int port, int flags, int seq, int ack, String data) {
		ByteBuffer tcp = ByteBuffer.allocate(20 + data.length());
		// Source port 40010. 0x50 is a 20-byte header with no options.
		tcp.putShort((short) 40010).putShort((short) port).putInt(seq).putInt(ack).put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(data.getBytes());
		return VpnMode.ipPacket(6, DEVICE_IP, ECHO_IP, tcp.array());
	}

	/**
	 * Receives the next IPv4 packet of the protocol, checked to be a valid one for the device.
	 */
	static ByteBuffer receiveIp(FakeDevice device, int protocol) throws IOException {
		TransportPacket packet = device.receive();
		assertEquals(protocol, packet.type);
		byte[] ip = Arrays.copyOfRange(packet.payload.bytes, packet.payload.offset, packet.payload.offset + packet.payload.length);
		ByteBuffer b = ByteBuffer.wrap(ip);
		assertEquals(ip.length, b.getShort(2));
		assertEquals(DEVICE_IP, b.getInt(16));
		assertEquals(0xffff, sum(ip, 0, 20, 0));
		if (protocol != 1) {
			int src = b.getInt(12);
			// The pseudo-header is both addresses in 16-bit halves, the protocol and the segment
			// length.
			assertEquals(0xffff, sum(ip, 20, ip.length - 20, (src >>> 16) + (src & 0xffff) + (DEVICE_IP >>> 16) + (DEVICE_IP & 0xffff) + protocol + ip.length - 20));
		}
		return b;
	}

	@Test
	void hybridHandsEachPacketTypeToItsMode() throws Exception {
		DatagramSocket echo = udpEchoServer(0);
		ServerSocket tcpEcho = echoServer();
		FakeDevice device = FakeDevice.connect("dev5", "ReverseTetheringClient free", "hybrid");
		udpExchange(device, ECHO_IP, echo.getLocalPort(), 40002);
		tunnel(device, 5, tcpEcho.getLocalPort());
		assertTrue(mode("dev5") instanceof HybridMode);
		echo.close();
	}

	@Test
	void lostLinkEndsTheModeAndReportsTheDeviceLost() throws Exception {
		FakeDevice device = FakeDevice.connect("dev6", "ReverseTetheringClient free", "vpn");
		waitFor("connected", () -> connected("dev6"));
		device.socket.close();
		waitFor("lost", () -> !connected("dev6") && console().contains("Device disconnected: dev6"));
	}

	static void tunnel(FakeDevice device, int channel, int port) throws IOException {
		device.send(channel, "CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n");
		// Reads until the blank line that ends the response header.
		assertTrue(device.receiveUntil(channel, "\r\n\r\n").startsWith("HTTP/1.1 200 Connection established"));
		device.send(channel, "ping");
		assertEquals("ping", device.receiveUntil(channel, "ping"));
		// Type 5 with code 10 closes the channel from the device's side.
		device.send(5, 10, channel, new byte[0]);
	}

	/**
	 * Sends a datagram as the device and checks the answer that comes back as an IPv4 packet.
	 */
	static void udpExchange(FakeDevice device, int dstIp, int dstPort, int srcPort) throws IOException {
		// 13 is the 8-byte UDP header plus the 5 bytes of "hello".
		ByteBuffer udp = ByteBuffer.allocate(13);
		udp.putShort((short) srcPort).putShort((short) dstPort).putShort((short) 13).putShort((short) 0).put("hello".getBytes());
		device.send(17, 0, 0, VpnMode.ipPacket(17, DEVICE_IP, dstIp, udp.array()));

		ByteBuffer b = receiveIp(device, 17);
		// The answer comes from the address the device wrote, even when DNS went elsewhere.
		assertEquals(dstIp, b.getInt(12));
		assertEquals(dstPort, b.getShort(20) & 0xffff);
		assertEquals(srcPort, b.getShort(22) & 0xffff);
		assertEquals(b.limit() - 20, b.getShort(24));
		assertArrayEquals("echo:hello".getBytes(), Arrays.copyOfRange(b.array(), 28, b.limit()));
	}

	/**
	 * A valid header, or a valid TCP or UDP segment with its pseudo-header, sums to 0xffff.
	 */
	static int sum(byte[] data, int offset, int length, long sum) {
		for (int i = 0; i < length; i++) {
			// Even bytes are the high half of each 16-bit word and odd bytes the low half.
			sum += (data[offset + i] & 0xff) << (i % 2 == 0 ? 8 : 0);
		}
		// The sum is returned without the complement, so a valid block gives 0xffff.
		while (sum > 0xffff) {
			sum = (sum & 0xffff) + (sum >> 16);
		}
		return (int) sum;
	}

	static DatagramSocket udpEchoServer(int port) throws IOException {
		DatagramSocket socket = new DatagramSocket(port, LOOPBACK);
		new Thread(() -> {
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
					socket.receive(packet);
					byte[] answer = ("echo:" + new String(packet.getData(), 0, packet.getLength())).getBytes();
					// Answers to the sender's address and port, where the relay's socket is
					// receiving.
					socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		return socket;
	}

	static ServerSocket echoServer() throws IOException {
		// Accepts one connection and echoes until the peer's FIN. The socket then closes, which
		// sends the FIN the TCP test waits for.
		ServerSocket server = new ServerSocket(0, 1, LOOPBACK);
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				socket.getInputStream().transferTo(socket.getOutputStream());
			} catch (IOException e) {
				// closed
			}
		}).start();
		return server;
	}
}
