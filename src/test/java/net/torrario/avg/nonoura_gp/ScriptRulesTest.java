/*
 * Checks the rules that the scripted jobs rest on, mostly through the running program. Many tests
 * pass script lines to host.run, which saves them as script/test.src in storage, loads that script
 * and switches to the script phase. They then check flags, the phase, the message or screen
 * colours after a few frames. runToEnd adds a line that sets f9 and waits for it, so each call
 * returns only after its script's last line. The tests of expressions, name lines and storage call
 * TScript, TString, ExUtils and TStorage directly.
 */
package net.torrario.avg.nonoura_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: expressions, flags and jumps, choice masks, read flags, name lines,
 * where game files are looked up, and the layers, wipes and message window that scripts drive.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRulesTest {
	GameHost host;
	Avg avg;

	@Before
	public void setUp() {
		host = new GameHost().start();
		avg = host.avg;
	}

	@Test
	public void expressionsFollowPriorityBracketsAndOperandOrder() {
		avg.localdata.flags.setLocalFlag(1, 4);
		// With f1 = 4: f1*2 is 8, (f1+1)*2 is 10, and 5-f1 is 1, which shows the operands keep
		// their order.
		assertEquals(8, avg.tScript.getExpression("f1*2"));
		assertEquals(10, avg.tScript.getExpression("(f1+1)*2"));
		assertEquals(1, avg.tScript.getExpression("5-f1"));
		// 3-1-4 groups from the left, (3-1)-4 = -2, and f1*-2 takes the minus as unary, giving -8.
		assertEquals(-2, avg.tScript.getExpression("3-1-4"));
		assertEquals(-8, avg.tScript.getExpression("f1*-2"));
		assertTrue(avg.tScript.checkExpression("f1==4&&!f2"));
		assertFalse(avg.tScript.checkExpression("f1<3||f1>4"));
		// both operands of || and && come off the stack, whichever decides
		assertEquals(6, avg.tScript.getExpression("5+(0||1)"));
		assertEquals(5, avg.tScript.getExpression("5+(1&&0)"));
		// (0||f1) yields 1, not f1's value 4, since 2*1 == 2 holds.
		assertTrue(avg.tScript.checkExpression("2*(0||f1)==2"));
	}

	@Test
	public void ifBlocksPassOverOneLineIfsAndAGotoWithoutTargetWaits() throws IOException {
		// f1 is 0, so the block under #if f1==1 is passed over. The one-line #if with a target
		// opens no block, so the #endif closes the outer one and f4 is set. #goto nowhere has no
		// label, so the script stays in its phase and f5 is never set.
		host.run("#if f1==1", "#if f2==0 skip", "#set f3 1", "#endif", "#set f4 1", "#label skip", "#goto nowhere",
				"#set f5 1");
		assertEquals(0, avg.localdata.flags.getLocalFlag(3));
		assertEquals(1, avg.localdata.flags.getLocalFlag(4));
		host.frames(3);
		assertEquals(Avg.PhaseScript, avg.getPhase());
		assertEquals(0, avg.localdata.flags.getLocalFlag(5));
	}

	@Test
	public void flagCommandsWriteTheirKindsAndBuiltInValuesStayReadOnly() throws IOException {
		// f1 goes 7, then 10, f2 copies the 10, and #div f1 0 leaves f1 at 0. w1 is local flag
		// localFlagSize + 1, s2 is global flag 2, and t3 is title menu flag 3. The #if then jumps
		// over #set f3, and #set f4 b writes 0 into f4.
		host.run("#set f1 7", "#add f1 3", "#set f2 f1", "#div f1 0", "#set w1 5", "#set s2 9", "#set t3 1", "#set b 1",
				"#if w1==5&&f1==0 done", "#set f3 1", "#label done", "#set f4 b");
		assertEquals(0, avg.localdata.flags.getLocalFlag(1));
		assertEquals(10, avg.localdata.flags.getLocalFlag(2));
		assertEquals(5, avg.localdata.flags.getLocalFlag(avg.settings.localFlagSize + 1));
		assertEquals(9, avg.globaldata.flags.getGlobalFlag(2));
		assertTrue(avg.globaldata.flags.getTitleMenuFlag(3));
		assertEquals(0, avg.localdata.flags.getLocalFlag(3));
		assertEquals(0, avg.localdata.flags.getLocalFlag(4));
	}

	@Test
	public void choiceMasksHideAndDisableChoices() throws IOException {
		// The choice at y 310 is hidden, so it has no index. A tap on the one at y 270 leaves the
		// choice up, and the one at y 210 jumps to label a and records select flag 0 as 1.
		host.run("#fselect 5 1 a b c", "A", "B", "C", "#label a", "#set f1 1", "#label c", "#set f2 1");
		assertTrue(avg.tSelect.getVisible());
		assertEquals(-1, avg.tSelect.getIndex(400, 310));
		host.tap(400, 270);
		assertTrue(avg.tSelect.getVisible());
		host.tap(400, 210);
		assertFalse(avg.tSelect.getVisible());
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
		assertEquals(1, avg.globaldata.flags.getSelectFlag(0));
	}

	@Test
	public void memoryModeShowsOnlyTheChoicesTakenBefore() throws IOException {
		host.write("script/test.src", "#select a b\nA\nB\n#label a\n#label b\n");
		// Only the choice recorded in select flag 0 is shown in the memory scene, at y 240, and y
		// 210 hits no choice.
		avg.globaldata.flags.addSelectFlag(0, 1);
		avg.memoryScriptFile = "test";
		avg.setPhase(Avg.PhaseMemoryScene);
		host.frames(3);
		assertTrue(avg.tSelect.getVisible());
		assertEquals(0, avg.tSelect.getIndex(400, 240));
		assertEquals(-1, avg.tSelect.getIndex(400, 210));
	}

	@Test
	public void readMessagesAreSkippedAndAnUnreadOneStopsTheSkip() throws IOException {
		// Passing "one" sets read flag 5. On the second run skip passes the read "one", and the
		// message after it takes flag 6 and stops the skip.
		host.run("#kidoku 5", "one", "*", "#title");
		host.tap(400, 120).frames(3);
		assertTrue(avg.globaldata.flags.getKidokuFlag(5));
		host.run("#kidoku 5", "one", "*", "two", "*");
		avg.setSkipFlag(true);
		host.frames(10);
		assertTrue(avg.globaldata.flags.getKidokuFlag(6));
		assertFalse(avg.isSkip());
		assertEquals("two", avg.localdata.script.getMessage());
		// A * line with trailing spaces still ends the message, so the tap sets read flag 8.
		host.run("#kidoku 8", "three", "*       ");
		host.tap(400, 120).frames(3);
		assertTrue(avg.globaldata.flags.getKidokuFlag(8));
	}

	/** Runs a script and waits until it has set f9. */
	void runToEnd(String... lines) throws IOException {
		// copyOf pads the array with one null, which the f9 line fills; f9 is cleared afterwards
		// so the next call waits again.
		String[] all = java.util.Arrays.copyOf(lines, lines.length + 1);
		all[lines.length] = "#set f9 1";
		host.run(all).waitFor("the script's last line", () -> avg.localdata.flags.getLocalFlag(9) == 1);
		avg.localdata.flags.setLocalFlag(9, 0);
	}

	@Test
	public void layerFadesAndZoomsOutlastAWipeAndTheShutterRevealsTheEdges() throws IOException {
		// The 3000 ms fade and zoom are still running after the second flash wipe and the script's
		// last line.
		runToEnd("#bg room", "#cg 0 girl 280 80", "#wipe flash", "#alpha cg 0 0 3000", "#zoom cg 0 2 3000", "#wipe flash");
		assertTrue(avg.tcanvas.isCGAlpha(0));
		assertTrue(avg.tcanvas.isCGZoom(0));
		runToEnd("#clearcg all", "#bg street", "#wipe vshutter");
		host.waitFor("the shutter's end", () -> !avg.tcanvas.isWipe());
		// Once the vertical shutter ends, the new background's colour shows at both side edges, x
		// 5 and x 795.
		assertTrue(GameHost.near(host.pixel(5, 100), 30, 60, 110));
		assertTrue(GameHost.near(host.pixel(795, 100), 30, 60, 110));
	}

	@Test
	public void novelWindowFadesWholeInAndOutEvenWhenAWipeFollowsOrEffectsAreOff() throws IOException {
		runToEnd("#mesmode novel", "#mes on", "#bg room", "#wipe fade");
		host.waitMillis(1000);
		assertTrue(GameHost.near(host.pixel(400, 400), 10, 20, 37));
		runToEnd("#mes off", "#bg room", "#wipe fade");
		host.waitMillis(1000);
		assertFalse(avg.tMessage.meswin.getVisible());
		runToEnd("#mes on", "#wait 500", "#mes off", "#wait 500");
		// With effects off, the novel window appears and disappears by the time the script's last
		// line has run, without waiting frames.
		avg.globaldata.environment.setEffectMode(false);
		runToEnd("#mes on");
		assertTrue(GameHost.near(host.pixel(400, 400), 10, 20, 37));
		runToEnd("#mes off");
		assertFalse(avg.tMessage.meswin.getVisible());
	}

	@Test
	public void nameLineGoesToTheNamePlateOrStaysInlineInNovelMode() {
		Paint paint = new Paint();
		TString window = new TString("【ミナ】\nこんにちは", 24, 26, paint);
		assertEquals("ミナ", window.getName());
		// The two-character name ミナ measures 52, and the first character handed out is こ, after
		// the name line.
		assertEquals(52, window.getNameWidth(true));
		TCharacter first = window.getCharacter(paint);
		assertEquals('こ', first.character);
		assertFalse(first.isName);
		// With no newline after the closing bracket, the name stays in the text: three calls give
		// the bracketed name, the fourth gives … as the ex_leader image, and the fifth gives null.
		TString novel = new TString("【A】…", 24, 26, paint);
		assertTrue(novel.getCharacter(paint).isName);
		assertEquals(24, novel.getCharacter(paint).pitch);
		novel.getCharacter(paint);
		TCharacter ex = novel.getCharacter(paint);
		assertFalse(ex.isName);
		assertEquals("ex_leader", ex.excharacter);
		assertNull(novel.getCharacter(paint));
		assertEquals("", new TString("plain", 24, 26, paint).getName());
		// convertTag escapes <, turns the newline into <br> and turns … into an img tag naming
		// ex_leader.
		assertEquals("a&lt;b<br><img src=\"ex_leader\">", ExUtils.convertTag("a<b\n…"));
	}

	@Test
	public void storageReadsDownloadedFilesBeforeAssetsAndDrawablesByBareName() throws IOException {
		// The packaged initial.src is read until a file of the same path is written to storage,
		// which then wins; a path found in neither gives null.
		assertEquals("; 例のゲーム：最初のシナリオ", avg.tstorage.loadScript("script/initial.src").get(0));
		host.write("script/initial.src", "downloaded\n");
		assertEquals("downloaded", avg.tstorage.loadScript("script/initial.src").get(0));
		assertNull(avg.tstorage.loadScript("script/none.src"));
		// meswin is found by its bare name without a folder or extension, and the pack lookup
		// gives 0 for a present file and 2 for a missing one.
		assertEquals(760, avg.tstorage.loadImage("meswin").getWidth());
		assertNotNull(avg.tstorage.loadImage("bg/room.jpg"));
		assertNull(avg.tstorage.loadImage("bg/none.jpg"));
		assertEquals(0, avg.tstorage.isFileExistsPack("cg/girl.png"));
		assertEquals(2, avg.tstorage.isFileExistsPack("cg/none.png"));
		assertNull(new net.torrario.avg.framework.Drawable(avg).getDrawableImage("none", 1f));
	}
}
