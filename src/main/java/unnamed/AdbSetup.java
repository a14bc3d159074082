/*
 * Prepares the runtime: checkAdb runs the adb binary once on macOS or Linux, printing its first
 * error line or setting the executable flag when the launch fails with a permission error, and
 * ensureSingleInstance ends the process when SingleInstance reports another copy.
 */
package unnamed;

import java.io.File;
import java.util.Scanner;

public class AdbSetup {
	/**
	 * A quick call to 'adb version' to trigger any error with starting adb
	 */
	public static void checkAdb(String adb) {
		if (OsUtil.isMac() || OsUtil.isLinux()) {
			try {
				Process process = Runtime.getRuntime().exec(adb + " version");

				Scanner scan = new Scanner(process.getErrorStream());
				scan.useDelimiter("\n");
				if (scan.hasNext()) {
					System.out.println("Error starting ADB: " + scan.next());
				}
				scan.close();
			}
			catch (Exception e) {
				// Only a permission failure is handled; setting the flag lets later adb calls
				// start, and any other launch failure is dropped.
				if (e.getMessage().contains("Permission denied")) {
					if (!makeExecutable(adb)) {
						Log.info(AdbSetup.class, "Could not make adb executable: " + e);
					}
				}
			}
		}
	}

	/**
	 * Sets the executable flag on the given file.
	 */
	private static boolean makeExecutable(String fileName) {
		try {
			File f = new File(fileName);
			return f.setExecutable(true);
		}
		catch (Exception exc) {
			Log.info(AdbSetup.class, "Could not make adb executable: " + exc);
			return false;
		}
	}

	public static void ensureSingleInstance() {
		if (SingleInstance.isAnotherInstanceRunning()) {
			Log.info(AdbSetup.class, "Already running");
			System.exit(0);
		}
	}
}
