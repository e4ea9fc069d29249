/*
 * Runs the game as an Android activity. onCreate builds the shared state objects and the views,
 * then sets the title-start phase. While the activity is resumed, a Handler-driven ticker calls
 * tick() about every 33 ms. tick() lets an open overlay (config, save/load, game menu, flowchart)
 * or the hidden-window state take the frame first. Otherwise it runs tickPhase, a state machine on
 * phase in which phase handlers and callees move the game between title, script, waits and maps.
 * Touch and key events reach the game only through tKey, which the tick code reads and clears.
 */
package net.torrario.avg.nonoura_gp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * ゲーム本体のアクティビティ。各部品を作り、フェーズに従って毎フレーム進める
 */
public class Avg extends Activity {
	/**
	 * The delay between frames, in milliseconds. Each tick runs before the next post, so the real
	 * period is 33 ms plus the time tick() takes.
	 */
	static final long TickMillis = 33;

	/** フェーズ番号 */
	static final int PhaseTitleStart = 1, PhaseTitle = 2, PhaseMemoryTitle = 5,
			PhaseSelect = 30, PhaseNewGame = 40, PhaseStart1 = 41, PhaseLoadScript = 43,
			PhaseMemoryScene = 44, PhaseScript = 46, PhaseHttpWait = 47, PhaseWait = 51,
			PhaseWait2 = 52, PhaseMessage = 58, PhaseMessageWait = 59, PhaseSEWait = 60,
			PhaseVoiceWait = 61, PhaseKeyWait = 62, PhaseMap = 63, PhaseStaffRoll = 64;

	Settings settings;
	GlobalData globaldata;
	LocalData localdata;
	AlbumData albumdata;
	TScreenStatus tScreenStatus;
	TStorage tstorage;
	TCanvasGamma tcanvas;
	TMessage tMessage;
	TScript tScript;
	TKey tKey;
	TLog tlog;
	TSelect tSelect;
	TMediaPlayer tmediaplayer;
	TSaveLoad tSaveLoad;
	TTitleMenu ttitlemenu;
	TConfig tconfig;
	TMemoryMode tmemorymode;
	TCGMode tcgmode;
	TBGMMode tbgmmode;
	TGameMenuBeta tGameMenuBeta;
	TGeneralMap tGeneralMap;
	TMap tMap;
	TStaffRoll tStaffRoll;
	TMovie tmovie;
	THttp tHttp;
	TDownloadFiles2 tDownloadFiles2;
	Authentication authentication;
	TAuthentication tAuthentication;
	Navigationbar navigationbar;
	TTouchEffect tTouchEffect;
	TFlowChard tFlowChard;
	boolean storePackageFlag;
	boolean debugFlag = BuildConfig.DEBUG;
	String memoryScriptFile;
	String memoryLabelName;
	boolean nowait;

	private int phase;
	/**
	 * Holds phases saved by setPhaseStack; PhaseHttpWait pops the most recent one when the
	 * transfer ends.
	 */
	private Deque<Integer> phaseStack = new ArrayDeque<Integer>();
	private boolean skipFlag, autoFlag, memorymodeFlag, mesOffFlag, gameMenuEnabled;
	private Handler handler = new Handler();
	private boolean running;

	/**
	 * Reposts itself after every tick, so a single post keeps the frame loop going until running
	 * is false.
	 */
	private final Runnable ticker = new Runnable() {
		public void run() {
			if (!running)
				return;
			tick();
			handler.postDelayed(this, TickMillis);
		}
	};

