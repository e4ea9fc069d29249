package net.torrario.avg.nonoura_gp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import server.GameServer;

/**
 * The host's part under Robolectric: a display that draws a frame every tick, a touch screen, a
 * back key, and a sound device that plays any file for one second.
 */
class GameHost {
	ActivityController<Avg> controller;
	/** The stand-in game server that the tests share, on a free loopback port. */
	private static com.sun.net.httpserver.HttpServer server;
	/** false: the program keeps the server address of its settings. */
	boolean ownServer = true;
	/** Server address for the program; null: the shared stand-in. */
	String serverURL;

	static String sharedServer() {
		try {
			if (server == null)
				server = GameServer.start(new File("stubs/server/files"), 0);
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each frame also takes its real time, so that the game runs at its pace for a person watching. */
	boolean realTime;
	/** Leaves the first-start help frame up instead of tapping it away. */
	boolean keepHelp;
	Avg avg;
	private Bitmap screen;
	private java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();

	/** Launches the program: it starts its title, and on a first start its download. */
	GameHost launch() {
		// Robolectric's looping player doubles its pending events on every loop, so packaged
		// sounds last ten minutes; files the game fetched (the movie) last one second.
		java.util.Set<DataSource> assets = new java.util.HashSet<DataSource>();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			assets.add(DataSource.toDataSource("offset " + offset));
			return "offset " + offset;
		});
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(assets.contains(source) ? 600000 : 1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(Avg.class).create();
		avg = controller.get();
		if (ownServer)
			avg.settings.serverURL = serverURL != null ? serverURL : sharedServer();
		controller.start().postCreate(null).resume().visible();
		return frames(3);
	}

	/** Launches the program and waits until its title is up, however long the network takes. */
	GameHost start() {
		launch().waitFor("the title after any first-start download: its music, its help frame or the word "
				+ "that the download failed", () -> {
			android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			return avg.tmediaplayer.isPlaying(0) || avg.ttitlemenu.isBusy()
					|| dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
		});
		if (avg.ttitlemenu.isBusy() && !keepHelp)
			tap(400, 240);
		return this;
	}

	/** Runs frames until the program reaches a state; fails after a minute of real time. */
	GameHost waitFor(String state, BooleanSupplier reached) {
		long end = System.nanoTime() + 60_000_000_000L;
		while (!reached.getAsBoolean()) {
			if (System.nanoTime() > end)
				throw new AssertionError("waited a minute for " + state);
			frames(1);
		}
		return this;
	}

	/** Restarts the program, as the player closing and opening it again. */
	GameHost restart() {
		controller.pause().stop().destroy();
		return start();
	}

	GameHost frames(int count) {
		for (int i = 0; i < count; i++) {
			waitForNetwork();
			if (realTime)
				sleep(Avg.TickMillis);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Avg.TickMillis));
			showMovie();
			draw();
		}
		return this;
	}

	GameHost waitMillis(long ms) {
		return frames((int)(ms / Avg.TickMillis) + 1);
	}

	/** The network works in real time: a frame lasts a little real time while a fetch is under way. */
	private void waitForNetwork() {
		if (avg.tHttp.isBusy() || avg.tDownloadFiles2.isBusy())
			sleep(10);
	}

	/** Real time, which Robolectric's SystemClock.sleep does not take. */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The device's video part: it makes the movie view's surface and reports the video's size. */
	private void showMovie() {
		TMovie.TMovieView view = find(avg.getWindow().getDecorView(), TMovie.TMovieView.class);
		if (view == null)
			return;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		if (view.getStatus() == TMovie.TMovieView.StatusNone)
			for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks()))
				callback.surfaceCreated(holder);
		for (android.media.MediaPlayer player : players)
			if (view.getStatus() == TMovie.TMovieView.StatusPlayStart
					&& shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARED) {
				shadowOf(player).invokePreparedListener();
				view.onVideoSizeChanged(player, 800, 480);
			}
	}

	/** Draws the window as the display would, which also runs the views' animations. */
	Bitmap draw() {
		View decor = avg.getWindow().getDecorView();
		// the display's frame clock, which the views' animations read
		Object attachInfo = org.robolectric.util.ReflectionHelpers.getField(decor, "mAttachInfo");
		org.robolectric.util.ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		if (screen == null)
			screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(screen));
		return screen;
	}

	/** Writes a file where the game keeps what it downloads. */
	File write(String path, String text) throws IOException {
		File file = new File(avg.tstorage.storagePath + path);
		file.getParentFile().mkdirs();
		try (java.io.FileWriter out = new java.io.FileWriter(file)) {
			out.write(text);
		}
		return file;
	}

	/** Runs a script from there, as the game runs one it has fetched. */
	GameHost run(String... lines) throws IOException {
		write("script/test.src", String.join("\n", lines) + "\n");
		avg.tScript.loadScript("test");
		avg.setPhase(Avg.PhaseScript);
		return frames(3);
	}

	/** A tap at canvas coordinates. */
	GameHost tap(int x, int y) {
		TScreenStatus tss = avg.tScreenStatus;
		float sx = tss.left + x * tss.magnification, sy = tss.top + y * tss.magnification;
		long down = SystemClock.uptimeMillis();
		avg.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, sx, sy, 0));
		frames(3);
		avg.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, sx, sy, 0));
		return frames(3);
	}

	/** Whether a sound channel plays the given asset. */
	boolean plays(int ch, String asset) throws IOException {
		android.media.MediaPlayer player = avg.tmediaplayer.players[ch];
		try (android.content.res.AssetFileDescriptor fd = avg.getAssets().openFd(asset)) {
			return player != null && player.isPlaying()
					&& shadowOf(player).getDataSource().equals(DataSource.toDataSource("offset " + fd.getStartOffset()));
		}
	}

	GameHost key(int keyCode) {
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		return frames(3);
	}

	GameHost back() {
		return key(KeyEvent.KEYCODE_BACK);
	}

	/** Colour of the screen at canvas coordinates. */
	int pixel(int x, int y) {
		TScreenStatus tss = avg.tScreenStatus;
		return draw().getPixel((int)(tss.left + x * tss.magnification), (int)(tss.top + y * tss.magnification));
	}

	/** A tap in the middle of a view on the screen. */
	GameHost tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		TScreenStatus tss = avg.tScreenStatus;
		return tap((int)((at[0] + view.getWidth() / 2 - tss.left) / tss.magnification),
				(int)((at[1] + view.getHeight() / 2 - tss.top) / tss.magnification));
	}

	/** A tap on a row of a shown list. */
	GameHost tapRow(int position) {
		ListView list = find(avg.getWindow().getDecorView(), ListView.class);
		return tap(list.getChildAt(position - list.getFirstVisiblePosition())).waitMillis(600);
	}

	/** The first shown view of a type, or null. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown())
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				T found = find(((ViewGroup)view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Whether a screen colour is close to r, g, b. */
	static boolean near(int color, int r, int g, int b) {
		return Math.abs(((color >> 16) & 0xff) - r) < 12 && Math.abs(((color >> 8) & 0xff) - g) < 12
				&& Math.abs((color & 0xff) - b) < 12;
	}

	void save(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			draw().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
