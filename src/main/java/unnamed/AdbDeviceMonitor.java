/*
 * Polls adb once per second on a single background thread started by the first refresh call. It
 * keeps the latest device list for getItems and tells the item manager which devices appeared or
 * vanished.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Regularly calls ADB and parses all connected devices
 *
 */
public final class AdbDeviceMonitor extends ItemList {
    AdbClient adb;
    private AdbDeviceMonitor.PollTask monitorTask;
    List<AdbDevice> knownDevices = new ArrayList<>();
    /**
     * Volatile because the poll thread replaces it while other threads read it through getItems.
     */
    volatile List<AdbDevice> currentDevices = new ArrayList<>();

    public AdbDeviceMonitor(AdbClient adb, ItemList.ItemManager manager) {
        super(manager);
        this.adb = adb;
    }

    @Override
    public final List<? extends Item> getItems() {
        return this.currentDevices;
    }

    @Override
    public final void refresh() {
        if (this.monitorTask == null) {
            this.monitorTask = new AdbDeviceMonitor.PollTask();
            AdbLocator.startTask(this.monitorTask);
        }

    }

    final class PollTask extends Task {
        @Override
        public final void execute() {
            try {
                while(!this.isStopped()) {
                    List<AdbDevice> devices = new ArrayList<>();

                    try {
                        // A failed listing leaves the empty list, so every known device is
                        // reported as removed on that pass.
                        devices = adb.listDevices();
                    } catch (IOException e) {
                        Log.info(this, "Error getting ADB devices: " + e);
                    }

                    currentDevices = devices;
                    // The diff runs only when the count changes; removals are sent before
                    // additions, and the new list then becomes the baseline. Example: known [A, B]
                    // and listed [B, C, D] give removeItem(A), then addItem(C) and addItem(D).
                    if (devices.size() != knownDevices.size()) {
                        for (AdbDevice device : knownDevices) {
                            if (!devices.contains(device)) {
                                manager.removeItem(device);
                            }
                        }

                        for (AdbDevice device : devices) {
                            if (!knownDevices.contains(device)) {
                                manager.addItem(device);
                            }
                        }

                        knownDevices = devices;
                    }

                    Thread.sleep(1000L);
                }

            } catch (InterruptedException e) {
            }
        }
    }
}
