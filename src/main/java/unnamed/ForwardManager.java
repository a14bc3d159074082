/*
 * Brings a newly found device into service: it waits for the device's transporter, exchanges a
 * text handshake, reads which mode the device asks for and starts that mode on the transporter.
 * Any failed step disconnects the transporter and returns false. The started mode reports its end
 * through modeCallback, which ForwardListener turns into UI updates and a new
 * Main.connectWithRetry call. modesByDevice keeps the mode started for each device.
 */
package unnamed;

import com.obvivik.reversetetheringserver.Main;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;

public final class ForwardManager {
	public HashMap<Item, TransportMode> modesByDevice = new HashMap<>();
	public ForwardListener listener;
	
	public static class ForwardListener {
		public void onDeviceConnected(Item device) {
			Main.getConnectedDevices().add(device);
			Log.debug(this, "Successful handshake with: " + device.name);
			Main.getUi().setConnectedCount(Main.getConnectedDevices().size());
			Main.getUi().showMessage(Strings.getString("PROGRAM_NAME_KEY"), Strings.getString("DEVICE_CONNECTED_KEY") + device.name);
		}
		
		public void onDeviceLost(Item device) {
			Log.info(this, "Lost connection to: " + device.name);
			Main.getConnectedDevices().remove(device);
			Main.getUi().setConnectedCount(Main.getConnectedDevices().size());
			Main.getUi().showMessage(Strings.getString("PROGRAM_NAME_KEY"), Strings.getString("DEVICE_DISCONNECTED_KEY") + device.name);
			// After the UI update, the device is handed back to Main.connectWithRetry with 0.
			Main.connectWithRetry(device, 0);
		}
	}
	
	private TransportMode.ModeCallback modeCallback = new TransportMode.ModeCallback() {
		@Override
		public void onModeEnded(Transporter t) {
			// Any ended mode is reported as a lost device, which is found from the transporter
			// that mode ran on.
			listener.onDeviceLost(t.getDevice());
		}
	};
	
	public boolean connectDevice(AdbClient client, Item device) {
		Log.info(this, "New device: " + device.name);
		Transporter t = device.createTransporter();
		
		// Returns after about 30 s at most; success is read back from t.isConnected() below, not
		// from the wait.
		waitForTransporter(t, 30);
		if (!t.isConnected()) {
			Log.info(this, "Could not connect transporter in time");
			t.disconnect();
			return false;
		}
		
		// ===== PERFORM HANDSHAKE =====
		Log.info(this, "Transporter connected: " + device.name);
		// The handshake line is the server name followed by the number 14, and the reply must
		// start with ReverseTetheringClient.
		String hs = "ReverseTetheringServer " + 14;
		if (!t.sendAll(hs.getBytes())) {
			Log.info(this, "Error sending HS: " + device.name);
			t.disconnect();
			return false;
		}
		t.flush();
		Log.info(this, "Sent HS: " + device.name);
		
		byte[] hsResp = null;
		try {
			// Timeout 0 applies only to the handshake and mode reads; it is replaced by 1000 ms
			// once the mode is known.
			t.setTimeout(0);
			hsResp = t.receive(true);
		} catch (IOException e) {
			Log.info(this, "While receiving HS: " + e);
		}
		
		if (hsResp == null) { // possible timeout or error
			Log.info(this, "Error receiving HS: " + device.name);
			t.disconnect();
			return false;
		}
		
		Log.info(this, "Received HS: " + device.name);
		String hsRespStr = new String(hsResp);
		if (!hsRespStr.startsWith("ReverseTetheringClient")) {
			Log.info(this, "HS response mismatch: " + device.name);
			t.disconnect();
			return false;
		}
		
		// for AdbDevices, pass the package of the client edition
		if (device instanceof AdbDevice) {
			// A reply that contains "free" in any letter case selects the free client package, and
			// any other reply selects the pro package.
			if (hsRespStr.toLowerCase().contains("free")) {
				client.runShell(((AdbDevice) device), "com.example.reversetethering.free");
			} else {
				client.runShell(((AdbDevice) device), "com.example.reversetethering.pro");
			}
		}
		
		// read mode configuration
		byte[] modeId = null;
		try {
			modeId = t.receive(true);
		} catch (Exception e) {
			Log.info(this, "While receiving config: " + e);
		}
		
		if (modeId == null) { // possible timeout or error
			Log.info(this, "Error receiving mode: " + device.name);
			t.disconnect();
			return false;
		}
		
		TransportMode mode = null;
		String modeIdStr = new String(modeId);
		// The mode id is a second message after the handshake reply and must be exactly proxy, vpn
		// or hybrid.
		if (modeIdStr.equals("proxy")) {
			mode = new ProxyMode(modeCallback);
		} else if (modeIdStr.equals("vpn")) {
			mode = new VpnMode(modeCallback);
		} else if (modeIdStr.equals("hybrid")) {
			mode = new HybridMode(modeCallback);
		} else {
			Log.info(this, "Unknown mode: " + device.name);
			t.disconnect();
			return false;
		}
		
		try {
			// The mode readers catch SocketTimeoutException and loop, so a 1000 ms timeout lets
			// them check isStopped() about once a second.
			t.setTimeout(1000);
		} catch (SocketException e) {
			// ignore
		}
		
		if (listener != null) {
			listener.onDeviceConnected(device);
		}
		
		modesByDevice.put(device, mode);
		// With passive false, the mode starts its own reader on t.
		mode.start(t, false);
		
		return true;
	}
	
	private void waitForTransporter(Transporter t, int timeout) {
		long startTime = System.currentTimeMillis();
		// Polls every 200 ms for up to 30000 ms, about 150 attempts: result 0 ends the wait at
		// once, 1 and any unknown value retry, and 2 means connected.
		while (System.currentTimeMillis() - startTime < 30000L) {
			// 0: ADB error, 1: socket error, 2: connected
			switch (t.connect(false)) {
			case 0:
				Log.info(this, "Could not connect transporter due to ADB error");
				return;
			case 1:
				Log.info(this, "Could not connect transporter due to socket error");
				break;
			case 2:
				return;
			default:
				break;
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
