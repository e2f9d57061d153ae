/*
 * Checks OptionsMenu's track handles and the calls it sends to a player, by swapping a recording
 * proxy into the private tracks array after loading. Host.device sets up the emulator before any
 * player is created.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsMenuTest {

	private final List<String> calls = new ArrayList<>();

	/** Puts a player that records what is asked of it in the place of the loaded track. */
	private void record(OptionsMenu music, int track) throws Exception {
		Field tracks = OptionsMenu.class.getDeclaredField("tracks");
		tracks.setAccessible(true);
		((Player[]) tracks.get(music))[track] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class<?>[] { Player.class }, (proxy, method, args) -> {
					// Each call is logged as its name plus its first argument, so setMediaTime(0)
					// shows as "setMediaTime 0".
					calls.add(method.getName() + (args == null ? "" : " " + args[0]));
					// setMediaTime returns a long, and a null from the handler there would fail
					// when unboxed, so 0 is returned.
					return method.getReturnType() == long.class ? 0L : null;
				});
	}

	@Test
	public void tracksAreNumberedInTheOrderTheyAreLoaded() throws Exception {
		Host.device();
		OptionsMenu music = new OptionsMenu(4);
		// The handles count up whether or not the resource loads, since loadTrack counts failed
		// loads too.
		assertEquals(0, music.loadTrack("/t.mid"));
		assertEquals(1, music.loadTrack("/t.mid"));
	}

	@Test
	public void roomMusicRepeatsAndNothingPlaysWhileSoundIsOff() throws Exception {
		Host.device();
		OptionsMenu music = new OptionsMenu(4);
		int track = music.loadTrack("/t.mid");
		record(music, track);
		music.playTrack(track, 0);
		assertEquals(List.of("stop", "setMediaTime 0", "setLoopCount -1", "start"), calls);
		calls.clear();
		music.setSoundOff(true);
		music.playTrack(track, 0);
		assertEquals("sound off stops what plays", List.of("stop"), calls);
		calls.clear();
		music.setSoundOff(false);
		music.playTrack(track, 0);
		assertEquals("start", calls.get(calls.size() - 1));
		calls.clear();
		music.setMode(0);
		music.closeTrack(track);
		music.playTrack(track, 0);
		// After closeTrack the slot is null, so the last playTrack sends nothing; only setMode's
		// stop and the close are logged.
		assertEquals(List.of("stop", "close"), calls);
	}
}
