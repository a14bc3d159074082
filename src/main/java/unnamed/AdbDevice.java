/*
 * Represents one adb device parsed from a line of device-list output, and opens a socket
 * transporter to it. Two devices are equal when their first tokens match.
 */
package unnamed;

public final class AdbDevice extends Item {
    private String usbSerial;
    private AdbClient adb;

    private AdbDevice(AdbClient adb) {
        this.adb = adb;
    }

    public final String getSerial() {
        return this.usbSerial != null && this.usbSerial.length() > 0 ? "usb:" + this.usbSerial : this.name;
    }

    /**
     * Tokens are split on single spaces; the first becomes the name and a "usb:" token sets the
     * USB serial. For "emulator-5554 device usb:1-1" the name is "emulator-5554" and getSerial
     * returns "usb:1-1". Null, blank and "daemon" lines give null.
     */
    public static AdbDevice parseDevice(AdbClient adb, String line) {
        if (line != null && line.trim().length() != 0) {
            if (line.contains("daemon")) {
                return null;
            }

            String[] parts = line.split(" ");
            AdbDevice device = new AdbDevice(adb);
            int length = parts.length;

            for (int i = 0; i < length; ++i) {
                String part = parts[i];
                if (device.name == null) {
                    device.name = part;
                }

                if (part.contains(":")) {
                    String[] keyValue = part.split(":", 2);
                    String key = keyValue[0];
                    String value = keyValue[1];
                    if ("usb".equals(key)) {
                        device.usbSerial = value;
                    }
                }
            }

            return device;
        } else {
            return null;
        }
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof AdbDevice && this.name.equals(((AdbDevice)other).name);
    }

    @Override
    public final Transporter createTransporter() {
        return new AdbSocketTransporter(this.adb, this);
    }

}
