package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivik.reversetetheringserver.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: starts the program once per JVM with an adb script that lists the devices written
 * to its folder and records every call, then plays the client app of one device over the port
 * that the program forwards.
 */
final class FakeDevice {
	static Path adbDir;
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();

	final String serial;
	Socket socket;
	DataInputStream in;
	DataOutputStream out;

	/**
	 * Only the first call starts the program. Later calls return at once whatever their flags, so
	 * every test in one JVM runs with the first caller's flags.
	 */
	static synchronized void startProgram(String... flags) throws Exception {
		if (adbDir != null) {
			return;
		}
		adbDir = Files.createTempDirectory("adb");
		Path adb = adbDir.resolve("adb");
		// The script answers "devices" with the header line and the devices file, and appends
		// every "-s" call to the calls file. Any other command does nothing.
		Files.writeString(adb, "#!/bin/sh\ndir=$(dirname \"$0\")\ncase \"$1\" in\n"
				+ "devices) echo 'List of devices attached'; cat \"$dir/devices\" 2>/dev/null ;;\n"
				+ "-s) echo \"$@\" >> \"$dir/calls\" ;;\nesac\n");
		adb.toFile().setExecutable(true);
		// The program starts with no devices listed.
		Files.writeString(adbDir.resolve("devices"), "");
		PrintStream stdout = System.out;
		// Output still reaches the real stdout and is also kept for console().
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				stdout.write(b);
				// Locked because the program prints from several threads while tests read.
				synchronized (console) {
					console.write(b);
				}
			}
		}, true));
		String[] args = new String[flags.length + 5];
		System.arraycopy(new String[] {"-f", "-a", adb.toString(), "-d", "127.0.0.1"}, 0, args, 0, 5);
		System.arraycopy(flags, 0, args, 5, flags.length);
		Main.main(args);
	}

	static String console() {
		synchronized (console) {
			return console.toString();
		}
	}

	static String calls() throws IOException {
		Path calls = adbDir.resolve("calls");
		return Files.exists(calls) ? Files.readString(calls) : "";
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 200 tries, about 10 s, then asserts once more so a failure
		// names what was awaited.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	FakeDevice(String serial) {
		this.serial = serial;
	}

	/**
	 * Lists the device, waits for its forward and answers the handshake with the given reply
	 * and mode.
	 */
	static FakeDevice connect(String serial, String reply, String mode) throws Exception {
		FakeDevice device = accept(serial);
		device.sendFrame(reply.getBytes());
		device.sendFrame(mode.getBytes());
		return device;
	}

	/**
	 * Lists the device, waits for its forward and takes the program's greeting.
	 */
	static FakeDevice accept(String serial) throws Exception {
		FakeDevice device = new FakeDevice(serial);
		Files.writeString(adbDir.resolve("devices"), serial + "       device product:p model:m device:d transport_id:1\n", StandardOpenOption.APPEND);
		// Matches the program's forward call for this serial and captures the local tcp port.
		Pattern forward = Pattern.compile("-s " + serial + " \\S+ tcp:(\\d+) localabstract:");
		Matcher[] found = new Matcher[1];
		waitFor("forward for " + serial, () -> {
			try {
				found[0] = forward.matcher(calls());
				return found[0].find();
			} catch (IOException e) {
				return false;
			}
		});
		// The fake device listens on that forwarded port, so the program connects here as if to
		// the device.
		try (ServerSocket server = new ServerSocket(Integer.parseInt(found[0].group(1)), 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			device.socket = server.accept();
		}
		device.socket.setSoTimeout(10000);
		device.in = new DataInputStream(device.socket.getInputStream());
		device.out = new DataOutputStream(device.socket.getOutputStream());
		// The device speaks first, and the program answers with its greeting.
		device.sendFrame("123".getBytes());
		assertTrue(new String(device.receiveFrame()).startsWith("ReverseTetheringServer"));
		return device;
	}

	void remove() throws IOException {
		String devices = Files.readString(adbDir.resolve("devices"));
		// (?m) anchors at each line start, so only this serial's line is removed.
		Files.writeString(adbDir.resolve("devices"), devices.replaceAll("(?m)^" + serial + " .*\n", ""));
	}

	void sendFrame(byte[] data) throws IOException {
		// Locked so frames from several threads do not interleave. Each frame is a 4-byte
		// big-endian length followed by the bytes.
		synchronized (out) {
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}

	byte[] receiveFrame() throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	void send(int type, int code, int channelId, byte[] payload) throws IOException {
		TransportPacket packet = new TransportPacket();
		packet.type = type;
		packet.code = code;
		packet.channelId = channelId;
		packet.payload = new ByteChunk(payload);
		sendFrame(packet.toBytes());
	}

	void send(int channelId, String data) throws IOException {
		send(5, 0, channelId, data.getBytes(StandardCharsets.ISO_8859_1));
	}

	TransportPacket receive() throws IOException {
		TransportPacket packet = new TransportPacket();
		packet.parse(new ByteChunk(receiveFrame()));
		return packet;
	}

	/**
	 * Collects what the server sends on the channel until it closes it.
	 */
	String receiveUntilClose(int channelId) throws IOException {
		StringBuilder text = new StringBuilder();
		// Packets of other channels are read and dropped. A close on any channel ends the loop.
		for (TransportPacket packet = receive(); packet.code != 10; packet = receive()) {
			if (packet.peerChannelId == channelId) {
				text.append(new String(packet.payload.bytes, packet.payload.offset, packet.payload.length, StandardCharsets.ISO_8859_1));
			}
		}
		return text.toString();
	}

	/**
	 * Reads until the server's text on the channel contains the expected part.
	 */
	String receiveUntil(int channelId, String expected) throws IOException {
		StringBuilder text = new StringBuilder();
		while (text.indexOf(expected) < 0) {
			TransportPacket packet = receive();
			// Closes and other channels are skipped, so this blocks until the text arrives or the
			// 10 s socket timeout fires.
			if (packet.peerChannelId == channelId && packet.type == 5) {
				text.append(new String(packet.payload.bytes, packet.payload.offset, packet.payload.length, StandardCharsets.ISO_8859_1));
			}
		}
		return text.toString();
	}
}