	/**
	 * A plain cast, valid only for the Avg activity's own Context.
	 */
	static Avg avg(Context c) {
		return (Avg)c;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings();
		authentication = new Authentication(this);
		navigationbar = new Navigationbar(this);
		// True when the package manager knows the configured package name; see isInstalled.
		storePackageFlag = isInstalled(settings.storePackageName);
		tstorage = new TStorage(this);
		// tstorage must exist before this, and loadGlobalData fills the object just created, so
		// these three steps must stay in this order.
		globaldata = new GlobalData("global", settings.globalFlagSize, settings.selectFlagSize,
				settings.albumFlagSize, settings.memoryFlagSize, settings.kidokuFlagSize,
				TTitleMenu.MenuBufferCount);
		tstorage.loadGlobalData();
		localdata = new LocalData("local", settings.localFlagSize * 2);
		albumdata = new AlbumData(this);
		// Built after navigationbar because it copies navigationbar.hide, and before the parts
		// that take it: tKey, tcanvas and the overlays.
		tScreenStatus = makeScreenStatus();
		tKey = new TKey(tScreenStatus);
		tlog = new TLog();
		tHttp = new THttp(this);
		tmediaplayer = new TMediaPlayer(this);
		tScript = new TScript(this);

		tcanvas = new TCanvasGamma(this);
		tcanvas.initialize(tScreenStatus);
		tMessage = new TMessage(this, tScreenStatus);
		tSelect = new TSelect(this, tScreenStatus);

		// The frame layout is added first and the absolute layout after it, so the flowchart and
		// the touch effect (added last) draw above the overlay screens.
		FrameLayout frameLayout = new FrameLayout(this);
		addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		tconfig = new TConfig(this, frameLayout, tScreenStatus);
		tmemorymode = new TMemoryMode(this, frameLayout, tScreenStatus);
		tcgmode = new TCGMode(this, frameLayout, tScreenStatus);
		tbgmmode = new TBGMMode(this, frameLayout, tScreenStatus);
		tmovie = new TMovie(this, frameLayout, tScreenStatus);
		tSaveLoad = new TSaveLoad(this, frameLayout, tScreenStatus);
		tGameMenuBeta = new TGameMenuBeta(this, frameLayout, tScreenStatus);

		AbsoluteLayout absoluteLayout = new AbsoluteLayout(this);
		addContentView(absoluteLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		tFlowChard = new TFlowChard(this, absoluteLayout, tScreenStatus);
		tTouchEffect = new TTouchEffect(this);
		absoluteLayout.addView(tTouchEffect, new AbsoluteLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		tcanvas.initializeIconView();

		tGeneralMap = new TGeneralMap(this);
		tMap = new TMap(this);
		tStaffRoll = new TStaffRoll(this);
		tDownloadFiles2 = new TDownloadFiles2(this);
		tAuthentication = new TAuthentication(this);
		ttitlemenu = new TTitleMenu(this);

		// The first tick sees PhaseTitleStart and starts the title menu.
		setPhase(PhaseTitleStart);
	}

	/**
	 * Returns true if getPackageInfo finds the package, false on NameNotFoundException.
	 */
	private boolean isInstalled(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * キャンバスを画面に収まる最大の倍率で中央に置く
	 */
	private TScreenStatus makeScreenStatus() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		TScreenStatus tss = new TScreenStatus();
		tss.screenWidth = dm.widthPixels;
		tss.screenHeight = dm.heightPixels;
		tss.canvasWidth = settings.canvasWidth;
		tss.canvasHeight = settings.canvasHeight;
		// Uses the smaller of the two ratios so the whole canvas fits the screen. Example: a
		// 1920x1080 screen and an 800x480 canvas give min(2.4, 2.25) = 2.25, a 1800x1080 surface,
		// left = 60 and top = 0.
		tss.magnification = Math.min((float)tss.screenWidth / tss.canvasWidth,
				(float)tss.screenHeight / tss.canvasHeight);
		tss.surfaceWidth = (int)(tss.canvasWidth * tss.magnification);
		tss.surfaceHeight = (int)(tss.canvasHeight * tss.magnification);
		tss.left = (tss.screenWidth - tss.surfaceWidth) / 2;
		tss.top = (tss.screenHeight - tss.surfaceHeight) / 2;
		tss.density = dm.density;
		tss.densityDpi = dm.densityDpi;
		tss.navigationBarHide = navigationbar.hide;
		return tss;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (navigationbar.hide)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		running = true;
		// Removing pending callbacks before posting keeps a single ticker chain, even if onResume
		// runs twice.
		handler.removeCallbacks(ticker);
		handler.post(ticker);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A ticker already queued sees running false and stops without rescheduling itself.
		running = false;
		handler.removeCallbacks(ticker);
		// Global data is saved on every pause, so nothing depends on onDestroy being called.
		tstorage.saveGlobalData();
	}

	@Override
	protected void onDestroy() {
		running = false;
		handler.removeCallbacks(ticker);
		tmediaplayer.stopall(true);
		tstorage.saveGlobalData();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to tKey; returning true consumes the whole gesture. The effect starts
		// only on ACTION_DOWN when the environment enables it.
		tKey.touch(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN && globaldata.environment.getTouchEffectMode())
			tTouchEffect.renderStart(event);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are consumed here, so back never closes the activity; tickPhase and the
		// overlays read the stored code instead.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			tKey.setKeyCode(keyCode);
			return true;
		}
		// Enter is stored as DPAD_CENTER, the code takeTap accepts as a tap.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			tKey.setKeyCode(KeyEvent.KEYCODE_DPAD_CENTER);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 1 フレーム分進める
	 */
	void tick() {
		// Short-circuit order: when config reports open, save/load and the game menu are not
		// ticked that frame; when any of them is open, the phase does not advance.
		if (tconfig.tick() || tSaveLoad.tick(tKey) || tGameMenuBeta.tick(tKey)) {
			// 設定画面・セーブ画面・ゲームメニューが開いている間はゲームを止める
		} else if (tFlowChard.tick()) {
			// While the flowchart is shown, back closes the flowchart instead of reaching
			// tickPhase and opening the game menu.
			if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				tKey.clearKeyCode();
				tFlowChard.back();
			}
		} else if (mesOffFlag) {
			// While the message window is hidden, the phase is frozen and only a tap is consumed,
			// which shows the window again.
			if (takeTap())
				setMesOffFlag(false);
		} else {
			// オート中のタップはオートを止める
			if (autoFlag && takeTap()) {
				setAutoFlag(false);
				tcanvas.setIconMode(0);
			}
			// Runs at least once; a callee that sets nowait to true makes it run again in the same
			// frame, so several steps can happen without waiting a frame each.
			do {
				nowait = false;
				tickPhase();
			} while (nowait);
		}
		// The canvas ticks every frame, even while an overlay has stopped the game.
		tcanvas.tick();
	}

	private void tickPhase() {
		// スクリプト実行中は戻るキーかメニューキーでゲームメニューを開く
		if (phase >= PhaseSelect && (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK
				|| tKey.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
			// The key code is cleared before the enabled check, so with the menu disabled the back
			// press is dropped and the phase still runs this frame.
			tKey.clearKeyCode();
			if (gameMenuEnabled) {
				tGameMenuBeta.show();
				return;
			}
		}
		// Phases without a case here (PhaseSelect, PhaseStart...) do nothing on this tick; some
		// other code must change phase.
		switch (phase) {
		case PhaseTitleStart:
			ttitlemenu.start(TTitleMenu.ModeNormal);
			phase = PhaseTitle;
			break;
		case PhaseMemoryTitle:
			ttitlemenu.start(TTitleMenu.ModeMemoryMode);
			phase = PhaseTitle;
			break;
		case PhaseTitle:
			ttitlemenu.tick(tKey);
			break;
		case PhaseNewGame:
			tScript.loadInitialScript();
			phase = PhaseScript;
			break;
		case PhaseStart1:
			tScript.loadScript("start1");
			phase = PhaseScript;
			break;
		case PhaseLoadScript:
			tScript.loadScript(localdata.script.getStatus().getName());
			phase = PhaseScript;
			break;
		case PhaseMemoryScene:
			// cleanScript resets memorymodeFlag to false, so the flag must be set after it.
			cleanScript();
			memorymodeFlag = true;
			phase = PhaseScript;
			// Jumps to the label only when the script loaded and a label was given; otherwise the
			// scene runs from the top of the file.
			if (tScript.loadScript(memoryScriptFile) && memoryLabelName != null)
				tScript.gotoLabelorFile(memoryLabelName);
			break;
		case PhaseScript:
			// ファイルの取得中とムービーの再生中は待つ
			if (tHttp.isBusy() || tmovie.tick())
				break;
			tScript.tick();
			break;
		case PhaseMap:
			if (!tGeneralMap.tick(tKey))
				phase = PhaseScript;
			break;
		case PhaseStaffRoll:
			if (!tStaffRoll.tick())
				phase = PhaseScript;
			break;
		case PhaseHttpWait:
			if (!tHttp.isBusy())
				phase = phaseStack.isEmpty() ? PhaseScript : phaseStack.pop();
			break;
		case PhaseWait:
			// No break: after a tap sets PhaseScript, control falls into the timer check below,
			// which may set the same phase again. PhaseWait2 ends only on the timer.
			if (takeTap())
				phase = PhaseScript;
			// 時間切れでも終わる
		case PhaseWait2:
			if (System.currentTimeMillis() >= tScript.scriptWaitTimer)
				phase = PhaseScript;
			break;
		case PhaseMessage:
			tMessage.tickMessage(tKey);
			break;
		case PhaseMessageWait:
			tMessage.tickMessageWait(tKey);
			break;
		case PhaseSEWait:
			// Waits until media player channel 1 has stopped.
			if (!tmediaplayer.isPlaying(1))
				phase = PhaseScript;
			break;
		case PhaseVoiceWait:
			if (!tmediaplayer.isPlayingVoice())
				phase = PhaseScript;
			break;
		case PhaseKeyWait:
			if (takeTap())
				phase = PhaseScript;
			break;
		}
	}

	/**
	 * タップ（決定キー）があれば受け取って消し、true を返す
	 */
	private boolean takeTap() {
		// Consumes the tap only when the stored code is DPAD_CENTER; other keys stay for their own
		// handlers.
		if (tKey.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER)
			return false;
		// Clears both the touch state and the key code, so the same tap can't end a second wait in
		// the same frame's nowait loop.
		tKey.clear();
		tKey.clearKeyCode();
		return true;
	}

	void setPhase(int phase) {
		this.phase = phase;
	}

	int getPhase() {
		return phase;
	}

	/**
	 * 今のフェーズを積む。フェーズ 47 が通信の終わりに戻す
	 */
	void setPhaseStack() {
		// A stack, so nested saves return in last-in, first-out order.
		phaseStack.push(phase);
	}

	void setInitScriptTick() {
		phase = PhaseScript;
	}

	void startSEWait() {
		phase = PhaseSEWait;
	}

	void startVoiceWait() {
		phase = PhaseVoiceWait;
	}

	void startKeyWait() {
		// Drops any key already pending, so the wait needs a new tap.
		tKey.clearKeyCode();
		phase = PhaseKeyWait;
	}

	/**
	 * 実行中のゲームを片付ける
	 */
	void cleanScript() {
		// Stops all sound and clears images, text, choices and the message window, then resets
		// skip, auto, hidden window and memory mode. Both the title button and memory scenes start
		// from this state.
		tmediaplayer.stopall(true);
		tcanvas.destroyBGImage();
		tcanvas.destroyCGImage();
		tcanvas.clearStringArray();
		tcanvas.clearStringArrayMes();
		tSelect.destroy();
		tMessage.meswin.clearString();
		tMessage.meswin.setVisible(false);
		tMessage.meswin.setMode(TMessage.Message.ModeWindow);
		setSkipFlag(false);
		setAutoFlag(false);
		tcanvas.setIconMode(0);
		mesOffFlag = false;
		memorymodeFlag = false;
	}

	boolean getSkipFlag() {
		return skipFlag;
	}

	void setSkipFlag(boolean b) {
		skipFlag = b;
	}

	boolean isSkip() {
		return skipFlag;
	}

	void setAutoFlag(boolean b) {
		autoFlag = b;
	}

	boolean isAuto() {
		return autoFlag;
	}

	boolean isMemorymodeFlag() {
		return memorymodeFlag;
	}

	/**
	 * 選択肢の記録は回想モードの外でだけ行う
	 */
	boolean isSelectFlag() {
		return !memorymodeFlag;
	}

	/**
	 * プレイヤーがメッセージウィンドウを消したとき true。タップで戻る
	 */
	void setMesOffFlag(boolean b) {
		// The window is hidden or restored only on a real change; setting the same value again
		// does nothing to the window.
		if (b && !mesOffFlag)
			tMessage.startMessageWindowOff();
		else if (!b && mesOffFlag)
			tMessage.tickMessageWindowOff(0);
		mesOffFlag = b;
	}

	boolean isMesOffFlag() {
		return mesOffFlag;
	}

	void setGameMenuEnabled(boolean b) {
		gameMenuEnabled = b;
	}

	/**
	 * 課金サービスに購入済みか問い合わせる
	 */
	void avgAuthentication() {
		tAuthentication.checkPurchase();
	}

	void avgFinish() {
		// Global data is saved before finish(), as in onPause and onDestroy.
		tstorage.saveGlobalData();
		tmediaplayer.stopall(true);
		finish();
	}
}
