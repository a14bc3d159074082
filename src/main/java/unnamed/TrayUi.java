/*
 * Tray-icon variant of the UI: device counts appear as menu item labels, balloon messages appear
 * only on Windows, and an update item is inserted on demand; whether the icon is shown is tracked
 * in trayState, so the tray changes only on a real change.
 */
package unnamed;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Tray variant of the UI; tray events are forwarded to the UI callbacks, which may be unset.
 */
public final class TrayUi extends BaseUi {
	private TrayState trayState = new TrayState(new TrayState.TrayListener() {

		@Override
		public void onQuit() {
			if (callbacks != null) {
				callbacks.exit();
			}
		}

		@Override
		public void onUpdate() {
			if (callbacks != null) {
				callbacks.openBrowser();
			}
		}

	});

	@Override
	public void failUnsupportedOs(String os) {
		JOptionPane.showMessageDialog(new JFrame(), Strings.getString("OS_NOT_SUPPORTED_KEY"));
		System.exit(-1);
	}

	@Override
	public void setConnectedCount(int count) {
		// The count is prefixed without a separator, so any spacing must come from the string
		// resource.
		String label = count + Strings.getString("DEVICES_CONNECTED_KEY");
		trayState.connectedItem.setLabel(label);
	}

	@Override
	public void setDetectedCount(int count) {
		String label = count + Strings.getString("DEVICES_DETECTED_KEY");
		trayState.detectedItem.setLabel(label);
	}

	@Override
	public void showMessage(String title, String message) {
		// Balloon messages are only shown on Windows
		if (trayState.trayIcon != null && OsUtil.isWindows()) {
			trayState.trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
		}
	}

	@Override
	public void showUpdateButton() {
		MenuItem item = new MenuItem(Strings.getString("UPDATE_AVAILABLE_KEY"));
		item.setActionCommand("update");
		item.addActionListener(trayState.actionListener);
		// Index 1 places the item second in the menu; every call inserts another item.
		trayState.menu.insert(item, 1);
	}

	@Override
	public void setVisible(boolean visible) {
		if (SystemTray.isSupported()) {
			// Comparing with the stored flag keeps repeated calls from adding the icon twice or
			// removing it when it is absent.
			if (visible != trayState.visible) {
				SystemTray tray = SystemTray.getSystemTray();
				if (visible) {
					try {
						tray.add(trayState.trayIcon);
					}
					catch (AWTException e) {
						System.err.println(e);
					}
				}
				else {
					tray.remove(trayState.trayIcon);
				}
				trayState.visible = visible;
			}
		}
		else {
			Log.info(trayState, "No system tray available");
		}
	}
}
