/*
 * Shows script text in a message window one character at a time, waits for the player to go on,
 * and draws the window onto the main canvas. The outer class works as a set of per-tick handlers:
 * startMessage chooses between character-by-character output (PhaseMessage) and showing everything
 * at once (PhaseMessageWait), tickMessage puts characters on a countdown, and tickMessageWait
 * waits for the center key, skip, the auto timer or a no-wait message, then calls
 * setInitScriptTick. The inner Message class reads its layout from an XML resource and owns an
 * ImageView laid over the surface. It also keeps off-screen bitmaps for the frame, text, name
 * plate and face, and combines them in render. The handlers share messageWaitCounter, autoTimer
 * and messageWait, and they change state only through activity.setPhase.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TMessage {

	/**
	 * The hosting activity, cast from the constructor's context; a context that is not an Avg
	 * makes the constructor throw ClassCastException.
	 */
	private Avg activity;
	private Context context;
	private GlobalData globaldata;

	public Message meswin;
	private TScreenStatus tScreenStatus;

	/**
	 * When false, tickMessageWait goes on to the next script step as soon as the text is fully
	 * shown, without waiting for a key.
	 */
	private boolean messageWait;
	/**
	 * Ticks left before the next character is put; it is reloaded from the message-speed setting
	 * and scaled by each character's wait.
	 */
	private int messageWaitCounter;
	/**
	 * Time in milliseconds when the wait phase began; auto mode measures its delay from here.
	 */
	private long autoTimer;
	
	TMessage(Context _context, TScreenStatus _tScreenStatus) {

		context = _context;
		activity = (Avg)context;
		globaldata = activity.globaldata;

		// This must be stored before Message is built, because the inner constructor reads the
		// outer tScreenStatus for the view margins and the base bitmap size.
		tScreenStatus = _tScreenStatus;

		// XML読み出し
		meswin = new Message(context);

	}

	/* ---以下publicメソッド--- */

	/***************************************************************
	* メッセージ開始処理
	***************************************************************/
	public void startMessage(boolean mwait) {

		this.messageWait = mwait;
		// Speed 0 gives 2 ticks per character and speed 1 gives 1; speed 2 would give 0 and is
		// handled by the instant branch below.
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();

		// Skipping or the fastest speed skips per-character output: all remaining text is drawn at
		// once, and autoTimer restarts so auto mode counts from the moment the text appears.
		if((!activity.isSkip())&&(globaldata.environment.getMessageSpeed()!=2))
			activity.setPhase(Avg.PhaseMessage);
		else {
			meswin.setVisible(true);
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(Avg.PhaseMessageWait);
		}
	}

	/***************************************************************
	* メッセージ再描画処理
	***************************************************************/
	public void restartMessage() {
		// Only the counter and phase are reset; the pen position and the text already drawn are
		// kept, so output carries on from where putChar stopped.
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		activity.setPhase(Avg.PhaseMessage);
	}

	/***************************************************************
	* メッセージ表示ループ
	***************************************************************/
	public void tickMessage(TKey globalkey) {

		// The center key or skip mode finishes the current text at once instead of waiting for the
		// countdown.
		if((globalkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)||activity.isSkip() == true) {

			if(globalkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				// The key is cleared because tickMessageWait reads the same key code; if the key
				// were left set, the press that completes the text could also be taken as the
				// press that dismisses it.
				globalkey.clear();
				globalkey.clearKeyCode();
			}

			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(Avg.PhaseMessageWait);
		}
		else {
			// Counts down one per tick; only at zero or below is a character put and the counter
			// reloaded.
			messageWaitCounter--;
			if(messageWaitCounter<=0) {

				int wait = meswin.tick();

				// -1 means the text is used up, so the wait phase starts and the auto timer is
				// stamped.
				if(wait == -1) {
					autoTimer = System.currentTimeMillis();
					activity.setPhase(Avg.PhaseMessageWait);
				}

				// Example: at speed 1 a character with wait 0 gives 1 tick, and one with wait 2
				// gives 3 ticks; at speed 0 these become 2 and 6. At the end of the text wait is
				// -1, so the counter becomes 0.
				messageWaitCounter = (2 - globaldata.environment.getMessageSpeed())*(wait+1);
			}
		}
	}

	/***************************************************************
	* メッセージ待ち処理
	***************************************************************/
	public void tickMessageWait(TKey globalkey) {

		if(activity.isAuto()) {
			// The auto delay is (2 - autoSpeed) seconds: 2000 ms at speed 0, 1000 ms at 1 and 0 ms
			// at 2; even after it passes, the script goes on only once voice playback has stopped.
			if(autoTimer + (2 - globaldata.environment.getAutoSpeed())*1000
				< System.currentTimeMillis()) {
				if(activity.tmediaplayer.isPlayingVoice() == false) {
					// ボイス再生が停止していたなら次に進む

					activity.localdata.script.setVoice(null);

					activity.setInitScriptTick();
				}
			}
		}

		if((globalkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)||activity.isSkip() == true) {


			if(globalkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				// キーを相殺
				globalkey.clear();
				globalkey.clearKeyCode();
			}

			// A voice still playing is cut off on a key or skip only when the voice-cut setting is
			// on; otherwise it keeps playing into the next step.
			if((activity.tmediaplayer.isPlayingVoice()) &&
				( activity.globaldata.environment.getVoiceCut() ) )
				activity.tmediaplayer.stopVoice(false);

			activity.localdata.script.setVoice(null);
			// Clearing keywait stops render from drawing the key-wait icon for the text being
			// left.
			meswin.setKeyWait(false);
			activity.setInitScriptTick();
			if(activity.isSkip() == true) {
				activity.nowait = true;
			}
		}
		else if(messageWait == false) {
			if(globalkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				// キーを相殺
				globalkey.clear();
				globalkey.clearKeyCode();
			}

			// Reached when neither the key nor skip applied: a message started with mwait false
			// continues on its own once it is fully shown.
			meswin.setKeyWait(false);
			activity.setInitScriptTick();
			if(activity.isSkip() == true) {
				activity.nowait = true;
			}
		}
	}

	/**
	 * Pairs with tickMessageWindowOff, which shows the window again whatever mode it is given.
	 */
	public void startMessageWindowOff() {
		if(meswin.getVisible())
			meswin.setVisible(false);
	}

	public void tickMessageWindowOff(int mode) {
		// フェード処理するならここに
		meswin.setVisible(true);
	}

	/***************************************************************
	*　メッセージウィンドウ描画
	***************************************************************/
	public void renderMessageView(Canvas canvas) {

		Bitmap messageBitmap;

		if(meswin.getVisible() == true) {
			// Turning the drawing cache off and then on throws away the old cached bitmap, so
			// getDrawingCache rebuilds it from the view's current image.
			meswin.imageView.setDrawingCacheEnabled(false);
			meswin.imageView.setDrawingCacheEnabled(true);
			messageBitmap = meswin.imageView.getDrawingCache();
			// getDrawingCache may return null when no cache can be built; that frame is then drawn
			// without the window.
			if(messageBitmap != null)
				canvas.drawBitmap( messageBitmap,
					new Rect(0, 0, activity.tScreenStatus.surfaceWidth,
									activity.tScreenStatus.surfaceHeight),
					new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		}
	}

	// ======================================================================
	/***************************************************************
	* 描画メッセージウィンドウ
	***************************************************************/
	class Message {

		// メッセージ描画用フィールド
		private ImageView imageView;
		/**
		 * canvasBase draws into imageBase, the bitmap the ImageView shows; render clears it and
		 * rebuilds it from the layers on every call.
		 */
		private Canvas canvasBase;
		private Bitmap imageBase;
		private TString string;
		/**
		 * Pen position for the next character, in stringimage coordinates; putChar moves it and
		 * wraps it to new lines.
		 */
		private int fx, fy;
		/**
		 * Position just after the last character drawn; novel mode places the key-wait icon from
		 * it.
		 */
		private int lastfx, lastfy;
		private	Paint textPaint;
		private	Paint.FontMetrics fontMetrics;

		private boolean visible;
		private Bitmap frameimage;
		private Bitmap nameimage;
		private Bitmap nameimagel;
		private Bitmap nameimagec;
		private Bitmap nameimager;
		/**
		 * Holds the text drawn so far and keeps it between ticks, so each tick adds only new
		 * characters to it.
		 */
		private Bitmap stringimage;
		/**
		 * Bitmap for special glyphs drawn as images instead of text; it is replaced only for the
		 * characters listed in putChar's switch.
		 */
		private Bitmap exstringimage;
		private Canvas stringcanvas;
		private Canvas namecanvas;
		private Bitmap keywaitimage;
		/**
		 * Animation step of the key-wait icon, counted from 0 to 11 by render and then wrapped to
		 * 0.
		 */
		private int keywaitcount;

		public Bitmap faceimage;
		public int faceDefaultX;
		public int faceDefaultY;

		private int windowx, windowy;
		private int windowwidth, windowheight;
		private int namewidth;
		private int messagex, messagey;
		/**
		 * fcnt counts characters put by putChar(); renderpoint, set by addString, is how many
		 * characters the next tick first draws again without a wait.
		 */
		private int fcnt, renderpoint;
		private int messagewidth;
		private int messageLength;
		/**
		 * True once the text is fully out; the key-wait icon is drawn only while this and keywait
		 * are both true.
		 */
		private boolean messagefinish;
		private boolean keywait;
		private int mode;
		private int frameType;

		static public final int ModeWindow = 0;		// ウィンドウモード
		static public final int ModeNovel = 1;	// ノベルモード

		private final int START = 0;
		private final int RESTART = 1;
		private int fontSize = 24;
		private int fontSizeDefault = 24;
		private int nameFontSize =24;
		private int fontPitchX = 26, fontPitchY = 30;	// 字送り / 行送り
		private int fontPitchXAd = 2, fontPitchYAd = 6;	// 字送り / 行送りの追加分
		private Avg avg;


		private int winMessagex;
		private int winMessagey;
		private int novelMessagex;
		private int novelMessagey;
		private int winMessageLength;
		private int winLineCount;
		private int novelMessageLength;
		private int nameOffsetX;
		private int nameOffsetY;
		private int nameStringOffsetX;
		private int nameStringOffsetY;
		private int waitx;
		private int waity;


		private int exOffsetY = 0;
		private int keyWaitImgClip;
		private int keyWaitSpeed;

		public Message(Context _context) {

			avg = (Avg)_context;

			// Each known tag sets one layout value from its text. Unknown tags are ignored, and a
			// tag missing from the resource leaves the field's initial value. A parse or IO error
			// ends the loop but keeps the values read so far, while a non-numeric value throws
			// NumberFormatException, which is not caught here.
			XmlResourceParser xmlResourceParser = _context.getResources().getXml(R.xml.xml_meswin);
            try {
				int eventType;
	            eventType = xmlResourceParser.getEventType();
	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                if(eventType == XmlPullParser.START_TAG) {
	                    if (xmlResourceParser.getName().equals("FontSize")) {
	                    	fontSizeDefault = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("WinOffsetX")) {
	                    	winMessagex = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("WinOffsetY")) {
	                    	winMessagey = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("NovelOffsetX")) {
	                    	novelMessagex = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("NovelOffsetY")) {
	                    	novelMessagey = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("PitchX")) {
	                    	fontPitchX = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("PitchY")) {
	                    	fontPitchY = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("WinLength")) {
	                    	winMessageLength = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("WinLineCount")) {
	                    	winLineCount = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("NovelLength")) {
	                    	novelMessageLength = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("NameFontSize")) {
	                    	nameFontSize = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("NameOffsetX")) {
	                    	nameOffsetX = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("NameOffsetY")) {
	                    	nameOffsetY = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("NameStringOffsetX")) {
	                    	nameStringOffsetX = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("NameStringOffsetY")) {
	                    	nameStringOffsetY = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("WaitX")) {
	                       	waitx = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("WaitY")) {
	                    	waity = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("ExWinOffsety")) {
	                    	exOffsetY = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("FaceX")) {
	                    	faceDefaultX = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("FaceY")) {
	                    	faceDefaultY = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("KeywaitImgClip")) {
	                    	keyWaitImgClip = Integer.parseInt(xmlResourceParser.nextText());
	                    } else if (xmlResourceParser.getName().equals("KeywaitSpeed")) {
	                    	keyWaitSpeed = Integer.parseInt(xmlResourceParser.nextText());
	                    }
	                }
	                eventType = xmlResourceParser.next();
	            }
            } catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
            xmlResourceParser.close();

            fontSize = fontSizeDefault;
            avg.localdata.script.setFontSizeDefault(fontSizeDefault);
            // Pitches smaller than the font size are raised to it, so the extra spacing below is
            // never negative.
            if(fontPitchX < fontSizeDefault) fontPitchX = fontSizeDefault;
            if(fontPitchY < fontSizeDefault) fontPitchY = fontSizeDefault;
            // Example: FontSize 24, PitchX 26 and PitchY 30 give extras of 2 and 6. The pitches
            // are then reset to the font size, so spacing is always the font size plus these
            // extras, even after setFontSize changes the size.
            fontPitchXAd = fontPitchX - fontSizeDefault;
            fontPitchYAd = fontPitchY - fontSizeDefault;
            fontPitchX = fontSize;	// ピッチをフォントサイズに合わせる
            fontPitchY = fontSize;
            avg.localdata.script.setFontSize(fontSize);

			// -1 matches no mode, so setMode always sees a change and loads the window-mode
			// bitmaps on this first call.
			mode = -1;
			frameType = 0;
			setMode(ModeWindow);


			// メッセージ描画用ビュー
			imageView = new ImageView( avg );

			// The view covers the surface area at the screen's left/top offset, while the bitmap
			// it shows is sized to the logical canvas.
			FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(
						avg.tScreenStatus.surfaceWidth,
						avg.tScreenStatus.surfaceHeight,
						Gravity.LEFT | Gravity.TOP
				);
			params.leftMargin = tScreenStatus.left;
			params.topMargin = tScreenStatus.top;

			avg.addContentView( imageView, params );

			imageBase = Bitmap.createBitmap( tScreenStatus.canvasWidth,
				tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888 );
			canvasBase = new Canvas( imageBase );
			imageView.setImageBitmap( imageBase );

			textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
			textPaint.setTextSize ( fontSize );

			textPaint.setColor ( Color.WHITE );

			// The font family depends on the TCanvas.kindle flag; fontMetrics is cached because
			// drawChar uses it for every glyph.
			textPaint.setTypeface ( Typeface.create(TCanvas.kindle?TCanvas.amFontFamily:TCanvas.gpFontFamily, Typeface.NORMAL) );
			fontMetrics = textPaint.getFontMetrics();

			// ------------------------------------------------

	         keywaitimage = avg.tstorage.loadImage("keywait");

			// start false. it changes true, after setString was called.
			visible = false;
			imageView.setVisibility ( View.INVISIBLE );

			namewidth = 0;

		}

		/* ---setterメソッド--- */

		/***************************************************************
		* メッセージウィンドウの可視/不可視をセットする
		***************************************************************/
		public void setVisible(boolean _visible) {

			// A redraw of the main canvas is requested only when a shown window becomes hidden.
			if((visible != _visible)&&(_visible == false))
				avg.tcanvas.setRenewFlag();

			visible = _visible;
			imageView.setVisibility ( (visible) ? View.VISIBLE : View.INVISIBLE );
		}

		public void fadeVisible(boolean _visible) {
			if(visible != _visible) {
				avg.tcanvas.setWipe((_visible)?3:4,null,0L);
				// A window fading out stays shown until the wipe's end hides it. Without effects,
				// or while skipping, the wipe is instant: the window is hidden here, or shown whole.
				boolean instant = avg.tcanvas.isWipeInstant();
				visible = _visible || !instant;
				if(instant)
					setAlpha(0xff);
				// The window is rendered before the view's visibility changes, so the bitmap
				// already holds the current layers when it appears.
				render();
				avg.tcanvas.setRenewFlag();
				imageView.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
			}
		}

		/***************************************************************
		* メッセージウィンドウの可視/不可視を取得する
		***************************************************************/
		public boolean getVisible() {
			return visible;
		}

		/***************************************************************
		* モードをセットする
		***************************************************************/
		public void setMode(int _mode) {
			// messagefinish is cleared even when nothing else changes. The bitmaps are rebuilt
			// only when the mode or the script's frame type has changed; otherwise the method
			// returns early.
			messagefinish = false;
			if(mode != _mode) {
				mode = _mode;
				avg.localdata.script.setMessageMode(mode);
				frameType = avg.localdata.script.getFrameType();
			}
			else if(frameType != avg.localdata.script.getFrameType()) {
				frameType = avg.localdata.script.getFrameType();
			}
			else return;


			// コンストラクタからの初回呼び出し時はまだ生成されていない
			if(imageView != null)
				imageView.setAlpha(255);

			if(mode == ModeWindow) {

				messagex = winMessagex;
				messagey = winMessagey;
				messageLength = winMessageLength;

				fx = messagex;
				fy = messagey;
				// The script gives four image names: the frame, then the left, centre and right
				// pieces of the name plate.
				String[] _frameimage = avg.localdata.script.getFrameImage();
				if(frameimage != null) {
					frameimage.recycle();
				}

				frameimage = avg.tstorage.loadImage(_frameimage[0]);

				if(nameimagel != null) nameimagel.recycle();
				if(nameimagec != null) nameimagec.recycle();
				if(nameimager != null) nameimager.recycle();

				nameimagel = avg.tstorage.loadImage(_frameimage[1]);
				nameimagec = avg.tstorage.loadImage(_frameimage[2]);
				nameimager = avg.tstorage.loadImage(_frameimage[3]);

				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();

				// The window is centred across the canvas and sits at its bottom edge; for
				// example, an 800-wide canvas and a 760-wide frame give windowx 20.
				windowx = (tScreenStatus.canvasWidth-windowwidth)/2;
				windowy = tScreenStatus.canvasHeight-windowheight;

				// Example: 20 characters at pitch 24 with extra 2 give a line width of 520 pixels
				// before wrapping.
				messagewidth = messageLength*(fontPitchX + fontPitchXAd);

				stringimage = Bitmap.createBitmap(windowwidth,windowheight, Bitmap.Config.ARGB_8888 );
				stringimage.eraseColor(0);
				stringcanvas = new Canvas(stringimage);

				// The name text bitmap spans the window width and is as tall as the centre piece
				// of the plate.
				nameimage = Bitmap.createBitmap(windowwidth,nameimagec.getHeight(), Bitmap.Config.ARGB_8888 );
				nameimage.eraseColor(0);
				namecanvas = new Canvas(nameimage);
			}
			else if(mode == ModeNovel) {

				messagex = novelMessagex;
				messagey = novelMessagey;
				messageLength = novelMessageLength;

				fx = messagex;
				fy = messagey;

				// Novel mode uses a full-canvas black frame at alpha 0xC0 instead of a frame image
				// and has no name plate; render checks the mode before using the name bitmaps.
				frameimage = Bitmap.createBitmap(tScreenStatus.canvasWidth,tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888 );
				frameimage.eraseColor(0xC0000000);
				nameimagel = null;
				nameimager = null;
				nameimagec = null;

				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();

				windowx = 0;
				windowy = 0;

				messagewidth = messageLength*(fontPitchX + fontPitchXAd);

				stringimage = Bitmap.createBitmap(windowwidth,windowheight,Bitmap.Config.ARGB_8888);
				stringimage.eraseColor(0);
				stringcanvas = new Canvas(stringimage);

				nameimage = null;
				namecanvas = null;
			}
		}

		/***************************************************************
		* 現在のモードを取り出す
		***************************************************************/
		public int getMode() {
			return mode;
		}

		public void render() {
			render(0,0);
		}

		/***************************************************************
		* メッセージウインドウの描画
		***************************************************************/
		public void render(int x, int y) {
			Canvas imageCanvas;

			imageCanvas = canvasBase;
			// The base bitmap is fully cleared first, then the layers are drawn in order: frame,
			// face, text, name plate and key-wait icon. Later layers cover earlier ones, and every
			// layer is shifted by x, y.
			imageBase.eraseColor(0x00000000);

			if(visible) {
				TF.DrawBitmap(imageCanvas,frameimage,windowx+x,windowy+y);

				// When no face bitmap is held but the script names a face other than "clear", the
				// face is loaded again through setFaceWindow; this happens, for example, after a
				// hidden render dropped it.
				if(this.faceimage == null
				&& !"clear".equals(avg.localdata.script.getFaceFileName()) ) {
					setFaceWindow(avg.localdata.script.getFaceFileName(),
							avg.localdata.script.getFaceX()+x,
							avg.localdata.script.getFaceY()+y);

				}
				if(faceimage != null)
					TF.DrawBitmap(imageCanvas,
						faceimage,
						avg.localdata.script.getFaceX()+x,
						avg.localdata.script.getFaceY()+y);

				TF.DrawBitmap(imageCanvas,stringimage,windowx+x,windowy+y);

				if(mode == ModeWindow) {
					// The plate is built from three pieces: the left cap, the centre piece
					// stretched to namewidth, and the right cap. It sits above the window top,
					// moved by the XML name offsets, and the name text goes over the centre piece.
					if(namewidth > 0) {
						TF.DrawBitmap(imageCanvas,nameimagel,windowx+nameOffsetX+x,windowy-nameimagel.getHeight()+nameOffsetY+y);
						imageCanvas.drawBitmap(nameimagec,
							new Rect(0,0,nameimagec.getWidth(),nameimagec.getHeight()),
							new Rect(windowx+nameOffsetX+nameimagel.getWidth()+x,windowy-nameimagel.getHeight()+nameOffsetY+y,namewidth+x+windowx+nameOffsetX+nameimagel.getWidth(),windowy-nameimagel.getHeight()+nameimagec.getHeight()+nameOffsetY+y),null);
						TF.DrawBitmap(imageCanvas,nameimage,windowx+nameimagel.getWidth()+nameStringOffsetX+nameOffsetX+x,windowy-nameimagel.getHeight()+nameStringOffsetY+nameOffsetY+y);
						TF.DrawBitmap(imageCanvas,nameimager,windowx+nameimagel.getWidth()+namewidth+x+nameOffsetX,windowy-nameimagel.getHeight()+nameOffsetY+y);
					}
				}

				if((messagefinish)&&(keywait)) {
					// The icon image is a horizontal strip of keyWaitImgClip frames, and the frame
					// shown is keywaitcount / keyWaitSpeed. Example: a 192-wide strip with clip 6
					// gives w 32, and speed 2 with count 7 shows frame 3 (source x 96 to 128).
					// Both XML values must be non-zero, and 11 / keyWaitSpeed must stay below
					// keyWaitImgClip.
					int w = keywaitimage.getWidth()/keyWaitImgClip;
					int h = keywaitimage.getHeight();
					int cnt = keywaitcount/keyWaitSpeed;
					int _x=x, _y=y;
					// メッセージモード別処理
					if(mode == ModeWindow) {
						// In window mode the icon sits in the window's bottom-right corner, moved
						// in by WaitX and WaitY; in novel mode it sits 8 pixels after the last
						// character, with its bottom on that line's font-size height.
						_x = windowx + windowwidth - w - waitx + x;
						_y = windowy + windowheight - h - waity + y;
					}
					else if(mode == ModeNovel) {
						_x = lastfx + 8 + x;
						_y = lastfy + fontSize - keywaitimage.getHeight() + y;
					}

					// During skip or auto the icon is not drawn, but its counter still advances.
					if((!avg.isSkip())&&(!avg.isAuto()))
						imageCanvas.drawBitmap(keywaitimage,
							new Rect(cnt*w,0,cnt*w+w,h),
							new Rect(_x,_y,_x+w,_y+h),null);

					if(keywaitcount >= 11)
						keywaitcount = 0;
					else keywaitcount++;

					// Both views are invalidated on each call that shows the icon, so its
					// animation keeps being redrawn.
					avg.tcanvas.invalidate();
					imageView.invalidate();
				}
			}
			else {
				// A hidden window drops its face bitmap, so the next visible render loads the face
				// again from the script's face name.
				faceimage = null;
			}
		}

		/***************************************************************
		* 透明度を設定する
		***************************************************************/
		public void setAlpha(int a) {
			imageView.setAlpha(a);
		}

		/***************************************************************
		* 一文字表示する
		*
		* 戻り値：ウェイト値
		*   0 .. waitなし
		*  -1 .. メッセージ終端
		***************************************************************/
		public int tick() {

			int	wait;

			// After addString, the first tick draws renderpoint characters again without a wait
			// and then puts one new character; only that character's wait is returned.
			if(renderpoint == 0)
				wait = putChar();
			else {
				wait = putChar(renderpoint);
				wait = putChar();
				renderpoint = 0;
			}

			if(wait == -1) messagefinish = true;

			return wait;
		}

		/***************************************************************
		* 文字列を設定する
		***************************************************************/
		public void setString(String _string) {

			// The name font size is applied before the TString is built and the name is drawn, so
			// both use that size; setFontSize at the end puts the body size back on textPaint and
			// the pitches.
			setNameFontSize(nameFontSize);
			string = new TString ( _string, fontPitchX, fontPitchX + fontPitchXAd, textPaint );
			fcnt = 0;
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);

			if(mode == ModeWindow) {
				fx = messagex;
				fy = messagey;
				stringimage.eraseColor(0);
				// The name is drawn twice: first in black one pixel down and to the right as a
				// shadow, then in white on top.
				namewidth = string.getNameWidth(true);
				nameimage.eraseColor(0);

				drawChars(namecanvas,string.getName(),1,1,0xFF000000);
				drawChars(namecanvas,string.getName(),0,0,0xFFFFFFFF);

			}

			// Both branches apply a body size: the script's size when it differs from the current
			// one, otherwise the current size again.
			if(fontSize != avg.localdata.script.getFontSize())
				setFontSize(avg.localdata.script.getFontSize());
			else
				setFontSize(fontSize);

			renderpoint = 0;
		}

		/**
		 * Unlike setString, this keeps stringimage and the name plate and moves the pen back to
		 * the window-mode start, even in novel mode. It also stores rp so the next tick first
		 * draws rp characters again.
		 */
		public void addString(String _string,int rp) {
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);
			string = new TString ( _string, fontPitchX, fontPitchX + fontPitchXAd, textPaint );
			fx = messagex = winMessagex;
			fy = messagey = winMessagey;
			fcnt = 0;
			this.renderpoint = rp;
		}

		/***************************************************************
		* フォントサイズを変更する
		***************************************************************/
		public void setFontSize(int f) {
			// 0 means the XML default size.
			if(f==0)
				fontSize = fontSizeDefault;
			else fontSize = f;
			avg.localdata.script.setFontSize(fontSize);
			textPaint.setTextSize(fontSize);
			fontMetrics = textPaint.getFontMetrics();
			fontPitchX = fontSize;
			fontPitchY = fontSize;
			// Example: size 20 with extra 2 and a length of 20 give a width of 440.
			messagewidth = messageLength*(fontSize + fontPitchXAd);
		}

		/***************************************************************
		* フォントサイズを変更する(名前用)
		***************************************************************/
		public void setNameFontSize(int f) {
			// Only the paint, the pitches and messagewidth change; the fontSize field keeps the
			// body size, so setFontSize(fontSize) restores it.
			textPaint.setTextSize(f);
			fontMetrics = textPaint.getFontMetrics();
			fontPitchX = f;
			fontPitchY = f;
			messagewidth = messageLength*(f + fontPitchXAd);
		}

		/***************************************************************
		* 顔グラをセットする
		***************************************************************/
		public void setFaceWindow(String _facefilename) {

			// "clear" removes the face and stores that name in the script; any other name loads
			// the image and resets its position to the XML defaults.
			if("clear".equals(_facefilename) == false) {
				avg.localdata.script.setFaceFileName(_facefilename);
				faceimage = avg.tstorage.loadImage(avg.localdata.script.getFaceFileName());
				avg.localdata.script.setFaceX(faceDefaultX);
				avg.localdata.script.setFaceY(faceDefaultY);
			}
			else { // if "clear"
				avg.localdata.script.setFaceFileName("clear");
				faceimage = null;
			}

		}

		/***************************************************************
		* 顔グラをセットする
		***************************************************************/
		public void setFaceWindow(String _facefilename,int x, int y) {

			// Unlike the one-argument form, this keeps the given position and loads the face even
			// for "clear".
			avg.localdata.script.setFaceFileName(_facefilename);
			avg.localdata.script.setFaceX(x);
			avg.localdata.script.setFaceY(y);
			faceimage = avg.tstorage.loadImage(avg.localdata.script.getFaceFileName());

		}

		/***************************************************************
		* CR処理
		***************************************************************/
		public void setCR() {
			fx = messagex;
			// This is the same line advance putChar uses for '\n' and for wrapping.
			fy = fy + fontPitchY + fontPitchYAd;
		}

		/***************************************************************
		* キーウェイトを設定する
		***************************************************************/
		public void setKeyWait(boolean _keywait) {
			keywait = _keywait;
		}

		/**
		 * Marks the text as finished and waiting, so render shows the key-wait icon without a tick
		 * having reached the end.
		 */
		public void setKeyWait2() {
			messagefinish = true;
			keywait = true;
		}

		/***************************************************************
		* 文字列をクリアする
		***************************************************************/
		public void clearString() {
			// Once string is null, putChar returns -1 straight away, so the next tick ends the
			// message.
			string = null;
			fx = messagex;
			fy = messagey;
			namewidth = 0;
			stringimage.eraseColor(0);

			avg.tcanvas.invalidate();
			imageView.invalidate();
		}

		/***************************************************************
		* ウェイトをかけながら一文字ごとに描画する
		***************************************************************/
		public int putChar() {
			TCharacter tcharacter;
			// Stays -1 until a character is drawn, so reaching the end before any character tells
			// the caller the text is finished.
			int wait = -1;

			if(string == null) return -1;

			while(true) {
				tcharacter = string.getCharacter(textPaint);
				// Newlines draw nothing; they only move the pen to the next line and the loop
				// reads on.
				if((tcharacter != null)&&(tcharacter.character == '\n')) {
					fx = messagex;
					fy = fy + fontPitchY + fontPitchYAd;
					continue;
				}

				if(tcharacter == null) return wait;
				if(tcharacter.character == 0) return wait;

				// Example: messagex 40 and width 520 give a limit of 560, so with fx 548 a
				// 26-pitch character (reaching 574) wraps to a new line.
				if(fx+tcharacter.pitch > messagex + messagewidth) {
					fx = messagex;
					fy = fy + fontPitchY + fontPitchYAd;
				}

				// A character with a non-empty excharacter is drawn as an image. The image is
				// reloaded only for the listed characters, so other characters reuse the last one
				// loaded.
				if(!"".equals(tcharacter.excharacter)) {

			         switch(tcharacter.character) {
			         case '×':
			         case '―':
			         case '…':
			         case '○':
			         case '外':
			         case '～':
			        	 if(this.exstringimage != null) this.exstringimage.recycle();
			        	 this.exstringimage = avg.tstorage.loadImage(tcharacter.excharacter);
			        	 break;
			         }

			         stringcanvas.drawBitmap(this.exstringimage,fx,fy+exOffsetY,null);
			         tcharacter.excharacter = "";

				}
				else {

					// A black copy one pixel down and to the right gives every character a shadow
					// under its own colour.
					drawChar(stringcanvas, tcharacter.character, fx+1, fy+1, 0xFF000000);
					drawChar(stringcanvas, tcharacter.character, fx, fy, tcharacter.color);
				}

				avg.tcanvas.invalidate();
				imageView.invalidate();

				wait = tcharacter.wait;
				lastfx = fx += tcharacter.pitch;
				lastfy = fy;

				fcnt++;

				// 名前指定の文字は続けて描画する
				if(!tcharacter.isName) return wait;
			}
		}

		public int putChar(int cnt1) {
			TCharacter tcharacter;
			int cnt;

			// Counting starts at fcnt, so this draws cnt1 - fcnt characters without waits and does
			// not change fcnt; after addString fcnt is 0, so exactly renderpoint characters are
			// drawn.
			if((string == null)||(cnt1 <= 0)) return cnt1;

			cnt = fcnt;
			while(true) {
				tcharacter = string.getCharacter(textPaint);
				if((tcharacter != null)&&(tcharacter.character == '\n')) {
					fx = messagex;
					fy = fy + fontPitchY + fontPitchYAd;
					continue;
				}

				if(tcharacter == null) return cnt1;

				if(fx+tcharacter.pitch > messagex + messagewidth) {
					fx = messagex;
					fy = fy + fontPitchY + fontPitchYAd;
				}

				if(tcharacter.excharacter != "") {

			         switch(tcharacter.character) {
			         case '×':
			         case '―':
			         case '…':
			         case '○':
			         case '外':
			         case '～':
			        	 if(this.exstringimage != null) this.exstringimage.recycle();
			        	 this.exstringimage = avg.tstorage.loadImage(tcharacter.excharacter);
			        	 break;
			         }

			         stringcanvas.drawBitmap(this.exstringimage,fx,fy+exOffsetY,null);
			         tcharacter.excharacter = "";

				}
				else {
					drawChar(stringcanvas, tcharacter.character, fx+1, fy+1, 0xFF000000);
					drawChar(stringcanvas, tcharacter.character, fx, fy, tcharacter.color);
				}

				avg.tcanvas.invalidate();
				imageView.invalidate();

				lastfx = fx += tcharacter.pitch;
				lastfy = fy;
				cnt++;

				if(cnt >= cnt1) return cnt1;
			}
		}

		public void reputChar() {
			// Because putChar(int) counts from fcnt, calling it with fcnt draws one character when
			// fcnt is positive and nothing when it is 0.
			putChar(fcnt);
		}

		public void flashChar() {
			// fcnt is set to Integer.MAX_VALUE first, so in putChar(int) cnt starts there. After
			// one character, cnt++ wraps to Integer.MIN_VALUE, which stays below the limit, so
			// drawing goes on until the text runs out.
			fcnt = Integer.MAX_VALUE;
			putChar(Integer.MAX_VALUE);
			messagefinish = true;
		}

		public int drawChars(Canvas canvas,String _string, int _x, int _y, int _color) {
			return drawChars(canvas,_string,_x,_y,_color,0);
		}

		public int drawChars(Canvas canvas,String _string, int _x, int _y, int _color, int kanaCorrect) {

			TString string;
			TCharacter tcharacter;

			// Local fx and fy shadow the fields, so drawing a name or other string does not move
			// the message pen.
			int	fx = _x, fy = _y,color = _color;

			string = new TString ( _string, _color, fontPitchX, fontPitchX + fontPitchXAd, textPaint );

			do {
				tcharacter = string.getCharacter(textPaint);

				if((tcharacter != null)&&(tcharacter.character == '\n')) {
					fx = _x;
					fy = fy + fontPitchY + fontPitchYAd;
				}
				else break;
			} while(true);

			// An empty or all-newline string draws nothing and returns the colour it was given.
			if(tcharacter == null) return _color;

			do {
				if(tcharacter == null) break;
				if(tcharacter.character == '\n') {
					fx = _x;
					fy = fy + fontPitchY + fontPitchYAd;
				}
				else {
					color = tcharacter.color;
					drawChar(canvas, tcharacter.character, fx, fy, tcharacter.color, kanaCorrect);
					fx += tcharacter.pitch;
				}
				tcharacter = string.getCharacter(textPaint);
			} while(true);

			// Returns the colour of the last character drawn, so a caller can carry a colour
			// change into the next call.
			return color;
		}

		public int centeringChars(Canvas canvas,String _string, int _x, int _y, int _color) {
			return centeringChars(canvas,_string,_x,_y,_color,0);
		}

		public int centeringChars(Canvas canvas,String _string, int _x, int _y, int _color, int kanaCorrect) {

			TString string;
			TCharacter tcharacter;

			int width = 0;

			string = new TString ( _string, fontPitchX, fontPitchX + fontPitchXAd, textPaint );

			do {
				tcharacter = string.getCharacter(textPaint);
				if(tcharacter == null) {
					break;
				}

				width = width + tcharacter.pitch;

			} while(true);

			// Example: three characters of pitch 24 add up to 72, so drawing starts 36 pixels left
			// of _x.
			return drawChars(canvas,_string,_x-width/2,_y,_color,kanaCorrect);
		}

		/***************************************************************
		* 一文字を描画する
		***************************************************************/
		public void drawChar(Canvas canvas, char _ch, int _x, int _y, int _color) {
			drawChar(canvas,_ch,_x,_y,_color,0);
		}

		public void drawChar(Canvas canvas, char _ch, int _x, int _y, int _color, int kanaCorrect) {

			char ch[] = new char[1];
			ch[0] = _ch;

			// fontMetrics.top is negative (above the baseline), so subtracting it puts the glyph's
			// top at _y; for example, top -26 gives a baseline at _y + 26.
			int baseY = (int)(_y - fontMetrics.top);

			if(TCanvas.kindle) {
				// On Kindle the baseline is lowered further by the font's bottom metric, rounded
				// by adding 0.5 before truncation.
				float diff = fontMetrics.bottom + 0.5f;
				baseY = (int)(baseY + diff);
			}
			textPaint.setColor(_color);
			canvas.drawText(ch,0,1,_x,baseY,textPaint);
		}

		public int getWindowLineCount() {
			// Returns the WinLineCount read from the XML, or 0 when the tag is absent.
			return winLineCount;
		}
	}

}
