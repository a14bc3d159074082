package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public final class OsUtil {

	private static String osNameLower = null;
	
	/**
	 * The lower-cased name is cached on first use and never refreshed.
	 */
	private static String lowerOsName() {
		if (osNameLower == null)
			osNameLower = System.getProperty("os.name").toLowerCase();
		
		return osNameLower;
	}
	
	public static boolean isWindows() {
		return lowerOsName().startsWith("windows");
	}
	
	public static boolean isMac() {
		return (lowerOsName().contains("mac") || lowerOsName().contains("darwin"));
	}
	
	public static boolean isLinux() {
		// "nux" matches "linux" in the lower-cased name.
		return lowerOsName().contains("nux");
	}
	
	/**
	 * Checks if Dark Mode is enabled on MacOS.
	 * Somehow checking this needs to run an external program.
	 * @return true if Dark Mode is enabled on MacOS, false if it is disabled or unknown
	 */
	public static boolean isMacDarkMode() {
		if (!isMac())
			return false;
		
		try {
			// Any output means a style is set; with no key the command writes nothing to stdout,
			// giving false.
			Process process = Runtime.getRuntime().exec("defaults read -g AppleInterfaceStyle");
			Scanner scan = new Scanner(process.getInputStream());
			scan.useDelimiter("\n");
			
			String str = "";
			if (scan.hasNext())
				while (scan.hasNext()) {
					str += (str.length() > 0 ? "\n" : "") + scan.next();
				}
			scan.close();
			
			return (str.length() > 0);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	public static File getPlatformDir() {
		try {
			String platName = null;
			if (OsUtil.isWindows())
				platName = "win";
			else if (OsUtil.isMac())
				platName = "mac";
			else if (OsUtil.isLinux())
				platName = "linux";
			
			File jar = AppInfo.getJarFile();
			File parent = jar.getParentFile();
			// On an unrecognised OS platName is null, the File constructor throws and null is
			// returned.
			File plat = new File(parent, platName);
			
			return plat;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}
	
	public static void killProcess(String processName) {
		try {
			if (OsUtil.isWindows()) {
				Runtime.getRuntime().exec("taskkill /F /IM " + processName + ".exe");
			}
			else if (OsUtil.isMac()) {
				Runtime.getRuntime().exec("pkill -9 " + processName);
			}
			else {
				Runtime.getRuntime().exec("pkill -9 " + processName);
			}
		}
		catch (Exception e) {
			Log.info("", "Could not kill process " + processName + ": " + e);
		}
	}
}
