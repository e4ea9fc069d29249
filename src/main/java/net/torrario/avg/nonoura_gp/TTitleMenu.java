/*
 * Runs the title screen as a phase machine that is ticked once per frame. The constructor reads
 * button bitmaps, positions and enable flags from an XML resource. initialize() picks the
 * background, music and sound effect from global flags and resets per-game state. tick() then
 * moves through a one-time download check, an optional help frame and music start into the idle
 * loop. In that loop, touches on buttons become menu actions or hand input to the CG, BGM or
 * memory sub-screens until they report they are done. render() draws only the buttons whose flag
 * is set and that belong to the current page. Call start() or restart() first, because phase stays
 * PNone until initialize() runs.
 */
package net.torrario.avg.nonoura_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu {
	/**
	 * Phase values for tick(). The switch does no work for PNone, PTick2 or PCheckDownLoadWait,
	 * and none for the value -1 that is set while the abort dialog is open, so only the focus
	 * reset and back-key consumption happen in those phases.
	 */
	private static final int PNone = 0;
	private static final int PInitialize = 1;
	private static final int PCheckDownLoad = 2;
	private static final int PCheckDownLoadWait = 3;
	private static final int PLoadBGM = 4;
	private static final int PTick = 5;
	private static final int PTick2 = 6;
	private static final int PTickCGMode = 7;
	private static final int PTickBGMMode = 8;
	private static final int PTickMemoryMode = 9;
	private static final int PEnd = 10;
	private static final int PTitleHelpMode = 100;

	/**
	 * Modes for start(). ModeMemoryMode makes the first PTick open the memory screen directly.
	 * ModeStart1 makes the next start() keep the cursor, page and mode instead of resetting them.
	 */
	public static final int ModeNormal = 0;
	public static final int ModeMemoryMode = 1;
	public static final int ModeStart1 = 2;

	/**
	 * Each menu index is both a slot in items and a title menu flag number; MenuBufferCount is the
	 * array size.
	 */
	public static final int MenuStart = 0;
	public static final int MenuContinue = 1;
	public static final int MenuCGMode = 2;
	public static final int MenuBGMMode = 3;
	public static final int MenuMemoryMode = 4;
	public static final int MenuConfig = 5;
	public static final int MenuSite = 6;
	public static final int MenuEnd = 7;
	public static final int MenuExtra = 8;
	public static final int MenuReturn = 9;
	public static final int MenuStart1 = 10;
	public static final int MenuBufferCount = 11;

	/**
	 * Maps a menu index to a name. Any index below MenuBufferCount returns its entry, a larger one
	 * returns null, and a negative index throws ArrayIndexOutOfBoundsException.
	 */
	public String getFlagName(int flag){
		String [] str = {
		"Start",
		"Continue",
		"CGMode",
		"BGMMode",
		"MemoryMode",
		"Config",
		"Site",
		"End",
		"Extra",
		"Return",
		"Start1",
		};
		if(flag < MenuBufferCount){
			return str[flag];
		}
		return null;
	}

	private Context context;
	private int phase;
	private int mode;
	private int selected;
	/**
	 * 0 is the main page and 1 the extra page; checkButton uses it to choose which buttons are
	 * drawn and can be touched.
	 */
	private int page;
	/**
	 * False until the first PInitialize tick has run the file check; later initializations skip
	 * straight to music or help.
	 */
	private boolean checkDownLoad = false;
	private Bitmap bg = null;
	private Bitmap trial = null;
	/**
	 * bgm is replaced by bgm2 when the background flag is 1. se is a base name that initialize()
	 * turns into se2.
	 */
	private String bgm = null;
	private String bgm2 = null;
	private String se = null;
	private String se2 = null;
	/**
	 * Slots stay null for any menu tag the XML does not contain, so every loop checks for null.
	 */
	private TMenu[] items;

	private TVIEW tview;

	/**
	 * One button. Its bitmap holds two equal-width frames side by side, normal on the left and
	 * focused on the right, so the button is half the bitmap wide.
	 */
	class TMenu {
		private Bitmap image;
		private int x;
		private int y;
		private boolean visible;
		private boolean focus;

		TMenu(Bitmap i, int x, int y) {
			image = i;
			this.x = x;
			this.y = y;
			visible = true;
			focus = false;
		}

		public void render(Canvas gr) {
			if (image != null && visible) {
				// Example: for a 200x60 bitmap, the unfocused source is (0,0,100,60) and the
				// focused one is (100,0,200,60); both are drawn into (x,y,x+100,y+60).
				int w = image.getWidth() / 2;
				int h = image.getHeight();
				int x1 = 0;
				int y1 = 0;
				int x2 = 0;
				int y2 = 0;

				// the focused image is the right half of the bitmap
				if (focus) {
					x1 += w;
					x2 += w;
				}

				x2 += w;
				y2 += h;

				Rect src = new Rect(x1, y1, x2, y2);
				Rect dst = new Rect(x, y, x + w, y + h);

				gr.drawBitmap(image, src, dst, null);
			}
		}

		public void setPos(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		/**
		 * Hit test on the half-width rectangle, with the right and bottom edges excluded.
		 * getVisible() is checked first, so a button with no image is never dereferenced and never
		 * hit.
		 */
		public boolean checkPos(int x, int y) {
			boolean r = false;

			if (getVisible() && this.x <= x && x < this.x + image.getWidth() / 2
					&& this.y <= y && y < this.y + image.getHeight())
				r = true;

			return r;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public boolean getVisible() {
			return visible && image != null;
		}

		/**
		 * The wipe is requested only when focus actually changes, so setting the same value again
		 * costs nothing.
		 */
		public void setFocused(boolean focus) {
			if (this.focus != focus)
				Avg.avg(context).tcanvas.setWipe(1, null, 0);
			this.focus = focus;
		}

		public boolean getFocused() {
			return focus && image != null;
		}
	}

	class TVIEW {
		int page;
		int cursor;
		boolean visible;
	};

	private TTitleHelp tthelp;

	/**
	 * Only reads the first menu XML; phase stays PNone until start() or restart() runs
	 * initialize().
	 */
	TTitleMenu(Context context) {
		this.context = context;
		phase = PNone;
		tview = new TVIEW();

		items = new TMenu[MenuBufferCount];
		XmlResourceParser xpp = context.getResources().getXml(R.xml.xml_titlemenu);
		setTitlemenu(xpp);
		xpp.close();
	}

	/**
	 * str has the form "image,x,y,enabled"; "b,100,200,true" loads image b at (100,200) with its
	 * flag on. Only the exact text "true" enables the button. Missing fields or non-numbers throw
	 * exceptions that setTitlemenu does not catch.
	 */
	private void setTMenu(int no, String str) {
		String s[] = str.split(",");
		TMenu tm = new TMenu(((Avg)context).tstorage.loadImage(s[0]), Integer.parseInt(s[1]),
				Integer.parseInt(s[2]));
		items[no] = tm;
		((Avg)context).globaldata.flags.setTitleMenuFlag(no, s[3].equals("true"));
	}

	private boolean isFocus() {
		boolean r = false;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].getFocused()) {
				r = true;
				break;
			}
		}
		return r;
	}

	/**
	 * Clears every focused button and then requests one more wipe, only if something was cleared.
	 */
	private void resetFocus() {
		boolean f = false;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].getFocused()) {
				items[i].setFocused(false);
				f = true;
			}
		}
		if (f)
			((Avg)context).tcanvas.setWipe(1, null, 0);
	}

	/**
	 * When the previous mode was ModeStart1, the passed mode is ignored and the cursor and page
	 * are kept, so returning from the Start1 path shows the same page. Otherwise the state is
	 * reset and the mode is adopted.
	 */
	public void start(int mode) {
		if (this.mode == ModeStart1) {
			this.mode = ModeStart1;
		} else {
			this.tview.cursor = 0;
			this.tview.page = 0;
			selected = -1;
			page = 0;
			this.mode = mode;
		}
		initialize();
	}

	public void restart() {
		initialize();
	}

	public void initialize() {
		// When the flag is 1, the second XML overwrites only the buttons and audio names it
		// contains; everything else keeps its value from the first file. It must run before the
		// bgm swap below, because it can set bgm2.
		if(((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleBgFlagNum) == 1){
			XmlResourceParser xpp = context.getResources().getXml(R.xml.xml_titlemenu2);
			setTitlemenu(xpp);
			xpp.close();
		}
		if(((Avg)context).settings.TitleBgFlagNumUse){
			int g = ((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleBgFlagNum);
			// Example: flag value 2 loads the image named "title2".
			bg = ((Avg)context).tstorage.loadImage(("title" + String.valueOf(g)));
		}else{
			bg = ((Avg)context).tstorage.loadImage("title");
		}
		if(((Avg)context).settings.TitleBgmFlagNumUse)
			if(((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleBgmFlagNum) == 1){
				// This overwrites bgm itself, so the swapped name stays for later initializations.
				bgm = bgm2;
			}
		if(((Avg)context).settings.TitleSeFlagNumUse){
			int g = ((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleSeFlagNum);
			// Example: se "t" with flag 3 gives "t3.snd".
			se2 = se + String.valueOf(g) + ".snd";
		}
		if (trial == null)
			trial = Avg.avg(context).tstorage.loadImage("trial");
		Avg.avg(context).globaldata.flags
				.setTitleMenuFlag(MenuSite, !((Avg)context).authentication.bought);
		Avg.avg(context).tmediaplayer.stopall(true);
		((Avg)context).tstorage.saveGlobalData();
		tview.visible = true;
		((Avg)context).setGameMenuEnabled(false);
		((Avg)context).memoryScriptFile = null;
		((Avg)context).memoryLabelName = null;
		((Avg)context).localdata.script.initialize();
		((Avg)context).localdata.flags.initialize();
		((Avg)context).tlog.clear();
		// The next tick runs the download check, or goes straight to music on later passes.
		phase = PInitialize;
	}

	public void hide() {
		if (tview != null)
			tview.visible = false;
	}

	public void tick(TKey key) {
		// While the save/load screen is visible, the title menu does nothing at all.
		if(Avg.avg(context).tSaveLoad.getVisible()){
			return;
		}
		if(
				Avg.avg(context).tGameMenuBeta != null
				&& Avg.avg(context).tGameMenuBeta.isBusy()
				&& isFocus()
				){
			// Drops any highlight while the game menu is busy, so a button does not stay lit under
			// it.
			resetFocus();
		}
		switch (phase) {
		case PEnd:
			((Avg)context).avgFinish();
			break;
		case PInitialize:
			((Avg)context).tcanvas.setWipe(2, null, 0);
			if (checkDownLoad) {
				phase = PLoadBGM;
				if (tthelp == null)
					tthelp = new TTitleHelp(context);
				if (tthelp.checkAvailable()) {
					phase = PTitleHelpMode;
					tthelp.createFrame();
				}
			} else {
				phase = PLoadBGM;
				boolean b = Avg.avg(context).authentication.bought;

				// Checks every listed file, using "file" tags when bought and "trial" tags
				// otherwise. The first missing file sets the downloaded count to 0 and ends the
				// scan; parse errors are swallowed and leave the count unchanged.
				XmlResourceParser xpp = context.getResources().getXml(R.xml.xml_downloadfiles2);
				try {
					for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp
							.next()) {
						if (eventType == XmlPullParser.START_TAG) {
							if (xpp.getName().equals(b ? "file" : "trial")) {
								String file = xpp.nextText();
								if (!((Avg)context).tstorage.checkFile(file)) {
									Avg.avg(context).globaldata.environment.setDownloadedFiles(0);
									break;
								}
							}
						}
					}
				} catch (IOException e) {
				} catch (XmlPullParserException e) {
				}
				xpp.close();

				int df = Avg.avg(context).globaldata.environment.getDownloadedFiles();

				// A bought game needs the count to be exactly 2, while a trial only needs it to be
				// nonzero. Example: with a count of 1, a bought game starts a download, but a
				// trial goes on to music.
				if (b) {
					if (df != 2) {
						Avg.avg(context).tDownloadFiles2.start(true);
						phase = PCheckDownLoad;
					}
				} else {
					if (df == 0) {
						Avg.avg(context).tDownloadFiles2.start(false);
						phase = PCheckDownLoad;
					}
				}

				if(phase == PLoadBGM){
					if (tthelp == null)
						tthelp = new TTitleHelp(context);
					if (tthelp.checkAvailable()) {
						phase = PTitleHelpMode;
						tthelp.createFrame();
					}
				}

				// Set even when a download has just started, so a later initialize() never repeats
				// the check.
				checkDownLoad = true;
			}
			break;
		case PLoadBGM:
			// Channel 0 loops the title music; channel 1 plays se2 once, only when the
			// sound-effect flag is in use.
			Avg.avg(context).tmediaplayer.play(0, bgm, true, 0);
			if(((Avg)context).settings.TitleSeFlagNumUse){
				Avg.avg(context).tmediaplayer.play(1, se2, false, 1);
			}
			phase = PTick;
			break;
		case PTick:
			// The mode is reset before opening, so coming back from the memory screen shows the
			// normal menu.
			if (mode == ModeMemoryMode) {
				mode = ModeNormal;
				Avg.avg(context).tmemorymode.show();

				phase = PTickMemoryMode;
				break;
			}

			if (mode == ModeStart1) {
				mode = ModeNormal;
			}

			// Handled before keyAction so that the same back press cannot also trigger a button:
			// it leaves the extra page if open, otherwise it exits.
			if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (page > 0) {
					page = 0;
					((Avg)context).tcanvas.setWipe(1, null, 0);
				} else {
					((Avg)context).avgFinish();
				}
				break;
			}

			// Returns the index of a button released while focused, or -1.
			int no = keyAction(key);
			switch (no) {
			case MenuStart:
				// phase stays PTick; from here the Avg phase change decides what runs next.
				Avg.avg(context).tmediaplayer.stop(0, true);
				bg = null;
				tview.visible = false;
				((Avg)context).cleanScript();
				((Avg)context).tcanvas.loadBGColor(0xff000000);
				((Avg)context).tcanvas.setWipe(2, null, 0);
				((Avg)context).setPhase(Avg.PhaseNewGame);
				break;

			case MenuContinue:
				((Avg)context).tSaveLoad.showLoad(6);
				break;

			case MenuBGMMode:
				((Avg)context).tbgmmode.show();
				phase = PTickBGMMode;
				break;

			case MenuCGMode:
				((Avg)context).tcgmode.show();
				phase = PTickCGMode;
				break;

			case MenuMemoryMode:
				((Avg)context).tmemorymode.show();
				phase = PTickMemoryMode;
				break;

			case MenuConfig:
				((Avg)context).tconfig.show();
				break;

			case MenuEnd:
				((Avg)context).avgFinish();
				break;

			case MenuExtra:
				page = 1;
				break;

			case MenuReturn:
				page = 0;
				break;

			case MenuStart1:
				Avg.avg(context).tmediaplayer.stop(0, true);
				bg = null;
				tview.visible = false;
				((Avg)context).tcanvas.setWipe(2, null, 0);
				((Avg)context).cleanScript();
				((Avg)context).setPhase(Avg.PhaseStart1);
				// Makes the next start() keep the current page and cursor.
				mode = ModeStart1;
				break;

			case MenuSite: {
				showPurchaseDialog();
			}
				break;
			}
			break;
		case PTick2:
			break;

		case PTickCGMode:
			// Each sub-screen tick returns false once it closes. The CG screen returns to PTick
			// with the music untouched, while the BGM and memory screens go through PLoadBGM to
			// restart the title music.
			if (!((Avg)context).tcgmode.tick(key)) {
				phase = PTick;
			}
			break;

		case PTickBGMMode:
			if (!((Avg)context).tbgmmode.tick(key)) {
				phase = PLoadBGM;
			}
			break;

		case PTickMemoryMode:
			if (!((Avg)context).tmemorymode.tick(key)) {
				// When a memory scene was chosen, that scene is started and the menu is hidden,
				// and phase is left as is.
				if (((Avg)context).memoryScriptFile != null) {
					((Avg)context).setPhase(Avg.PhaseMemoryScene);
					bg = null;
					tview.visible = false;
				} else {
					phase = PLoadBGM;
				}
			}
			break;
		case PCheckDownLoadWait:
			break;
		case PCheckDownLoad:
			if (!Avg.avg(context).tDownloadFiles2.isBusy()) {
				// Result 1 shows an abort dialog and parks tick at -1. OK or cancel sets PEnd, and
				// the next tick calls avgFinish().
				if (Avg.avg(context).tDownloadFiles2.getResult() == 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					builder.setMessage("処理を中断しました\nゲームを終了します");
					builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							phase = PEnd;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							phase = PEnd;
						}
					});
					builder.setCancelable(true);
					AlertDialog dlg = builder.create();
					dlg.show();

					phase = -1;
				} else {
					// Any other result continues as if no download had been needed.
					phase = PLoadBGM;
					if (tthelp == null)
						tthelp = new TTitleHelp(context);
					if (tthelp.checkAvailable()) {
						phase = PTitleHelpMode;
						tthelp.createFrame();
					}
				}
			}
			break;
		case PTitleHelpMode:
			if (!tthelp.tick(key)) {
				phase = PLoadBGM;
			}
			break;
		}
		// Clears the back key after every phase so the same press is not handled again.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK)
			key.setKeyCode(KeyEvent.KEYCODE_UNKNOWN);
	}
	/**
	 * True while a sub-screen or the help frame owns input; the idle menu and setup phases report
	 * false.
	 */
	public boolean isBusy(){
		return
		phase == PTickCGMode
		|| phase == PTickBGMMode
		|| phase == PTickMemoryMode
		|| phase == PTitleHelpMode
		;
	}
	/**
	 * status 1 focuses the first eligible button under the down point. Statuses 4-6 return the
	 * focused button's index, where the last one wins, then clear focus and consume the key.
	 * Statuses 8-9 keep focus only while both the down and current points are inside. Status 7
	 * clears focus and consumes the key if the down point was on a button.
	 */
	private int keyAction(TKey key) {
		int r = -1;
		int status = key.getStatus();

		switch (status) {
		case 1:
			TPoint point = key.getDownPoint();

			for (int i = 0; i < items.length; i++) {
				if(items[i] != null
				&& ((Avg)context).globaldata.flags.getTitleMenuFlag(i)
				&& checkButton(i)
				){
					if (point != null && items[i].checkPos(point.x, point.y)) {
						items[i].setFocused(true);
						break;
					}
				}
			}
			break;
		case 4:
		case 5:
		case 6:
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null
				&& ((Avg)context).globaldata.flags.getTitleMenuFlag(i)
				&& checkButton(i)
				) {
					if (items[i].getFocused())
						r = i;
					items[i].setFocused(false);
				}
			}
			key.clear();
			key.clearKeyCode();
			break;
		case 8:
		case 9:
			TPoint d = key.getDownPoint();
			TPoint c = key.getCurrentPoint();

			for (int i = 0; i < items.length; i++) {
				if (items[i] != null
				&& ((Avg)context).globaldata.flags.getTitleMenuFlag(i)
				&& checkButton(i)
				) {
					if (d != null && c != null) {
						if (items[i].checkPos(d.x, d.y) && items[i].checkPos(c.x, c.y))
							items[i].setFocused(true);
						else
							items[i].setFocused(false);
					} else {
						items[i].setFocused(false);
					}
				}
			}
			break;
		case 7:
			point = key.getDownPoint();
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null
				&& ((Avg)context).globaldata.flags.getTitleMenuFlag(i)
				&& checkButton(i)
				) {
					if (point != null && items[i].checkPos(point.x, point.y)) {
						key.clear();
						key.clearKeyCode();
					}
					items[i].setFocused(false);
				}
			}
			break;
		}
		return r;
	}

	/**
	 * Page 0 hides MemoryMode, Start1 and Return. Page 1 shows only those three. Any other page
	 * shows everything.
	 */
	private boolean checkButton(int i) {
		boolean r = true;
		if (page == 0) {
			if (i == MenuMemoryMode || i == MenuStart1 || i == MenuReturn)
				r = false;
		} else if (page == 1) {
			if (i == MenuStart || i == MenuContinue || i == MenuConfig
					|| i == MenuSite || i == MenuEnd || i == MenuExtra
					|| i == MenuCGMode || i == MenuBGMMode)
				r = false;
		}

		return r;
	}

	/**
	 * Draws in order: the background (or black), the trial logo when not bought, then the buttons
	 * by index, so higher indices are drawn on top.
	 */
	public void render(Canvas gr) {
		if (tview.visible) {
			if (bg != null)
				TF.DrawBitmap(gr, bg, 0, 0);
			else
				gr.drawRGB(0, 0, 0);
			if (trial != null && !((Avg)context).authentication.bought){
				TF.DrawBitmap(gr, trial, ((Avg)context).settings.trialLogoX, ((Avg)context).settings.trialLogoY);
			}
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null
				&& ((Avg)context).globaldata.flags.getTitleMenuFlag(i)
				&& checkButton(i)
				)
					items[i].render(gr);
			}
		}
	}

	// shows the purchase button only while the game is not bought
	public void siteButtonhide() {
		Avg.avg(context).globaldata.flags.setTitleMenuFlag(MenuSite, !Avg.avg(context).authentication.bought);
		Avg.avg(context).tcanvas.setWipe(1, null, 0);
	}

	public void showPurchaseDialog() {
		Avg.avg(context).tAuthentication.showPurchaseDialog();
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Walks the XML; nextText() reads each element's text and unknown tags are ignored. A parse
	 * error stops reading quietly and keeps whatever was set before it.
	 */
	private void setTitlemenu(XmlResourceParser tag) {
		try {
			int eventType = tag.getEventType();
			String name;

			while (eventType != XmlPullParser.END_DOCUMENT) { // 終わりまで繰り返す
				if (eventType == XmlPullParser.START_TAG) {
					name = tag.getName();
					if (name.equals("start")) {
						setTMenu(MenuStart, tag.nextText());
					} else if (name.equals("continue")) {
						setTMenu(MenuContinue, tag.nextText());
					} else if (name.equals("cgmode")) {
						setTMenu(MenuCGMode, tag.nextText());
					} else if (name.equals("bgmmode")) {
						setTMenu(MenuBGMMode, tag.nextText());
					} else if (name.equals("memorymode")) {
						setTMenu(MenuMemoryMode, tag.nextText());
					} else if (name.equals("config")) {
						setTMenu(MenuConfig, tag.nextText());
					} else if (name.equals("site")) {
						setTMenu(MenuSite, tag.nextText());
					} else if (name.equals("end")) {
						setTMenu(MenuEnd, tag.nextText());
					} else if (name.equals("extra")) {
						setTMenu(MenuExtra, tag.nextText());
					} else if (name.equals("return")) {
						setTMenu(MenuReturn, tag.nextText());
					} else if (name.equals("start1")) {
						setTMenu(MenuStart1, tag.nextText());
					} else if (name.equals("bgm")) {
						bgm = tag.nextText();
					} else if (name.equals("bgm2")) {
						bgm2 = tag.nextText();
					} else if (name.equals("se")) {
						se = tag.nextText();
					}
				}
				eventType = tag.next(); // 次の要素へ
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
	}
}
