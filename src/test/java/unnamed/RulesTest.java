package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/**
 * The parsing rules that the jobs rest on.
 */
class RulesTest {
	@Test
	void adbDeviceLines() {
		AdbDevice usb = AdbDevice.parseDevice(null, "0123abcd       device usb:1-1 product:p model:m device:d transport_id:4");
		assertEquals("0123abcd", usb.name);
		// A usb: field becomes the serial; without one, as below, the name is the serial.
		assertEquals("usb:1-1", usb.getSerial());
		assertEquals("emulator-5554", AdbDevice.parseDevice(null, "emulator-5554 device product:p").getSerial());
		assertNull(AdbDevice.parseDevice(null, "* daemon started successfully"));
		assertNull(AdbDevice.parseDevice(null, "   "));
	}

	@Test
	void proxyStrings() {
		// Credentials come before the scheme; with no port, http gets 80 and https 443.
		ProxyConfig http = ProxyConfig.parse("user:secret@http://127.0.0.1");
		assertEquals(ProxyConfig.ProxyType.HTTP, http.type);
		assertEquals(new InetSocketAddress("127.0.0.1", 80), http.address);
		assertEquals("secret", http.password);
		// equal configs hash alike, whoever the user
		assertEquals(ProxyConfig.parse("other:secret@http://127.0.0.1").hashCode(), http.hashCode());
		assertEquals(new InetSocketAddress("127.0.0.1", 443), ProxyConfig.parse("https://127.0.0.1").address);
		// SOCKS with credentials, no scheme, an unknown scheme or a user without password all give
		// null.
		assertNull(ProxyConfig.parse("user:secret@socks://127.0.0.1:1080"));
		assertNull(ProxyConfig.parse("127.0.0.1:8080"));
		assertNull(ProxyConfig.parse("ftp://127.0.0.1:21"));
		assertNull(ProxyConfig.parse("user@http://127.0.0.1:8080"));
	}

	@Test
	void stringsResourceHasEveryKey() {
		assertEquals("Quit", Strings.getString("QUIT_KEY"));
		assertEquals(" devices detected", Strings.getString("DEVICES_DETECTED_KEY"));
		for (String key : new String[] {"OS_NOT_SUPPORTED_KEY", "PROGRAM_NAME_KEY", "DEVICE_CONNECTED_KEY", "DEVICE_DISCONNECTED_KEY", "DEVICES_CONNECTED_KEY", "UPDATE_AVAILABLE_KEY"}) {
			// Every key must resolve to text other than its name, with no double quote.
			assertTrue(!Strings.getString(key).equals(key) && !Strings.getString(key).contains("\""), key);
		}
		assertEquals("NO_SUCH_KEY", Strings.getString("NO_SUCH_KEY"));
	}

	@Test
	void httpStartLines() {
		HttpRequest request = new HttpRequest();
		assertTrue(request.addHeaderLine("get http://h:8080/a HTTP/1.1"));
		assertEquals("GET", request.method);
		assertTrue(request.addHeaderLine("X-A: b:c"));
		assertTrue(request.addHeaderLine("x-a: d"));
		// Lookup ignores case and returns the first value; colons after the first separator stay
		// in the value.
		assertEquals("b:c", request.getHeader("X-A"));
		assertEquals(false, request.addHeaderLine("no separator"));
		// A start line with more than three space-separated parts is refused.
		assertEquals(false, new HttpRequest().addHeaderLine("GET /with space HTTP/1.1"));

		HttpResponse response = new HttpResponse();
		assertTrue(response.addHeaderLine("HTTP/1.1 404 Not Found"));
		assertEquals(404, response.statusCode);
		assertEquals("Not Found", response.reason);
	}

	@Test
	void hostsAndPorts() {
		assertEquals("h:8080", AdbLocator.extractHost("http://h:8080/a/b"));
		assertEquals(8080, AdbLocator.extractPort("h:8080"));
		// A missing or non-numeric port falls back to 80.
		assertEquals(80, AdbLocator.extractPort("h"));
		assertEquals(80, AdbLocator.extractPort("h:x"));
		assertEquals("h", AdbLocator.stripPort("h:8080"));
	}

	@Test
	void transportPackets() throws IOException {
		// Nine bytes are too short for a packet, so parsing throws.
		assertThrows(IOException.class, () -> new TransportPacket().parse(new ByteChunk(new byte[9])));
		TransportPacket packet = new TransportPacket();
		packet.type = 5;
		packet.code = 10;
		packet.channelId = -2;
		packet.peerChannelId = 7;
		TransportPacket parsed = new TransportPacket();
		parsed.parse(new ByteChunk(packet.toBytes()));
		assertEquals(10, parsed.code);
		assertEquals(-2, parsed.channelId);
		assertEquals(7, parsed.peerChannelId);
		assertEquals(0, parsed.payload.length);
	}
}
