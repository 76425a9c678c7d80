/*
 * Plays one bundled MIDI resource through a single shared static Player. The constructor must run
 * first to store the MIDlet; loadMusic then creates the player and records the track count and
 * repeat setting. playTrack and repeatTrack both go through startTrack, which restarts the same
 * player and records the track index.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class MusicPlayer  {
	static boolean enabled;
	static Player player;
	private static MIDlet midlet;
	private static int repeats;
	private static int trackCount;
	private static int currentTrack;

	public MusicPlayer(MIDlet midlet_input)
	{
		enabled = true;
		midlet = midlet_input;
		trackCount = repeats = 0;
		// -1 means nothing is playing, so stop() skips player.stop().
		currentTrack = -1;
	}
	public static void loadMusic(int tracks, int repeat)
	{
		try {
			try {
				player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music.mid"), "audio/midi");
			} catch(Exception e) {
				// With no player, repeats becomes 0, so repeatTrack does nothing.
				repeat = 0;
			}
			trackCount = tracks;
			repeats = repeat;
		} catch(Exception e) {
		}
	}
	public static void playTrack(int track, boolean override)
	{
		if(track < 0 || track >= trackCount) {
			return;
		}
		startTrack(track);
	}
	public static void repeatTrack(int track, boolean force)
	{
		if(0 < repeats) {
			// The index is one past playTrack's range; with 3 tracks it is 3.
			track = 0 + trackCount;
			startTrack(track);
		}
	}
	public static void stop()
	{
		try {
			if(currentTrack >= 0) {
				player.stop();
			}
			currentTrack = -1;
		} catch(Exception e) {
		}
	}
	private static void startTrack(int track)
	{
		if(!enabled) {
			return;
		}
		if(player != null) {
			try {
				stop();
				if(currentTrack >= 0) {
					if(player.getState() == Player.STARTED) {
						player.stop();
					}
				}
				player.prefetch();
				player.start();
			} catch(Exception e) {
			}
			// This is recorded even if starting the player threw.
			currentTrack = track;
		}
	}
}
