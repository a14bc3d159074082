/*
 * Window variant of the UI: a fixed-size frame holds a grid of disabled buttons showing the
 * detected and connected counts, an optional update button, a quit button and a version label.
 * buildFrame can run again: it creates each part once, then clears and refills the panel, which is
 * how showUpdateButton adds its button. Closing the window and pressing quit both call
 * callbacks.exit when callbacks are set.
 */
package unnamed;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class WindowUi extends BaseUi {
	private JFrame frame;
	private JButton detectedButton, connectedButton, updateButton, quitButton;
	private JPanel buttonPanel;

	public WindowUi() {
		buildFrame();

		// These calls must follow buildFrame, because the setters write into buttons it creates.
		setConnectedCount(0);
		setDetectedCount(0);

		frame.pack();
		frame.setVisible(true);
	}

	private void buildFrame() {
		if (frame == null) {
			frame = new JFrame();
			frame.setTitle(AppInfo.getVersion());
			frame.setIconImage(Resources.loadImage("system_tray_icon.png"));
			frame.setResizable(false);

			frame.addWindowListener(new WindowListener() {
				@Override
				public void windowOpened(WindowEvent e) { }

				@Override
				public void windowClosing(WindowEvent e) {
					if (callbacks != null) {
						callbacks.exit();
					}
				}

				@Override
				public void windowClosed(WindowEvent e) { }

				@Override
				public void windowIconified(WindowEvent e) { }

				@Override
				public void windowDeiconified(WindowEvent e) { }

				@Override
				public void windowActivated(WindowEvent e) { }

				@Override
				public void windowDeactivated(WindowEvent e) { }
			});
		}

		if (buttonPanel == null) {
			buttonPanel = new JPanel(new GridLayout(4, 1));
			frame.add(buttonPanel);
		}

		// Clearing first keeps a rebuild from stacking a second version label, since a new label
		// is made on each pass.
		buttonPanel.removeAll();

		if (detectedButton == null) {
			detectedButton = new JButton("");
			// Disabled because these buttons only display counts.
			detectedButton.setEnabled(false);
		}
		buttonPanel.add(detectedButton);

		if (connectedButton == null) {
			connectedButton = new JButton("");
			connectedButton.setEnabled(false);
		}
		buttonPanel.add(connectedButton);

		// Only showUpdateButton sets this, so the first build leaves the row out.
		if (updateButton != null) {
			buttonPanel.add(updateButton);
			updateButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (callbacks != null) {
						callbacks.openBrowser();
					}
				}
			});
		}

		if (quitButton == null) {
			quitButton = new JButton(Strings.getString("QUIT_KEY"));
			quitButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (callbacks != null) {
						callbacks.exit();
					}
				}
			});
		}
		buttonPanel.add(quitButton);

		// Add version label
		JLabel label = new JLabel(AppInfo.getVersion());
		label.setFont(label.getFont().deriveFont(10.f));
		label.setForeground(Color.GRAY);
		label.setHorizontalAlignment(SwingConstants.CENTER);

		buttonPanel.add(label);

		// Packing again resizes the window to fit rows added by a rebuild.
		frame.pack();
	}

	@Override
	public void failUnsupportedOs(String os) {
		JOptionPane.showMessageDialog(new JFrame(), Strings.getString("OS_NOT_SUPPORTED_KEY"));
		System.exit(-1);
	}

	@Override
	public void setConnectedCount(int count) {
		String str = count + Strings.getString("DEVICES_CONNECTED_KEY");
		connectedButton.setText(str);
	}

	@Override
	public void setDetectedCount(int count) {
		String str = count + Strings.getString("DEVICES_DETECTED_KEY");
		detectedButton.setText(str);
	}

	@Override
	public void showMessage(String title, String message) { }

	@Override
	public void showUpdateButton() {
		String str = Strings.getString("UPDATE_AVAILABLE_KEY");

		// A new button replaces any earlier one, and buildFrame adds it together with a listener
		// that opens the browser.
		updateButton = new JButton(str);
		buildFrame();
	}

	@Override
	public void setVisible(boolean visible) {
		frame.setVisible(visible);
	}
}
