package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * With -p naming an HTTP proxy, channels pass their bytes to that proxy as they are.
 */
class HttpProxyTest {
	@Test
	void channelGoesThroughTheHttpProxy() throws Exception {
		// Backlog 1 and a single accept mean the proxy answers only one request.
		ServerSocket proxy = new ServerSocket(0, 1, ProgramTest.LOOPBACK);
		new Thread(() -> {
			try (Socket socket = proxy.accept()) {
				String requestLine = new LineReader(socket.getInputStream()).readLine();
				byte[] body = ("via proxy: " + requestLine).getBytes();
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
				socket.getOutputStream().write(body);
			} catch (IOException e) {
				// closed
			}
		}).start();
		// These flags take effect only if this test is the first in the JVM to start the program.
		FakeDevice.startProgram("-p", "http://127.0.0.1:" + proxy.getLocalPort());

		FakeDevice device = FakeDevice.connect("httpproxied", "ReverseTetheringClient free", "proxy");
		// the host is left for the proxy to resolve
		device.send(1, "GET http://site.invalid/page HTTP/1.1\r\nHost: site.invalid\r\n\r\n");
		String answer = device.receiveUntilClose(1);
		// The fake proxy echoes the request line back, which shows the request reached it
		// unchanged.
		assertTrue(answer.endsWith("via proxy: GET http://site.invalid/page HTTP/1.1"), answer);
	}
}
