/*
 * Reports the running jar location and version, and checks for updates on a background thread that
 * calls UpdateHandler when the server advertises a newer version code.
 */
package unnamed;

import com.obvivik.reversetetheringserver.Main;

import java.io.File;
import java.net.URLDecoder;

public class AppInfo {

	public static File getJarFile() {
	    String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
	    File file = null;
	    
	    try {
			// The code source location is URL-encoded, so for example "%20" becomes a space before
			// the File is built; if decoding fails, null is returned.
			file = new File(URLDecoder.decode(path, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    if (file == null) {
	    	Log.info(AppInfo.class, "Could not get jar file");
	    }
	    
	    return file;
	}
	
	// Returns the overall program version
	public static String getVersion() {
		return "RevTetheringServer " + "1.2.0";
	}
	
	public static void checkForUpdates(UpdateHandler handler) {
		new UpdateChecker(handler).start();
	}
	
	/**
	 * Shows the update button and passes the update URL to Main.setUpdateUrl.
	 */
	public static class UpdateHandler {
		public void onUpdateAvailable(String url) {
			Main.getUi().showUpdateButton();
			Main.setUpdateUrl(url);
		}
	}
	
	static final class UpdateChecker extends Thread {
		private UpdateHandler listener;
		
		public UpdateChecker(UpdateHandler listener) {
			this.listener = listener;
		}
		
		@Override
		public void run() {
			try {
				String url = "https://updates.example/update.txt";
				String data = AdbLocator.fetchUrlContent(url);
				
				// Expected format: "<version code>:<update url>"
				int i = data.indexOf(":");
				int serverVersion = Integer.parseInt(data.substring(0, i));
				String updateUrl = data.substring(i+1).trim();
				
				if (serverVersion > 14) {
					listener.onUpdateAvailable(updateUrl);
				}
			}
			catch (Exception e) { }
		}
	}
}
