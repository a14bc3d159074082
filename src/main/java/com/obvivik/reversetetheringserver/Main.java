/*
 * Starts the program: parses command-line flags, picks a tray, window or console UI, finds an adb
 * executable, then builds the ADB client, forward manager and device monitor and starts polling.
 * All state sits in static fields that only main fills, so each getter returns null until main has
 * reached the matching step. connectWithRetry needs the monitor and forward manager that are made
 * at the end of main.
 */
package com.obvivik.reversetetheringserver;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.io.File;
import java.util.ArrayList;

import unnamed.AdbClient;
import unnamed.AdbDeviceMonitor;
import unnamed.AdbLocator;
import unnamed.AdbSetup;
import unnamed.AppInfo;
import unnamed.BaseUi;
import unnamed.ConsoleUi;
import unnamed.ForwardManager;
import unnamed.Item;
import unnamed.ItemList;
import unnamed.Log;
import unnamed.OsUtil;
import unnamed.ProxyConnector;
import unnamed.SingleInstance;
import unnamed.Strings;
import unnamed.Task;
import unnamed.TrayUi;
import unnamed.UdpRelay;
import unnamed.WindowUi;

public class Main {
	private static ArrayList<Item> connectedDevices = new ArrayList<>();
	private static ArrayList<Item> knownDevices = new ArrayList<>();
	private static String updateUrl = "";
	private static boolean hidden = false;
	private static String adbPathOverride;
	private static BaseUi ui;
	private static AdbClient adbClient;
	private static ForwardManager forwardManager;
	private static ItemList deviceFinder;

	public static void main(String[] args) {
		// Flags that take a value are matched through the previous argument: for "-a /opt/adb" the
		// loop stores "-a" in prevArg, then assigns "/opt/adb" on the next pass. A repeated -a
		// keeps the last value.
		String prevArg = "";
		int length = args.length;
		for (int i = 0; i < length; ++i) {
			String arg = args[i];
			if (arg.equals("-h")) {
				hidden = true;
			}

			if (arg.equals("-f")) {
				SingleInstance.releaseLock();
			}

			if (prevArg.equals("-a")) {
				adbPathOverride = arg;
			}

			if (prevArg.equals("-l")) {
				Log.setLogFile(arg);
			}

			if (prevArg.equals("-p")) {
				// An unparsable proxy aborts start-up before any UI exists.
				if (!ProxyConnector.setProxy(arg)) {
					throw new RuntimeException("Could not parse proxy: " + arg);
				}

				Log.info("Proxy", "Using proxy " + ProxyConnector.getProxy());
			}

			if (prevArg.equals("-d")) {
				UdpRelay.setDnsServer(arg);
			}

			prevArg = arg;
		}

		// Runs after the loop, so any -f has already called releaseLock by now.
		AdbSetup.ensureSingleInstance();
		Log.logEnvironment();
		if (AdbLocator.isDebugEnabled()) {
			Log.info(Main.class, "Debugging enabled");
		}

		if (SystemTray.isSupported()) {
			ui = new TrayUi();
		} else if (!GraphicsEnvironment.isHeadless() && GraphicsEnvironment.getLocalGraphicsEnvironment() != null && GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() != null) {
			ui = new WindowUi();
		} else {
			ui = new ConsoleUi();
		}

		ui.setCallbacks(new BaseUi.UiCallbacks());
		ui.setDetectedCount(knownDevices.size());
		ui.setConnectedCount(connectedDevices.size());
		if (!isHidden()) {
			ui.setVisible(true);
		}

		AppInfo.checkForUpdates(new AppInfo.UpdateHandler());
		String adbPath = null;
		File platformDir = OsUtil.getPlatformDir();
		if (platformDir == null) {
			Log.info(Main.class, "Could not get platform folder for " + System.getProperty("os.name"));
			ui.failUnsupportedOs(Strings.getString("OS_NOT_SUPPORTED_KEY"));
		}

		// adb is taken from the -a override, else from findAdbOnPath, else from the platform
		// folder; if none is found the process exits with status -1.
		String pathAdb = AdbLocator.findAdbOnPath();
		if (adbPathOverride != null) {
			adbPath = adbPathOverride;
		} else if (pathAdb != null) {
			adbPath = pathAdb;
		} else if (platformDir.exists() && (new File(platformDir, AdbLocator.adbExecutableName())).exists()) {
			adbPath = (new File(platformDir, AdbLocator.adbExecutableName())).getPath();
		}

		if (adbPath == null) {
			Log.info(Main.class, "No adb found");
			System.exit(-1);
		} else {
			Log.info(Main.class, "Using ADB from " + adbPath);
		}

		AdbSetup.checkAdb(adbPath);
		adbClient = new AdbClient(adbPath);
		forwardManager = new ForwardManager();
		forwardManager.listener = new ForwardManager.ForwardListener();
		deviceFinder = new AdbDeviceMonitor(adbClient, new ItemList.ItemManager());
		// Starts the background poll thread; devices reach the item manager from that thread.
		deviceFinder.refresh();
	}

	public static AdbClient getAdbClient() {
		return adbClient;
	}

	public static String getUpdateUrl() {
		return updateUrl;
	}

	public static BaseUi getUi() {
		return ui;
	}

	public static String setUpdateUrl(String url) {
		updateUrl = url;
		return url;
	}

	public static ArrayList getConnectedDevices() {
		return connectedDevices;
	}

	public static void connectWithRetry(final Item device, final int retries) {
		// Starting from 0, attempts run with retries 0 through 10, eleven in all.
		if (retries > 10) {
			Log.info("Main", "Could not connect to device despite retries");
		} else if (deviceFinder.getItems().contains(device)) {
			AdbLocator.startTask(new Task() {
				@Override
				public final void execute() {
					if (!getForwardManager().connectDevice(getAdbClient(), device)) {
						Main.connectWithRetry(device, retries + 1);
					}

				}
			});
		} else {
			Log.info("Main", "Device no longer connected to computer");
		}

	}

	public static ArrayList getKnownDevices() {
		return knownDevices;
	}

	public static boolean isHidden() {
		return hidden;
	}

	public static ForwardManager getForwardManager() {
		return forwardManager;
	}
}
