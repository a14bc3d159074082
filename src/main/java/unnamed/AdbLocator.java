/*
 * Gathers static helpers: locating adb from PATH, the default SDK folders or the newest Android
 * Studio settings, splitting host and port out of URL text, guessing the system DNS server,
 * starting tasks on plain threads, and small network and image utilities. The instance side keeps
 * a map of open transports keyed by ConnectionKey, and closeListener removes a transport's entry
 * whenever its event is delivered.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.InitialDirContext;

public class AdbLocator {
	public final HashMap<ConnectionKey, Transport> connections = new HashMap<>();
	public Transport.Listener closeListener = new Transport.Listener() {
		@Override
		public final void onEvent(Transport transport) {
			synchronized (AdbLocator.this.connections) {
				// Entries are keyed by the value that getKey() returns, so a closed transport is
				// dropped from the map.
				AdbLocator.this.connections.remove(transport.getKey());
			}
		}
	};

	public AdbLocator(int metric) {
	}

	public static String resolveHostAddress(String hostname) {
		try {
			return InetAddress.getByName(hostname).getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static boolean hasPort(String url) {
		return extractHost(url).contains(":");
	}

	public static String extractHost(String url) {
		url = url.replace("http://", "");
		url = url.replace("https://", "");
		int endHost = url.indexOf("/");
		return endHost == -1 ? url : url.substring(0, endHost);
	}

	public static int extractPort(String url) {
		if (!url.contains(":")) {
			return 80;
		} else {
			try {
				return Integer.parseInt(url.substring(url.lastIndexOf(":") + 1));
			} catch (Exception e) {
				return 80;
			}
		}
	}

	/**
	 * Cuts at the last colon, so "host:8080" becomes "host".
	 */
	public static String stripPort(String url) {
		if (!url.contains(":")) {
			return url;
		} else {
			return url.substring(0, url.lastIndexOf(":"));
		}
	}

	/**
	 * Tries three sources in order: PATH, then findAdbInSdk, then findAdbInAndroidStudio. Each hit
	 * is re-checked for existence before it is returned; a missing hit falls through to the next
	 * source, and null means none worked.
	 */
	public static String findAdbOnPath() {
		String PATH = System.getenv("PATH");
		String pathAdb = null;
		if (PATH != null && PATH.trim().length() != 0) {
			String[] paths = PATH.split(File.pathSeparator);
			int count = paths.length;
			int index = 0;

			while (index < count) {
				String path = paths[index];
				if ((new File(path, adbExecutableName())).exists()) {
					pathAdb = (new File(path, adbExecutableName())).getAbsolutePath();
					break;
				}

				++index;
			}
		}

		if (pathAdb != null) {
			Log.info("AdbLocator", "Found ADB in env PATH");
			if ((new File(pathAdb)).exists()) {
				return pathAdb;
			}

			Log.info("AdbLocator", "ADB at path does not exist");
		}

		String sdkAdb = findAdbInSdk();
		if (sdkAdb != null) {
			Log.info("AdbLocator", "Found SDK at default location");
			if ((new File(sdkAdb)).exists()) {
				return sdkAdb;
			}

			Log.info("AdbLocator", "ADB at path does not exist");
		}

		pathAdb = findAdbInAndroidStudio();
		if (pathAdb != null) {
			Log.info("AdbLocator", "Found SDK from Android Studio installation");
			if ((new File(pathAdb)).exists()) {
				return pathAdb;
			}

			Log.info("AdbLocator", "ADB at path does not exist");
		}

		return null;
	}

	public static String findAdbInSdk() {
		String androidHome = System.getenv("ANDROID_HOME");

		String[] possiblePositions;
		// A set ANDROID_HOME replaces the default locations entirely. Otherwise both the lower-
		// and upper-case Sdk folder names are tried for the detected OS, and an unknown OS tries
		// none.
		if (androidHome != null && androidHome.trim().length() != 0) {
			possiblePositions = new String[]{androidHome};
		} else {
			String userHome = System.getProperty("user.home");
			if (OsUtil.isWindows()) {
				possiblePositions = new String[]{"C:\\Android\\sdk\\", "C:\\Android\\Sdk\\", (new File(userHome, "AppData\\Local\\Android\\sdk")).getAbsolutePath(), (new File(userHome, "AppData\\Local\\Android\\Sdk")).getAbsolutePath()};
			} else if (OsUtil.isMac()) {
				possiblePositions = new String[]{(new File(userHome, "Library/Android/sdk")).getAbsolutePath(), (new File(userHome, "Library/Android/Sdk")).getAbsolutePath()};
			} else if (OsUtil.isLinux()) {
				possiblePositions = new String[]{(new File(userHome, "Android/sdk")).getAbsolutePath(), (new File(userHome, "Android/Sdk")).getAbsolutePath()};
			} else {
				possiblePositions = new String[0];
			}
		}

		int count = possiblePositions.length;

		for (int i = 0; i < count; ++i) {
			String sdkDir = possiblePositions[i];
			if ((new File(sdkDir)).exists() && (new File(platformToolsAdb(sdkDir))).exists()) {
				return platformToolsAdb(sdkDir);
			}
		}

		return null;
	}

	/**
	 * Reads options/jdk.table.xml from the newest Android Studio settings folder and returns
	 * platform-tools/adb under the last SDK home listed after an API name. Returns null when any
	 * step finds nothing.
	 */
	public static String findAdbInAndroidStudio() {
		String studioBase = findAndroidStudioDir();
		if (studioBase == null) {
			return null;
		} else {
			File jdkTable = new File(studioBase, "options" + File.separator + "jdk.table.xml");
			if (!jdkTable.exists()) {
				return null;
			} else {
				Pattern apiVersionPattern = Pattern.compile("(?:API )([^ ]+)");
				Pattern valuePattern = Pattern.compile("(?:value=\")([^\"]*)");
				String adbHomePath = null;
				int lastSDKVersion = 0;

				try {
					BufferedReader reader = new BufferedReader(new FileReader(jdkTable));
					String line = null;

					while ((line = reader.readLine()) != null) {
						// A name line sets the current API level, e.g. <name value="Android API 28
						// Platform" /> gives 28. Names without "Android API" reset the level to 0
						// unless they still match the "API x" pattern. Commas are removed before
						// parsing.
						if (line.trim().startsWith("<name value=\"")) {
							if (!line.contains("Android API")) {
								lastSDKVersion = 0;
							}

							Matcher matcher1 = apiVersionPattern.matcher(line);
							if (matcher1.find()) {
								String version = matcher1.group(1).replace(",", "");

								try {
									lastSDKVersion = Integer.parseInt(version);
								} catch (Exception e) {
									// Single-letter API names map to numbers counted from 'A' onwards
									if (version.length() == 1) {
										// 'A' counts as 13, so "N" gives 78 - 64 + 12 = 26.
										lastSDKVersion = version.charAt(0) - 64 + 12;
									}
								}
							}
						} else if (line.trim().startsWith("<homePath") && lastSDKVersion > 0) {
							Matcher matcher2 = valuePattern.matcher(line);
							if (matcher2.find()) {
								adbHomePath = matcher2.group(1);
							}
						}
					}
					reader.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (adbHomePath == null) {
					return null;
				} else {
					adbHomePath = adbHomePath.replace("$USER_HOME$", System.getProperty("user.home"));
					return (new File(adbHomePath)).exists() ? platformToolsAdb(adbHomePath) : null;
				}
			}
		}
	}

	public static String platformToolsAdb(String sdkHome) {
		return (new File(sdkHome, "platform-tools" + File.separator + adbExecutableName())).getAbsolutePath();
	}

	public static String adbExecutableName() {
		return OsUtil.isWindows() ? "adb.exe" : "adb";
	}

	/**
	 * Scans the settings base for AndroidStudio or .AndroidStudio entries and keeps the highest
	 * version. The trailing digits and dots are joined without the dots, so "AndroidStudio3.5"
	 * scores 35 and beats "AndroidStudio3.4" at 34. A name without a trailing number gives an
	 * empty match that fails to parse and is skipped.
	 */
	public static String findAndroidStudioDir() {
		String userHome = System.getProperty("user.home");
		String studioPrefix = null;
		if (OsUtil.isWindows()) {
			studioPrefix = userHome;
		} else if (OsUtil.isMac()) {
			studioPrefix = (new File(userHome, "Library/Preferences")).getAbsolutePath();
		} else if (OsUtil.isLinux()) {
			studioPrefix = userHome;
		}

		if (studioPrefix == null) {
			return null;
		} else {
			File prefixDir = new File(studioPrefix);
			if (prefixDir.exists() && prefixDir.listFiles() != null) {
				HashMap<Integer, String> candidates = new HashMap<>();
				File[] candidatePrefixes;
				int count = (candidatePrefixes = prefixDir.listFiles()).length;

				for (int i = 0; i < count; ++i) {
					File candidate = candidatePrefixes[i];
					if (candidate.isDirectory() && candidate.getName().startsWith("AndroidStudio") || candidate.getName().startsWith(".AndroidStudio")) {
						Pattern versionPattern = Pattern.compile("[0-9.]*$");
						Matcher matcher = versionPattern.matcher(candidate.getName());
						if (matcher.find()) {
							String version = matcher.group();

							try {
								candidates.put(Integer.parseInt(version.replace(".", "")), candidate.getAbsolutePath());
							} catch (Exception e) {
							}
						}
					}
				}

				String studioDir = null;
				int newestVersion = 0;

				for (int version : candidates.keySet()) {
					if (version > newestVersion)
						newestVersion = version;
				}
				if (newestVersion > 0) {
					studioDir = candidates.get(newestVersion);
				}

				return studioDir;
			} else {
				return null;
			}
		}
	}

	/**
	 * Every call starts a new, unpooled thread; nothing tracks or joins it.
	 */
	public static void startTask(Task task) {
		(new Thread(task)).start();
	}

	public static String lookupDnsServer() {
		try {
			Hashtable<String, String> env = new Hashtable<>();
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			InitialDirContext idc = new InitialDirContext(env);
			String guessedDns = (String) idc.getEnvironment().get("java.naming.provider.url");
			idc.close();
			String url;
			if (guessedDns == null) {
				url = null;
			} else if (guessedDns.contains(",")) {
				url = guessedDns.split(",")[0];
			} else {
				url = guessedDns.split(" ")[0];
			}
			return lookupHost(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String lookupHost(String dnsUrl) {
		if (dnsUrl == null) {
			return null;
		} else {
			dnsUrl = dnsUrl.replace("dns://", "");

			try {
				InetAddress address = InetAddress.getByName(dnsUrl);
				return address.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * True for any value of the debugging system property, e.g. -Ddebugging.
	 */
	public static boolean isDebugEnabled() {
		return System.getProperty("debugging") != null;
	}

	/**
	 * Zeroes the first three bands of each pixel and keeps alpha, giving a black silhouette of the
	 * image's shape. A BufferedImage argument is changed in place and returned; any other Image is
	 * first drawn into a new ARGB copy.
	 */
	public static BufferedImage blackenImage(Image i, int xSquares, int ySquares, int squareSize) {
		BufferedImage result;
		if (i instanceof BufferedImage) {
			result = (BufferedImage)i;
		} else {
			// The copy has an alpha band for the loop below.
			result = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D bGr = result.createGraphics();
			bGr.drawImage(i, 0, 0, null);
			bGr.dispose();
		}

		int imgWidth = result.getWidth();
		int imgHeight = result.getHeight();
		WritableRaster raster = result.getRaster();

		for(int x = 0; x < imgWidth; ++x) {
			for(int y = 0; y < imgHeight; ++y) {
				int[] pixels = raster.getPixel(x, y, (int[])null);
				pixels[0] = 0;
				pixels[1] = 0;
				pixels[2] = 0;
				raster.setPixel(x, y, pixels);
			}
		}

		return result;
	}

	/**
	 * Prints the low 32 bits as four big-endian bytes: 16909060 gives 1.2.3.4. A negative int
	 * widened to long still prints correctly, since each byte is masked after the shift.
	 */
	public static String formatIpv4(long ipv4) {
		return String.format("%d.%d.%d.%d", ipv4 >> 24 & 255L, ipv4 >> 16 & 255L, ipv4 >> 8 & 255L, ipv4 & 255L);
	}

	/**
	 * Binds port 0 so the OS chooses a free port, reads the number and closes the socket; 0 is
	 * returned if binding fails.
	 */
	public static int findFreePort() {
		int localPort = 0;
		ServerSocket socket = null;

		try {
			socket = new ServerSocket(0);
			localPort = socket.getLocalPort();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (Exception closeError) {
				closeError.printStackTrace();
			}

		}

		return localPort;
	}

	/**
	 * The \A delimiter makes the scanner return the whole stream as one token. Any failure returns
	 * an empty string, including an empty body where next finds no token.
	 */
	public static String fetchUrlContent(String urlString) {
		try {
			URL url = new URL(urlString);
			InputStream in = url.openStream();
			Scanner scanner = (new Scanner(in, "UTF-8")).useDelimiter("\\A");
			String content = scanner.next();
			scanner.close();
			in.close();
			return content;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
}
