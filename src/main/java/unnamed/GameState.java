package unnamed;

import CyteVia.CyteViaDeluxe;

/**
 * State shared between the MIDlet and the engine.
 */
public final class GameState {

	public static CyteViaDeluxe midlet;
	public static boolean finished;
	public static boolean suspended;

	// Releases the sound: stops the MIDlet's players.
	public static final void release() {

		if (midlet != null) {

			midlet.stopSounds();
		}
	}
}
