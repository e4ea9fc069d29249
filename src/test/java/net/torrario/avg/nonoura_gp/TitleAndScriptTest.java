/*
 * Plays the game activity under Robolectric through GameHost, as a player would: it taps screen
 * points, waits in milliseconds, then checks the script phase, pixel colours, flags and saved
 * settings. Each test gets a new host from setUp. The button arrays feed tap, and tapUntil moves
 * the script forward by tapping the message area.
 */
package net.torrario.avg.nonoura_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.torrario.avg.nonoura_gp.GameHost.near;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the title screen and the script, played through Avg as a player would.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleAndScriptTest {
	/**
	 * Each array is an {x, y} tap point. End and Return share one point, so which button a tap
	 * hits depends on the page that is showing.
	 */
	static final int[] Start = { 680, 120 }, Config = { 680, 296 }, End = { 680, 384 }, Extra = { 680, 428 },
			Memory = { 680, 208 }, Start1 = { 680, 252 }, Return = { 680, 384 };
	GameHost host;

	@Before
	public void setUp() {
		host = new GameHost().start().waitMillis(500);
	}

	GameHost tap(int[] point) {
		return host.tap(point[0], point[1]);
	}

	/** Taps through messages until the script reaches the given phase or the tries run out. */
	void tapUntil(int phase, int tries) {
		// The phase is checked before each tap, so the loop stops as soon as the phase matches. If
		// the tries run out it returns quietly and leaves the failure to the caller's assert.
		for (int i = 0; i < tries && host.avg.getPhase() != phase; i++)
			host.tap(400, 120).waitMillis(600);
	}

	@Test
	public void titleShowsBackgroundButtonsTrialLogoAndPlaysBGM() {
		assertEquals(Avg.PhaseTitle, host.avg.getPhase());
		assertTrue(near(host.pixel(300, 250), 240, 200, 90));
		assertTrue(near(host.pixel(100, 30), 200, 0, 0));
		assertTrue(near(host.pixel(605, 105), 22, 29, 55));
		assertTrue(host.avg.tmediaplayer.isPlaying(0));
	}

	@Test
	public void startPlaysTheExampleThroughChoiceCallAndNovelModeBackToTitle() {
		tap(Start).waitMillis(1500);
		assertTrue(near(host.pixel(700, 250), 150, 110, 80));
		assertTrue(near(host.pixel(280, 300), 220, 80, 120));
		assertEquals(Avg.PhaseMessageWait, host.avg.getPhase());
		assertTrue(near(host.pixel(40, 320), 200, 120, 40));
		host.tap(400, 120).waitMillis(2000);
		assertTrue(near(host.pixel(280, 300), 150, 110, 80));
		assertTrue(near(host.pixel(400, 250), 194, 91, 105));
		tapUntil(Avg.PhaseSelect, 3);
		assertTrue(host.avg.tSelect.getVisible());
		// The choice sits at y=200, below the usual message tap point, and picking it must set
		// local flag 1 to 1.
		host.tap(400, 200).waitMillis(1500);
		assertFalse(host.avg.tSelect.getVisible());
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(1));
		assertTrue(near(host.pixel(700, 100), 110, 150, 200));
		host.tap(400, 120).waitMillis(1500);
		assertTrue(near(host.pixel(100, 300), 60, 120, 220));
		host.tap(400, 120).waitMillis(1500);
		assertEquals(1, host.avg.tMessage.meswin.getMode());
		assertEquals(Avg.PhaseMessageWait, host.avg.getPhase());
		tapUntil(Avg.PhaseTitle, 4);
		assertEquals(Avg.PhaseTitle, host.avg.getPhase());
	}

	@Test
	public void configToggleIsKeptAfterRestart() {
		int speed = host.avg.globaldata.environment.getMessageSpeed();
		tap(Config).waitMillis(600);
		host.tapRow(1);
		host.restart();
		// Each tap on row 1 steps the speed through three values: a start of 2 gives (2+1)%3 = 0.
		// Reading it after restart shows the value was stored.
		assertEquals((speed + 1) % 3, host.avg.globaldata.environment.getMessageSpeed());
	}

	@Test
	public void configWithTheOtherMenuOnStillEndsInHelp() {
		host.avg.settings.otherMenuUse = true;
		tap(Config).waitMillis(600);
		ListView list = GameHost.find(host.avg.getWindow().getDecorView(), ListView.class);
		// With the other menu on, help is the last row, so the index is count - 1.
		list.performItemClick(null, list.getCount() - 1, 0);
		android.content.Intent help = org.robolectric.Shadows.shadowOf(host.avg).getNextStartedActivity();
		assertEquals(host.avg.settings.helpURL, help.getDataString());
	}

	@Test
	public void memoryModeReplaysAnUnlockedSceneAndReturnsToTheList() {
		tap(Start).waitMillis(1500);
		host.tap(400, 120).waitMillis(600);
		// The restart after the first message checks that the unlock outlived the session.
		host.restart().waitMillis(500);
		tap(Extra);
		tap(Memory).waitMillis(600);
		ListView list = GameHost.find(host.avg.getWindow().getDecorView(), ListView.class);
		assertTrue(list.getAdapter().isEnabled(0));
		assertFalse(list.getAdapter().isEnabled(1));
		// Row 1 is disabled, so tapping it must leave the game on the title.
		host.tapRow(1);
		assertEquals(Avg.PhaseTitle, host.avg.getPhase());
		host.tapRow(0);
		host.waitMillis(1500);
		assertTrue(host.avg.isMemorymodeFlag());
		tapUntil(Avg.PhaseTitle, 3);
		host.waitMillis(600);
		assertTrue(host.avg.tmemorymode.getVisibility());
	}

	@Test
	public void returnLeavesTheExtraPageAndEndFinishes() {
		tap(Extra);
		// Return goes back from the Extra page, so the next tap on that same point hits End.
		tap(Return);
		tap(End);
		assertTrue(host.avg.isFinishing());
	}

	@Test
	public void start1RunsItsScript() {
		tap(Extra);
		tap(Start1).waitMillis(1500);
		assertEquals("start1", host.avg.localdata.script.getStatus().getName());
		assertTrue(near(host.pixel(700, 100), 200, 120, 160));
	}

	@Test
	public void backOnPageZeroFinishesAndATapShowsTheTouchEffect() {
		// This tap lands on title page zero, away from the buttons, and should still raise touch
		// effect 0.
		host.tap(300, 250);
		assertTrue(host.avg.tTouchEffect.effect[0].visible);
		host.back();
		assertTrue(host.avg.isFinishing());
	}
}
