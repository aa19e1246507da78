import javax.microedition.media.Player;

/**
 * The sound playing now, shared by the panels: its player and the settings key it was made for.
 */
public final class SoundPlayer {

	public static Player player;
	public static String currentKey = "";

	/**
	 * Stops and releases the player, so the next play of any sound makes a new one.
	 */
	public static void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

}
