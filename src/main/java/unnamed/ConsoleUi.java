package unnamed;

/**
 * UI for systems without a screen: counts, messages and the update notice go to the console.
 */
public final class ConsoleUi extends BaseUi {
	@Override
	public void failUnsupportedOs(String os) {
		System.out.println(os);
		// Ends the process with a nonzero status right after printing the system name.
		System.exit(-1);
	}

	@Override
	public void setConnectedCount(int count) {
		// The count is printed first and the resource string appended as it is, so that string
		// carries its own leading space.
		System.out.println(count + Strings.getString("DEVICES_CONNECTED_KEY"));
	}

	@Override
	public void setDetectedCount(int count) {
		System.out.println(count + Strings.getString("DEVICES_DETECTED_KEY"));
	}

	@Override
	public void showMessage(String title, String message) {
		System.out.println(title + ": " + message);
	}

	@Override
	public void showUpdateButton() {
		System.out.println(Strings.getString("UPDATE_AVAILABLE_KEY"));
	}

	@Override
	public void setVisible(boolean visible) {
		// the console is always there
	}
}
