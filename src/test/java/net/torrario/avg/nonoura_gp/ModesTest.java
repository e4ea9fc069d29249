/*
 * Works the title's modes as a player would, with taps at canvas coordinates and taps on rows of
 * shown lists. The CG test first plays into the game, then opens CG mode to check that only a seen
 * row is enabled and that its page shows. The BGM test checks which asset plays on sound channel 0
 * before, during and after a picked track. The help test keeps the first-start help up through
 * GameHost.keepHelp. The album test reads AlbumData's index arithmetic directly.
 */
package net.torrario.avg.nonoura_gp;

import static net.torrario.avg.nonoura_gp.GameHost.find;
import static net.torrario.avg.nonoura_gp.GameHost.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of CG mode, BGM mode and the title help, through Avg as a player would.
 */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
	GameHost host;

	@Test
	public void cgModeOpensOnlySeenRowsAndShowsTheirPages() {
		host = new GameHost().start().waitMillis(500);
		host.tap(680, 428).tap(680, 252).waitMillis(1500);
		host.tap(400, 120).waitMillis(1000);
		host.tap(680, 384).tap(680, 208);
		ListView list = find(host.avg.getWindow().getDecorView(), ListView.class);
		// Row 0 is enabled and row 1 is not, after the play above has shown only the first row's
		// picture.
		assertTrue(list.getAdapter().isEnabled(0));
		assertFalse(list.getAdapter().isEnabled(1));
		host.tapRow(0);
		assertTrue(near(host.pixel(700, 100), 200, 120, 160));
		// A tap on the page takes its colour away while the title menu is still busy; the back key
		// then closes the mode and the title's colour shows at (605,105).
		host.tap(400, 240);
		assertFalse(near(host.pixel(700, 100), 200, 120, 160));
		assertTrue(host.avg.ttitlemenu.isBusy());
		host.back();
		assertFalse(host.avg.ttitlemenu.isBusy());
		assertTrue(near(host.pixel(605, 105), 22, 29, 55));
	}

	@Test
	public void bgmModePlaysATrackAndClosingBringsBackTheTitleMusic() throws Exception {
		host = new GameHost().start().waitMillis(500);
		// plays() matches the channel's data source against the asset's file offset, so this
		// checks the exact file, not only that something plays.
		assertTrue(host.plays(0, "bgm/title.snd"));
		host.tap(680, 252);
		// The BGM list has two rows; tapRow(1) also waits 600 ms before the channel is checked.
		assertEquals(2, find(host.avg.getWindow().getDecorView(), ListView.class).getCount());
		host.tapRow(1);
		assertTrue(host.plays(0, "bgm/main.snd"));
		// The first shown Button closes the mode, and the title track comes back on channel 0.
		host.tap(find(host.avg.getWindow().getDecorView(), Button.class));
		assertTrue(host.plays(0, "bgm/title.snd"));
	}

	@Test
	public void titleHelpShowsOnFirstStartClosesOnATapAndStaysClosed() {
		host = new GameHost();
		// With keepHelp set, start() does not tap the help away, so the test sees it and its
		// picture spans, and the title music is not yet playing.
		host.keepHelp = true;
		host.start();
		ExTextView help = find(host.avg.getWindow().getDecorView(), ExTextView.class);
		assertTrue(help.getText().toString().startsWith("遊び方"));
		assertTrue(((Spanned)help.getText()).getSpans(0, help.getText().length(), ImageSpan.class).length > 0);
		assertFalse(host.avg.tmediaplayer.isPlaying(0));
		host.tap(400, 240);
		assertNull(find(host.avg.getWindow().getDecorView(), ExTextView.class));
		assertTrue(host.avg.tmediaplayer.isPlaying(0));
		// restart() goes through start() again, and keepHelp is still set, so no tap hides the
		// help; its absence shows that the game remembers it was closed.
		host.restart();
		assertNull(find(host.avg.getWindow().getDecorView(), ExTextView.class));
	}

	@Test
	public void albumIndexesCountPagesAcrossRows() {
		host = new GameHost().start();
		AlbumData album = host.avg.albumdata;
		// There are two album rows, the second with two pages, so the first row has one page: page
		// 1 of row 1 has global index 1 + 1 = 2, and ev1, ev2 and ev3 take indexes 0, 1 and 2.
		assertEquals(2, album.getAlbumItemCount());
		assertEquals(2, album.getAlbumPageCount(1));
		assertEquals(2, album.getAlbumGlobalIndex(1, 1));
		assertEquals(2, album.getAlbumGlobalIndex("ev3"));
		assertEquals(0, album.getAlbumGlobalIndex("ev1"));
		// A name that is not in the album, such as room, gives -1; a page or a row past the end
		// gives null.
		assertEquals(-1, album.getAlbumGlobalIndex("room"));
		assertEquals("ev2", album.getAlbumFileName(1, 0));
		assertNull(album.getAlbumFileName(1, 2));
		assertNull(album.getAlbumFileName(5, 0));
		assertEquals("thum_ev2", album.getThumFileName(1));
	}
}
