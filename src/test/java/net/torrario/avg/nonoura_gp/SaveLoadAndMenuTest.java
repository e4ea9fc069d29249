/*
 * Plays into the opening script from the title and works save, load and the game menu as a player
 * would. setUp leaves each test on the title with the help gone. startGame presses the first title
 * item and passes messages with taps. menu() opens the game menu with the back key and taps the
 * button whose caption matches. Save and load slots are the rows of the shown list, picked with
 * tapRow. The last test saves LocalData and GlobalData to object streams and loads them back
 * without the screen.
 */
package net.torrario.avg.nonoura_gp;

import static net.torrario.avg.nonoura_gp.GameHost.find;
import static net.torrario.avg.nonoura_gp.GameHost.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of save and load and of the game menu, through Avg as a player would.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadAndMenuTest {
	GameHost host;
	Avg avg;

	@Before
	public void setUp() {
		host = new GameHost().start().waitMillis(500);
		avg = host.avg;
	}

	/** Start on the title, then through the first message to the given phase. */
	void startGame(int taps) {
		// The item at (680,120) starts the game; each later tap passes one message with two
		// seconds of frames, and two taps reach the first choice.
		host.tap(680, 120).waitMillis(1500);
		for (int i = 0; i < taps; i++)
			host.tap(400, 120).waitMillis(2000);
	}

	/** Opens the game menu with the back key and presses one of its buttons. */
	void menu(String caption) {
		host.back();
		// The menu is taken to be the parent of the first shown Button, and every child is cast to
		// Button. When no caption matches, nothing is tapped and the menu stays open.
		ViewGroup menu = (ViewGroup)find(avg.getWindow().getDecorView(), Button.class).getParent();
		for (int i = 0; i < menu.getChildCount(); i++)
			if (caption.equals(((Button)menu.getChildAt(i)).getText().toString()))
				host.tap(menu.getChildAt(i)).frames(3);
	}

	ListView shownList() {
		return find(avg.getWindow().getDecorView(), ListView.class);
	}

	@Test
	public void autosaveAtTheChoiceIsResumedFromContinue() {
		startGame(2);
		assertTrue(avg.tSelect.getVisible());
		// restart() destroys the activity and builds a new Avg, so the avg field is read again
		// from host.
		host.restart().waitMillis(500);
		avg = host.avg;
		// The title item at (680,164) opens the load list; row 0, the autosave made at the choice,
		// is enabled and row 1 is not.
		host.tap(680, 164);
		ListView list = shownList();
		assertTrue(list.getAdapter().isEnabled(0));
		assertFalse(list.getAdapter().isEnabled(1));
		// A tap on the disabled row leaves the save/load screen up; row 0 then loads back to the
		// choice with its pictures and music.
		host.tapRow(1);
		assertTrue(avg.tSaveLoad.getVisible());
		host.tapRow(0).waitMillis(1500);
		assertTrue(avg.tSelect.getVisible());
		assertTrue(near(host.pixel(700, 250), 150, 110, 80));
		assertTrue(near(host.pixel(400, 310), 194, 91, 105));
		assertTrue(avg.tmediaplayer.isPlaying(0));
	}

	@Test
	public void saveFromTheMenuThenTitleAndLoadResumesThere() {
		startGame(0);
		// Saving into row 2 and then loading row 2 from the title brings back the first message,
		// with its phase and background.
		menu("Save");
		host.tapRow(2);
		menu("Title");
		host.waitMillis(500);
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		host.tap(680, 164);
		host.tapRow(2).waitMillis(1500);
		assertEquals(Avg.PhaseMessageWait, avg.getPhase());
		assertEquals("【ミナ】\nおはよう。今日はいい天気だね。", avg.localdata.script.getMessage());
		assertTrue(near(host.pixel(700, 250), 150, 110, 80));
	}

	@Test
	public void skipShowsItsIconAndStopsAtAnUnreadMessage() {
		startGame(2);
		menu("Skip");
		// The skip icon shows red at (790,470). The tap at (400,200) picks a choice, and skip
		// stops at the first unread message after it.
		assertTrue(near(host.pixel(790, 470), 160, 30, 30));
		host.tap(400, 200).waitMillis(1000);
		assertFalse(avg.isSkip());
		assertEquals("【ミナ】\n公園に着いたね。", avg.localdata.script.getMessage());
		menu("Title");
		host.waitMillis(500);
		host.tap(680, 120).waitMillis(1500);
		// On a new game every message up to the choice has been read, so skip runs through to the
		// choice.
		menu("Skip");
		host.waitMillis(500);
		assertTrue(avg.tSelect.getVisible());
	}

	@Test
	public void autoAdvancesByItselfUntilATap() {
		// Auto speed is set before the game starts, so the running message uses it.
		avg.globaldata.environment.setAutoSpeed(2);
		startGame(0);
		menu("Auto");
		int icon = host.pixel(790, 470);
		// The auto icon counts as shown when its green channel exceeds its red channel by more
		// than 60.
		assertTrue(((icon >> 8) & 0xff) > ((icon >> 16) & 0xff) + 60);
		// Three seconds without taps are enough for auto to reach the choice, and the tap then
		// ends auto.
		host.waitMillis(3000);
		assertTrue(avg.tSelect.getVisible());
		host.tap(100, 100);
		assertFalse(avg.isAuto());
	}

	@Test
	public void windowOffHidesTheMessageUntilATap() {
		startGame(0);
		menu("Window off");
		assertFalse(avg.tMessage.meswin.getVisible());
		// With the window off, the background colour shows at (700,400) where the window was.
		assertTrue(near(host.pixel(700, 400), 90, 60, 40));
		host.tap(700, 200);
		assertTrue(avg.tMessage.meswin.getVisible());
		assertEquals(Avg.PhaseMessageWait, avg.getPhase());
	}

	@Test
	public void flowchartJumpsOnlyFromCellsWhoseFlagIsSet() {
		startGame(1);
		menu("Flowchart");
		host.waitMillis(500);
		ScrollView chart = find(avg.getWindow().getDecorView(), ScrollView.class);
		ViewGroup rows = (ViewGroup)chart.getChildAt(0);
		ImageView start = (ImageView)((ViewGroup)rows.getChildAt(0)).getChildAt(0);
		// The first cell of row 1 is not clickable because its flag is not set; the start cell of
		// row 0 jumps back to the first message of the initial script.
		assertFalse(((ViewGroup)rows.getChildAt(1)).getChildAt(0).isClickable());
		host.tap(start).waitMillis(1500);
		assertFalse(avg.tFlowChard.getVisible());
		assertEquals("initial", avg.localdata.script.getStatus().getName());
		assertEquals(Avg.PhaseMessageWait, avg.getPhase());
		assertEquals("【ミナ】\nおはよう。今日はいい天気だね。", avg.localdata.script.getMessage());
	}

	@Test
	public void configFromTheMenuChangesTheRunningMessageSpeed() {
		startGame(0);
		menu("Config");
		host.waitMillis(600);
		// Row 1 of the config list sets the message speed, and the Button closes the config. The
		// loop runs at most 100 frames while the script phase lasts, then checks that the new
		// speed holds and the message waits.
		host.tapRow(1);
		host.tap(find(avg.getWindow().getDecorView(), Button.class)).waitMillis(600);
		host.tap(400, 120);
		for (int i = 0; i < 100 && avg.getPhase() == Avg.PhaseScript; i++)
			host.frames(1);
		assertEquals(2, avg.globaldata.environment.getMessageSpeed());
		assertEquals(Avg.PhaseMessageWait, avg.getPhase());
	}

	@Test
	public void menuOffKeepsTheMenuClosed() throws IOException {
		// While #menu off is in force the back key shows no Button; after the tap the script
		// passes #menu on, and back opens the menu.
		host.run("#menu off", "one", "*", "#menu on", "two", "*");
		host.back();
		assertEquals(null, find(avg.getWindow().getDecorView(), Button.class));
		host.tap(400, 120).waitMillis(1000);
		host.back();
		assertTrue(avg.tGameMenuBeta.isBusy());
	}

	@Test
	public void localAndGlobalDataRoundTripAndFitNewFlagSizes() throws Exception {
		LocalData local = new LocalData("local", 10);
		local.flags.setLocalFlag(3, 42);
		local.script.getStatus().setName2("route_a");
		local.script.getStatus().setCounter(12);
		local.script.setSaveTitle("t");
		local.script.setMessage("m");
		local.image[2].setFileName("cg/girl.png");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		local.save(out);
		out.close();
		LocalData loaded = new LocalData("other", 10);
		// getStrings reads the saved header without loading it; index 2 holds the message, and a
		// LocalData of another name still reads the bytes.
		assertEquals("m", loaded.getStrings(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))[2]);
		loaded.load(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(42, loaded.flags.getLocalFlag(3));
		assertEquals(12, loaded.script.getStatus().getCounter());
		assertEquals("cg/girl.png", loaded.image[2].getFileName());

		GlobalData global = new GlobalData("global", 4, 2, 8, 8, 8, 11);
		global.flags.setGlobalFlag(3, 7);
		global.flags.setKidokuFlag(5, true);
		global.environment.setMessageSpeed(2);
		bytes = new ByteArrayOutputStream();
		out = new ObjectOutputStream(bytes);
		global.save(out);
		out.close();
		// fitted is built with sizes of 1, yet after load it gives back flag 3 and the read flags
		// and can read index settings.globalFlagSize - 1 as 0, so load takes its flag sizes from
		// avg.settings and not from the saved data.
		GlobalData fitted = new GlobalData("global", 1, 1, 1, 1, 1, 11);
		fitted.load(avg, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(7, fitted.flags.getGlobalFlag(3));
		assertEquals(0, fitted.flags.getGlobalFlag(avg.settings.globalFlagSize - 1));
		assertTrue(fitted.flags.getKidokuFlag(5));
		assertEquals(2, fitted.environment.getMessageSpeed());
	}
}
