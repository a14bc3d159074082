package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * With -p naming a SOCKS proxy, the request handlers connect through ProxyConnector.
 */
class SocksProxyTest {
	@Test
	void tunnelGoesThroughTheSocksProxy() throws Exception {
		AtomicInteger proxied = new AtomicInteger();
		// Backlog of one and a single accept, so exactly one proxied connection is served.
		ServerSocket socks = new ServerSocket(0, 1, ProgramTest.LOOPBACK);
		new Thread(() -> {
			try (Socket client = socks.accept()) {
				// SOCKS 5: greeting, then a connect request for an IPv4 address
				DataInputStream in = new DataInputStream(client.getInputStream());
				OutputStream out = client.getOutputStream();
				// The short holds version and method count; the low byte is the count, so 0x0501
				// skips one method byte.
				in.readFully(new byte[in.readUnsignedShort() & 0xff]);
				out.write(new byte[] {5, 0});
				// Version, command, reserved, address type, four IPv4 bytes and a two-byte port.
				byte[] request = new byte[10];
				in.readFully(request);
				// Port is big-endian: bytes 0x1F 0x90 give 8080.
				Socket target = new Socket(InetAddress.getByAddress(new byte[] {request[4], request[5], request[6], request[7]}), ((request[8] & 0xff) << 8) | (request[9] & 0xff));
				proxied.incrementAndGet();
				out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
				new Thread(() -> {
					try {
						target.getInputStream().transferTo(out);
					} catch (IOException e) {
						// closed
					}
				}).start();
				in.transferTo(target.getOutputStream());
			} catch (IOException e) {
				// closed
			}
		}).start();
		ServerSocket echo = ProgramTest.echoServer();
		FakeDevice.startProgram("-p", "socks://127.0.0.1:" + socks.getLocalPort());

		FakeDevice device = FakeDevice.connect("socksproxied", "ReverseTetheringClient free", "proxy");
		ProgramTest.tunnel(device, 2, echo.getLocalPort());
		assertEquals(1, proxied.get());
		assertTrue(ProxyConnector.getProxy().type == ProxyConfig.ProxyType.SOCKS);
	}
}
