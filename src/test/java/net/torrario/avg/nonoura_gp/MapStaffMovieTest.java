/*
 * Drives the route_b script through GameHost with taps at canvas coordinates, checking the phase,
 * the shown message and screen colours. setUp starts the program on the title, loads route_b,
 * switches to the script phase and taps past two messages, so every test begins on the first map.
 * throughTheMaps picks an item on each of the three maps to reach the falling stars and then the
 * staff roll. The movie tests hide the roll so that the script reaches its movie. Writing op.dat
 * into storage puts the movie where the game keeps its downloads, and GameHost's sound device
 * plays such a file for one second.
 */
package net.torrario.avg.nonoura_gp;

import static net.torrario.avg.nonoura_gp.GameHost.find;
import static net.torrario.avg.nonoura_gp.GameHost.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the maps, the staff roll, the falling stars and the movie, played from the example's
 * route_b.src through Avg.
 */
@RunWith(RobolectricTestRunner.class)
public class MapStaffMovieTest {
	GameHost host;
	Avg avg;

	@Before
	public void setUp() {
		// start() returns only once the title is up, and it taps away the first-start help, so no
		// help frame lies over the script.
		host = new GameHost().start();
		avg = host.avg;
		// The script is loaded before the phase switches, so the first script frames run route_b;
		// each tap at (400,120) then passes one message, with a second of frames after it.
		avg.tScript.loadScript("route_b");
		avg.setPhase(Avg.PhaseScript);
		host.waitMillis(1000).tap(400, 120).waitMillis(1000).tap(400, 120).waitMillis(1000);
	}

	/** Frames until a colour shows on the screen, or false after count frames. */
	boolean shows(int count, int r, int g, int b) {
		// Each pass runs one frame before it samples, so count is a limit on frames, not on
		// samples.
		for (int i = 0; i < count; i++) {
			Bitmap screen = host.frames(1).draw();
			// Only every fourth pixel in each direction is tested, about one in sixteen, so a
			// patch of the colour narrower than four pixels can be missed; near() allows a
			// difference of up to 11 in each channel.
			for (int y = 0; y < screen.getHeight(); y += 4)
				for (int x = 0; x < screen.getWidth(); x += 4)
					if (near(screen.getPixel(x, y), r, g, b))
						return true;
		}
		return false;
	}

	/** Picks the items of the three maps and taps the message after the falling stars. */
	void throughTheMaps() {
		// The taps at (240,300), (600,300) and (400,300) pick the items of the first, second and
		// third map in turn; the last wait of 3000 ms lets the stars fall before the tap on their
		// message.
		host.tap(240, 300).waitMillis(500).tap(600, 300).waitMillis(500).tap(400, 300).waitMillis(3000);
		host.tap(400, 120);
	}

	@Test
	public void mapItemsShowADisabledOneIgnoresTapsAndAnEnabledOneJumps() {
		assertEquals(Avg.PhaseMap, avg.getPhase());
		assertTrue(near(host.pixel(240, 300), 220, 80, 120));
		assertTrue(near(host.pixel(600, 300), 22, 44, 81));
		// The item at (600,300) is drawn in the dark colour checked above, and a tap on it leaves
		// the phase at map; the item at (240,300) jumps to the next map, which shows as the colour
		// at (700,100) while the phase stays map.
		host.tap(600, 300);
		assertEquals(Avg.PhaseMap, avg.getPhase());
		host.tap(240, 300).waitMillis(500);
		assertEquals(Avg.PhaseMap, avg.getPhase());
		assertTrue(near(host.pixel(700, 100), 110, 150, 200));
	}

	@Test
	public void presetMapsZeroAndOneJumpToTheirLabelsAndTheStarsFall() {
		host.tap(240, 300).waitMillis(500);
		host.tap(600, 300).waitMillis(500);
		assertEquals(Avg.PhaseMap, avg.getPhase());
		assertTrue(near(host.pixel(700, 250), 150, 110, 80));
		host.tap(400, 300);
		// The star colour has up to 60 frames to appear; after 3000 ms more the stars' message is
		// the current one.
		assertTrue(shows(60, 255, 220, 60));
		host.waitMillis(3000);
		assertEquals("流れ星だ。", avg.localdata.script.getMessage());
	}

	@Test
	public void staffRollScrollsInItsColourThenTheScriptGoesOn() {
		throughTheMaps();
		assertEquals(Avg.PhaseStaffRoll, avg.getPhase());
		// The roll's colour has up to 200 frames to show; after that, waitFor runs frames in real
		// time because the movie fetch goes over the network.
		assertTrue(shows(200, 255, 224, 128));
		host.waitFor("the script to go on through the fetched movie to the title", () -> avg.getPhase() == Avg.PhaseTitle);
	}

	@Test
	public void movieShowsOverTheGameAndTheScriptGoesOnAtItsEnd() throws Exception {
		// The movie file is in storage before the maps are played, so the script finds it when it
		// reaches the movie.
		File movie = new File(avg.tstorage.storagePath + "op.dat");
		try (FileOutputStream out = new FileOutputStream(movie)) {
			out.write(new byte[] { 0, 0, 0, 24 });
		}
		throughTheMaps();
		// The staff roll is hidden here so that the next frames reach the movie view.
		avg.tStaffRoll.hide();
		host.frames(5);
		TMovie.TMovieView view = find(avg.getWindow().getDecorView(), TMovie.TMovieView.class);
		assertNotNull(view);
		assertEquals(Avg.PhaseScript, avg.getPhase());
		// the surface made again, as after a return from the background: the same player goes on
		Object player = ReflectionHelpers.getField(view, "mediaPlayer");
		view.surfaceCreated(view.getHolder());
		host.frames(2);
		// assertSame compares identity, so a new player for the same file would fail here.
		assertSame(player, ReflectionHelpers.getField(view, "mediaPlayer"));
		// The movie lasts one second on GameHost's sound device, so 2000 ms covers its end, after
		// which no SurfaceView is shown and the phase is title.
		host.waitMillis(2000);
		assertNull(find(avg.getWindow().getDecorView(), SurfaceView.class));
		assertEquals(Avg.PhaseTitle, avg.getPhase());
	}

	@Test
	public void aMovieThatCannotBeOpenedEndsAndTheScriptGoesOn() throws Exception {
		File movie = new File(avg.tstorage.storagePath + "op.dat");
		try (FileOutputStream out = new FileOutputStream(movie)) {
			out.write(new byte[] { 0, 0, 0, 24 });
		}
		// Robolectric throws this IOException when the player is given the movie's path as its
		// data source, so the movie fails to open and the script has to go on by itself.
		ShadowMediaPlayer.addException(DataSource.toDataSource(movie.getPath()), new IOException("corrupt"));
		throughTheMaps();
		avg.tStaffRoll.hide();
		host.waitFor("the script to go on to the title after the movie fails", () -> avg.getPhase() == Avg.PhaseTitle);
		assertNull(find(avg.getWindow().getDecorView(), SurfaceView.class));
	}

	@Test
	public void aMovieThatCannotBeHadIsPassedOver() {
		// No op.dat is written in this test, and the server address points to port 1 on loopback,
		// where the fetch is expected to fail.
		avg.settings.serverURL = "http://127.0.0.1:1/";
		throughTheMaps();
		avg.tStaffRoll.hide();
		host.waitFor("the script to pass over the movie to the title", () -> avg.getPhase() == Avg.PhaseTitle);
		assertNull(find(avg.getWindow().getDecorView(), SurfaceView.class));
	}
}
