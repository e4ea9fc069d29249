/*
 * Robolectric tests that drive the whole game through the GameHost helper. They cover the
 * first-launch download of the game files, failure and cancellation of that download, a movie
 * fetched on demand by the script, and the purchase flow through BillingService.install. Dialogs
 * are checked through ShadowDialog, and time moves forward by frames or waitFor.
 */
package net.torrario.avg.nonoura_gp;

import static net.torrario.avg.nonoura_gp.GameHost.find;
import static net.torrario.avg.nonoura_gp.GameHost.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.SurfaceView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.BillingService;

/**
 * The jobs of the first-launch download from the stand-in server and of the purchase check with
 * the billing stand-in, through Avg as a player would.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndPurchaseTest {
	GameHost host = new GameHost();

	@After
	public void tearDown() {
		// install() replaces a shared service, so each test puts the default back for the tests
		// after it.
		BillingService.install(new BillingService());
	}

	File stored(String path) {
		return new File(host.avg.tstorage.storagePath + path);
	}

	void press(int button) {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.frames(3);
	}

	@Test
	public void firstStartDownloadsTheTrialFilesOnceAndTheTitleGoesOn() {
		host.start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		// A progress of 1 matches the one file that the download counter records.
		assertEquals(1, ((ProgressDialog)dialog).getProgress());
		assertFalse(dialog.isShowing());
		assertTrue(stored("bg/night.jpg").isFile());
		assertEquals(1, host.avg.globaldata.environment.getDownloadedFiles());
		assertTrue(host.avg.tmediaplayer.isPlaying(0));
		// Nothing listens on port 1 of the loopback address, so any new download attempt would
		// fail. The same progress dialog afterwards shows that the restart made no new download.
		host.serverURL = "http://127.0.0.1:1/";
		host.restart();
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertTrue(host.avg.tmediaplayer.isPlaying(0));
	}

	@Test
	public void withoutTheServerTheGameSaysSoAndEnds() {
		// With the server unreachable from the start, the game has to show the error dialog
		// instead of the title.
		host.serverURL = "http://127.0.0.1:1/";
		host.start();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.avg.isFinishing());
	}

	@Test
	public void cancellingTheDownloadEndsTheGame() throws Exception {
		// The socket accepts connections but never answers, so the download stays open until it is
		// cancelled.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			host.serverURL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			host.launch();
			ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			host.frames(3);
			// Cancelling keeps the download counter at 0, and the dialog that follows ends the
			// activity when confirmed.
			assertEquals(0, host.avg.globaldata.environment.getDownloadedFiles());
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(host.avg.isFinishing());
		}
	}

	@Test
	public void aMovieOnlyTheServerHoldsIsFetchedWhenTheScriptAsks() throws Exception {
		host.start();
		host.run("#movie op", "#title");
		// The movie is not present before the script asks for it, so the test waits until a
		// SurfaceView appears in the window.
		host.waitFor("the fetched movie", () -> find(host.avg.getWindow().getDecorView(), SurfaceView.class) != null);
		assertTrue(stored("op.dat").isFile());
		assertNotNull(find(host.avg.getWindow().getDecorView(), SurfaceView.class));
	}

	@Test
	public void purchaseIsRefusedByTheStandInAndTheGameStaysATrial() throws Exception {
		host.start();
		// The tap and then the dialog's positive button go through the purchase, which the default
		// BillingService turns down.
		host.tap(680, 340);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("購入できませんでした", ShadowToast.getTextOfLatestToast());
		assertFalse(host.avg.authentication.bought);
		// The pixel at (100, 30) staying close to (200, 0, 0) is the trial marking that the last
		// test expects to vanish after a purchase.
		assertTrue(near(host.pixel(100, 30), 200, 0, 0));
		assertTrue(host.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
		host.run("#set f1 1", "#buycheck x android", "#set f1 b", "#storedialog");
		// After these script lines, local flag 1 ends at 0 instead of the 1 set first, and a
		// dialog is left showing.
		assertEquals(0, host.avg.localdata.flags.getLocalFlag(1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(host.avg.authentication.bought);
	}

	@Test
	public void aConfirmedPurchaseDropsTheTrialLogoAndFetchesTheFullFiles() {
		// Overriding purchase to return true makes the same tap and confirm succeed.
		BillingService.install(new BillingService() {
			@Override
			public boolean purchase(String product) {
				return true;
			}
		});
		host.start();
		host.tap(680, 340);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.avg.authentication.bought);
		assertFalse(near(host.pixel(100, 30), 200, 0, 0));
		host.restart();
		assertTrue(stored("bg/ending.jpg").isFile());
		// After the restart, the second download adds the full-game files, so the counter goes
		// from 1 to 2.
		assertEquals(2, host.avg.globaldata.environment.getDownloadedFiles());
	}
}
