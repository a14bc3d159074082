package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
		waitFor("removed", () -> !connected("dev1") && mode("dev1") == null && Main.getKnownDevices().stream().noneMatch(d -> ((Item) d).name.equals("dev1")));
	}

	@Test
	void wrongHandshakeReplyLeavesTheDeviceUnconnected() throws Exception {
		FakeDevice.connect("dev7", "SomethingElse", "proxy");
		// the forward is removed again and a new attempt forwards anew
		waitFor("forward removed", () -> {
			try {
				return calls().matches("(?s).*-s dev7 \\S+ \\S+ tcp:\\d+\n.*-s dev7 \\S+ tcp:\\d+ localabstract:.*-s dev7 \\S+ tcp:\\d+ localabstract:.*");
			} catch (IOException e) {
				return false;
			}
		});
		assertFalse(connected("dev7"));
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
		device.send(3, "GET http://" + host + "/index HTTP/1.1\r");
		device.send(3, "\nHost: " + host + "\r\nProxy-Connection: keep-alive\r\n\r\n");
		String answer = device.receiveUntilClose(3);
		assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
		assertTrue(answer.endsWith("page for /index to " + host), answer);
		assertTrue(calls().contains("com.example.reversetethering.pro"));
		server.stop(0);
	}

	@Test
	void connectTunnelRelaysBothWays() throws Exception {
		ServerSocket echo = echoServer();
		FakeDevice device = FakeDevice.connect("dev3", "ReverseTetheringClient free", "proxy");
		tunnel(device, 4, echo.getLocalPort());
	}

	@Test
	void unresolvableHostClosesTheChannel() throws Exception {
		FakeDevice device = FakeDevice.connect("dev8", "ReverseTetheringClient free", "proxy");
		device.send(6, "GET http://no-such-host.invalid/ HTTP/1.1\r\nHost: no-such-host.invalid\r\n\r\n");
		assertEquals("", device.receiveUntilClose(6));
	}

	@Test
	void vpnRelaysUdpAndSendsDnsToTheDnsServer() throws Exception {
		DatagramSocket echo = udpEchoServer(0);
		DatagramSocket dns = udpEchoServer(53);
		FakeDevice device = FakeDevice.connect("dev4", "ReverseTetheringClient free", "vpn");
		udpExchange(device, ECHO_IP, echo.getLocalPort(), 40000);
		// a query to any address on port 53 goes to -d, and is answered from the address asked
		udpExchange(device, ASKED_DNS_IP, 53, 40001);
		echo.close();
		dns.close();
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
		assertTrue(device.receiveUntil(channel, "\r\n\r\n").startsWith("HTTP/1.1 200 Connection established"));
		device.send(channel, "ping");
		assertEquals("ping", device.receiveUntil(channel, "ping"));
		device.send(5, 10, channel, new byte[0]);
	}

	/**
	 * Sends a datagram as the device and checks the answer that comes back as an IPv4 packet.
	 */
	static void udpExchange(FakeDevice device, int dstIp, int dstPort, int srcPort) throws IOException {
		ByteBuffer udp = ByteBuffer.allocate(13);
		udp.putShort((short) srcPort).putShort((short) dstPort).putShort((short) 13).putShort((short) 0).put("hello".getBytes());
		device.send(17, 0, 0, VpnMode.ipPacket(17, DEVICE_IP, dstIp, udp.array()));

		TransportPacket answer = device.receive();
		assertEquals(17, answer.type);
		byte[] ip = Arrays.copyOfRange(answer.payload.bytes, answer.payload.offset, answer.payload.offset + answer.payload.length);
		ByteBuffer b = ByteBuffer.wrap(ip);
		assertEquals(0x45, b.get(0));
		assertEquals(ip.length, b.getShort(2));
		assertEquals(dstIp, b.getInt(12));
		assertEquals(DEVICE_IP, b.getInt(16));
		assertEquals(dstPort, b.getShort(20) & 0xffff);
		assertEquals(srcPort, b.getShort(22) & 0xffff);
		assertEquals(ip.length - 20, b.getShort(24));
		assertArrayEquals("echo:hello".getBytes(), Arrays.copyOfRange(ip, 28, ip.length));
		// a valid header, and a valid UDP checksum over the pseudo-header, sum to 0xffff
		assertEquals(0xffff, sum(ip, 0, 20, 0));
		assertEquals(0xffff, sum(ip, 20, ip.length - 20, (dstIp >>> 16) + (dstIp & 0xffff) + (DEVICE_IP >>> 16) + (DEVICE_IP & 0xffff) + 17 + ip.length - 20));
	}

	static int sum(byte[] data, int offset, int length, long sum) {
		for (int i = 0; i < length; i++) {
			sum += (data[offset + i] & 0xff) << (i % 2 == 0 ? 8 : 0);
		}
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
					socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		return socket;
	}

	static ServerSocket echoServer() throws IOException {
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
