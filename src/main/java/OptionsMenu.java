/*
 * Plays MIDI resources through MMAPI players held in a fixed-size array, where the index that
 * loadTrack returns is the handle every other call takes. Volume is applied when a track loads and
 * again on each change. Turning sound off stops every loaded track and makes playTrack return at
 * once until sound is back on.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The game's music player: MIDI tracks played through MMAPI.
public final class OptionsMenu {

	private final Player[] tracks;
	private int trackCount;
	private int volume = 100;
	private boolean soundOff;

	public OptionsMenu(int capacity) {
		tracks = new Player[capacity];
	}

	public final int loadTrack(String resource) {
		try {
			Player player = Manager.createPlayer(
					getClass().getResourceAsStream(resource), "audio/midi");
			player.realize();
			tracks[trackCount] = player;
			applyVolume(player);
		} catch (Exception e) {
		}
		// The count rises even when creating or realizing the player fails, so handles follow the
		// order of the calls and a failed load leaves a null slot that play, stop, volume and
		// close skip.
		return trackCount++;
	}

	// loops 0 repeats the track until it is stopped
	public final void playTrack(int track, int loops) {
		Player player = tracks[track];
		if (soundOff || player == null) {
			return;
		}
		try {
			// Stopping and rewinding first makes a replay start from the beginning.
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops == 0 ? -1 : loops);
			player.start();
		} catch (Exception e) {
		}
	}

	public final void stopTrack(int track) {
		try {
			if (tracks[track] != null) {
				tracks[track].stop();
			}
		} catch (Exception e) {
		}
	}

	public final void setVolume(int level) {
		volume = level;
		for (int i = 0; i < trackCount; i++) {
			applyVolume(tracks[i]);
		}
	}

	private void applyVolume(Player player) {
		if (player == null) {
			return;
		}
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(volume);
		}
	}

	public final void setSoundOff(boolean off) {
		soundOff = off;
		if (off) {
			setMode(0);
		}
	}

	// mode 0: stop everything
	public final void setMode(int mode) {
		if (mode != 0) {
			return;
		}
		for (int i = 0; i < trackCount; i++) {
			stopTrack(i);
		}
	}

	public final void closeTrack(int track) {
		if (tracks[track] != null) {
			tracks[track].close();
			tracks[track] = null;
		}
	}
}
