/*
 * Writes timestamped messages to standard output and, once setLogFile has set a path, also appends
 * each one to that file.
 */
package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {
	// Log level for debug messages
	private static int debugLevel = 1;
	// Log level for regular information messages
	private static int infoLevel = 2;
	
	private static String logFile = null;
	
	/**
	 * Prints information about the program, operating system and java version to log.
	 */
	public static void logEnvironment() {
		Log.info("Program", AppInfo.getVersion());
		Log.info("System", System.getProperty("os.name") + " " + System.getProperty("os.version") + ", " + System.getProperty("os.arch"));
		Log.info("JRE", System.getProperty("java.vm.version"));
	}
	
	public static void setLogFile(String file) {
		logFile = file;
	}
	
	public static void info(Object sender, String message) {
		write(sender, infoLevel, message);
	}
	
	private static void write(Object sender, int level, String message) {
		// Messages below infoLevel are dropped, so with debug at 1 and info at 2 every debug call
		// prints nothing.
		if (level >= infoLevel) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			Date now = new Date();
			// Each line is the millisecond timestamp, three spaces, the sender's toString, a colon
			// and the message.
			String str = sdf.format(now) + "   " + sender + ": " + message;
			System.out.println(str);
			
			if (logFile != null) {
				String fname = logFile;
				try {
					// The file is opened in append mode and closed for every message, so no handle
					// stays open between calls; write errors are only printed.
					PrintWriter writer = new PrintWriter(new FileWriter(fname, true));
					writer.println(str);
					writer.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void debug(Object sender, String message) {
		write(sender, debugLevel, message);
	}
}
