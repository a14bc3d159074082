/*
 * Common shape of a mode serving one device's transporter; ModeCallback reports when it ends.
 */
package unnamed;

public abstract class TransportMode {
	abstract void start(Transporter t, boolean passive);
	public abstract void stop();
	abstract void handlePacket(TransportPacket packet);
	
	public interface ModeCallback {
		void onModeEnded(Transporter transporter);
	}
}
