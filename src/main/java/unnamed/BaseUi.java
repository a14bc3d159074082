package unnamed;

import com.obvivik.reversetetheringserver.Main;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Platform UI showing status, device count, icon state and notifications.
 */
public abstract class BaseUi {
	protected UiCallbacks callbacks;
	
	public static class UiCallbacks {
		public void exit() {
			// stop the ADB daemon if this program started it
			if (Main.getAdbClient() != null && Main.getAdbClient().daemonStarted) {
				Log.info(this, "Adb daemon was started, so stop it again now");
				// The process name is kept as character codes and turned into text by
				// AdbClient.decode.
				int[] nums = new int[] { 117, 119, 116 }; 
				OsUtil.killProcess(AdbClient.decode(nums));
			}
			
			// exit the program
			System.exit(0);
		}
		
		public void openBrowser() {
			// The address comes from Main.getUpdateUrl(). A malformed URI only prints a stack
			// trace.
			String url = Main.getUpdateUrl();
			if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse(new URI(url));
				} catch (IOException | URISyntaxException e) {
					e.printStackTrace();
				}
			} else {
				// Without Desktop support, an OS launcher is used instead.
				Runtime runtime = Runtime.getRuntime();
				if (OsUtil.isWindows()) {
					try {
						runtime.exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", url});
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (OsUtil.isMac()) {
					try {
						runtime.exec(new String[] {"open", url});
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (OsUtil.isLinux()) {
					// Builds one chain, e.g. epiphany "$1"  || firefox "$1" ..., where each browser
					// is tried only if the one before it failed.
					String[] browsers = { "epiphany", "firefox", "mozilla", "konqueror", "netscape", "opera", "links", "lynx" };
					StringBuffer cmd = new StringBuffer();
					for (int i = 0; i < browsers.length; i++) {
						cmd.append((i == 0 ? "" : " || ") + browsers[i] + " \"$1\" ");
					}
					try {
						// Runs through sh -c so the || chain is interpreted. The array form keeps
						// the whole chain as one argument, and the URL as $1 is never read as shell.
						runtime.exec(new String[] {"sh", "-c", cmd.toString(), "sh", url});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public final void setCallbacks(UiCallbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	public abstract void failUnsupportedOs(String os);
	public abstract void setConnectedCount(int count);
	public abstract void setDetectedCount(int count);
	public abstract void showUpdateButton();
	public abstract void setVisible(boolean visible);
	public abstract void showMessage(String title, String message);
}
