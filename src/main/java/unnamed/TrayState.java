/*
 * Builds the system tray icon and its popup menu, and passes Quit menu clicks and tray icon
 * actions to a TrayListener. The menu's detected and connected count items are kept as fields so
 * their text can be set later.
 */
package unnamed;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class TrayState {
	TrayListener listener;
	TrayIcon trayIcon;
	PopupMenu menu;
	boolean visible = false;
	MenuItem detectedItem;
	MenuItem connectedItem;
	
	public interface TrayListener {
		void onQuit();
		void onUpdate();
	}
	
	public TrayState(TrayListener listener) {
		this.listener = listener;
		
		Image trayImage = Resources.loadImage("system_tray_icon.png");
		if (OsUtil.isMac() && !OsUtil.isMacDarkMode()) {
			// tint the icon black on a light Mac OS X menu bar
			trayImage = AdbLocator.blackenImage(trayImage, 0, 0, 0);
		}
		
		trayIcon = new TrayIcon(trayImage, "ReverseTethering", buildMenu());
		
		if (!OsUtil.isMac()) {
			TrayIcon unscaledIcon = trayIcon;
			PopupMenu newMenu = buildMenu();
			int width = new TrayIcon(trayImage).getSize().width;
			// A PopupMenu can belong to only one TrayIcon, so the scaled icon gets a fresh menu.
			// Its width comes from the default tray icon size, and a height of -1 keeps the aspect
			// ratio.
			trayIcon = new TrayIcon(trayImage.getScaledInstance(width, -1, Image.SCALE_SMOOTH), unscaledIcon.getToolTip(), newMenu);
		}
		
		trayIcon.addActionListener(actionListener);
	}
	
	private PopupMenu buildMenu() {
		// This overwrites menu, so after the constructor it points at the menu of the final icon.
		menu = new PopupMenu();
		
		MenuItem versionItem = new MenuItem(AppInfo.getVersion());
		versionItem.setEnabled(false);
		menu.add(versionItem);
		menu.addSeparator();
		
		// The detected and connected count items are created once and reused across rebuilds, so text set on
		// them survives.
		if (detectedItem == null) {
			detectedItem = new MenuItem("");
		}
		menu.add(detectedItem);
		
		if (connectedItem == null) {
			connectedItem = new MenuItem("");
		}
		menu.add(connectedItem);
		menu.addSeparator();
		
		MenuItem quitItem = new MenuItem(Strings.getString("QUIT_KEY"));
		quitItem.setActionCommand("quit");
		menu.add(quitItem);
		// actionListener is set by a field initializer, which runs before the constructor body, so
		// it is already set here.
		quitItem.addActionListener(actionListener);
		
		return menu;
	}
	
	ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e != null && e.getActionCommand() != null) {
				if (e.getActionCommand().equals("quit")) {
					listener.onQuit();
				} else if (e.getActionCommand().equals("update")) {
					listener.onUpdate();
				}
			}
		}
	};
}
