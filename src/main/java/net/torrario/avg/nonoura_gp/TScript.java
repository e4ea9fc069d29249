/*
 * Interprets a line-based scene script: loadScript fetches a file, and each tick() runs lines from
 * scriptCounter until a message block, a command that hands control elsewhere, or the end of the
 * file stops it. analysis() classifies each line and splits '#' commands into tokens, which tick()
 * passes to the canvas, message window, media player, save and flag stores of the shared Avg
 * object. Jumps, calls and returns move scriptCounter or load another file, and call frames are
 * kept on a stack in the local data. Conditions go through an evaluator that splits text into a
 * tree at its lowest-priority operator and reduces it on two array stacks.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * この TScript クラスがスクリプトの核となるクラスとなります
 */
public class TScript {

	/**
	 * loadScript wraps a bare script name with these, so "initial" becomes "script/initial.src".
	 */
	private static final String ScriptPath = "script/", ScriptExt = ".src";
	/**
	 * Folder prefixes for background, CG, event and sound-effect files. The BG and CG extensions
	 * are instance fields instead, because the constructor may switch them.
	 */
	private static final String BGPath = "bg/", CGPath = "cg/", EVPath = "ev/",
			SEPath = "se/", SEExt = ".snd";
	/**
	 * The bgm command joins these, so "#bgm title" plays and records "bgm/title.snd".
	 */
	public static final String BGMPath = "bgm/", BGMExt = ".snd";
	public static final String VoicePath = "voice", VoiceExt = ".snd";
	private static final String InitialScriptFileName = "initial";

	/**
	 * Result codes of analysis(). ScNone is a blank line or an empty message block, ScComment a
	 * line starting with ';' or '.', SCommand a '#' line. For a message block, a single '+' line
	 * gives ScMessageNoWait and "++" gives ScMessageAdd; a blank line, a '*' line or reaching the
	 * line limit gives ScMessage.
	 */
	private static final int ScNone = 0, ScComment = 1, SCommand = 2,
			ScMessage = 3, ScMessageNoWait = 4, ScMessageAdd = 5;
	/**
	 * Values of messageEndCode. Continue is chosen when the closing marker is "*+", Normal for a
	 * plain '*'. In novel mode Normal adds a newline after the block's text.
	 */
	private static final int MessageEndCodeNormal = 0, MessageEndCodeContinue = 1;
	/**
	 * Parallel tables for "#bgc": the name at index c selects the ARGB value at the same index, so
	 * "#bgc red" loads 0xffff0000. Both arrays must keep the same order and length.
	 */
	private static final String[] ColorNameTable = { "black", "blue", "gray",
			"green", "red", "white", "yellow", "purple", "aqua" };
	private static final int[] ColorValueTable = { 0xff000000, 0xff0000ff,
			0xff808080, 0xff00ff00, 0xffff0000, 0xffffffff, 0xffffff00,
			0xffff00ff, 0xff00ffff };
	/**
	 * Parallel tables for "#wipe": the name at index k selects the code at index k, so both must
	 * keep the same order and length. For example "fade" is at index 1 and selects code 2.
	 */
	private static final String[] WipeNameTable = { "flash", "fade", "htblind",
			"hbblind", "vlblind", "vrblind", "ttob", "btot", "ltor", "rtol",
			"hin", "hout", "vin", "vout", "hshutter", "vshutter", "boxin",
			"boxout", "rrotate", "lrotate", "scrollup", "scrolldown",
			"scrollleft", "scrollright", "shake", "shakev", "shakeh", "shake2",
			"shakev2", "shakeh2", "pstarput", "pstarputr", "pscrollleft",
			"pscrollright", "pscrollup", "pscrolldown" };
	private static final int[] WipeValueTable = { 1, 2, 5, 6, 7, 8, 9, 10, 11,
			12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 29, 30,
			31, 32, 33, 34, 35, 36, 37, 38, 39, 40 };
	/**
	 * Visibility passed to setVisible or fadeVisible by "#mes off".
	 */
	private static final boolean MessageOffFlag = false;
	/**
	 * Flag kinds set by analysisFlag. getFlag returns the index of a FlagTypeValue as the value
	 * itself, and setFlag ignores that kind.
	 */
	private static final int FlagTypeGlobal = 0, FlagTypeTitleMenu = 1,
			FlagTypeLocal = 2, FlagTypeLocal2 = 3, FlagTypeValue = 4;
	/**
	 * Length in milliseconds given to vibrate() before select, fselect and map commands.
	 */
	private static final int VibrateCount = 500;

	private static final int SaveTitleLength = 18;

	/**
	 * Size of both expression stacks. Nothing checks the bounds, so an expression tree with more
	 * than 64 nodes makes pushStackTree throw ArrayIndexOutOfBoundsException.
	 */
	private static final int StackSize = 64;
	/**
	 * Cleared by loadScript and read through isLoading().
	 */
	private boolean scriptLoadingFlag;
	private List<String> scriptSource;

	/**
	 * scriptCounter is the index of the next line to analyse. The two pointers are the tops of
	 * stackTree and stackPolish, and both are reset to 0 at the start of each expression
	 * evaluation.
	 */
	private int scriptCounter, stackTreePointer, stackPolishPointer;
	/**
	 * Tokens of the last '#' line, lowercased. Index 0 is the command name without the '#'.
	 */
	private String[] scriptCommand;

	/**
	 * Index 0 is the background and indices 1 to 6 are the CG slots, because "cg k wait" sets
	 * index k + 1. While any set flag's animation is still running, tick() returns before it runs
	 * any line.
	 */
	private boolean[] moveWait = new boolean[7], zoomWait = new boolean[7],
			alphaWait = new boolean[7];

	/**
	 * Set by "#animation set" and cleared by "#animation start". It is passed as the last argument
	 * to every move, zoom and alpha call made between those two commands.
	 */
	private boolean animationSet = false;
	/**
	 * Set only when a '*' line closes a message block. Otherwise it keeps the value from an
	 * earlier block.
	 */
	private int messageEndCode;

	private int loadErrorCounter;
	private String loadFileName;

	/**
	 * Lines of the current message block, cleared and refilled by analysis() for each block.
	 */
	private List<String> scriptmessage = new ArrayList<String>();
	/**
	 * stackTree receives the node strings in traversal order, and stackPolish holds operand values
	 * while checkExpression or getExpression reduces them.
	 */
	private String[] stackTree = new String[StackSize];
	private int[] stackPolish = new int[StackSize];
	/**
	 * Absolute deadline from System.currentTimeMillis(), set by "#wait" and "#wait2" to the
	 * current time plus the parsed argument.
	 */
	public long scriptWaitTimer;
	/**
	 * -1 when the loaded file has no "#kidoku" line. Otherwise it is the base index into the
	 * global flags, and the n-th '*' line of the file uses flag kidokuOffset + n.
	 */
	private int kidokuOffset;
	/**
	 * For each '*' line of the file, in order, the index of the line after it. tick() compares
	 * these entries with scriptCounter after a message block.
	 */
	private int[] kidokuPointerList;
	/**
	 * Script name and counter taken before each line is analysed. Commands that save or record a
	 * resume point use these, so the point is the line that triggered them and not the line after
	 * it.
	 */
	private String scriptNameSave;
	private int scriptCounterSave;
	private String BGExt = ".jpg";
	private String CGExt = ".png";

	/**
	 * Visible choices built by setSelectMenu. decidedSelectMenu indexes this array by the position
	 * of the chosen entry.
	 */
	private Select[] select;
	/**
	 * Set by "#setselect". It selects which global select flags memory mode checks and which ones
	 * decidedSelectMenu adds to.
	 */
	public int selectNo;

	private Avg avg;

	/**
	 * The Context is cast, so it must be the Avg instance; any other Context throws
	 * ClassCastException. With fileExtIsImg set, background and CG files both use ".img".
	 */
	public TScript(Context c) {
		avg = ((Avg)c);
		if(avg.settings.fileExtIsImg){
			BGExt = ".img";
			CGExt = ".img";
		}
	}

	/**
	 * スクリプト名を指定して読み込む 
	 * 該当ファイルが読めなければメッセージを表示して false を返す
	 * 
	 * @param filename スクリプト名
	 * @return 正常処理なら true
	 * */
	public boolean loadScript(String filename) {
		// The full path is stored as the status name before the load is tried, so it stays there
		// even when loading fails; nextScript, callScript and returnScript restore the old name on
		// failure.
		filename = ScriptPath + filename + ScriptExt;
		avg.localdata.script.getStatus().setName(filename);

		List<String> ret = avg.tstorage.loadScript(filename);
		
		// On success the counter restarts at 0, the read-tracking table is rebuilt for the new
		// lines, and the wait flags are cleared so a wait left over from the previous file cannot
		// block this one. On failure scriptSource and scriptCounter keep their previous values.
		if (ret != null) {
			scriptSource = ret;
			scriptCounter = 0;
			scriptLoadingFlag = false;

			// 既読判定を初期化
			initializeKidoku();

			// ウェイトフラグをクリアする
			for (int i = 0; i < moveWait.length; i++)
				moveWait[i] = false;
			for (int i = 0; i < zoomWait.length; i++)
				zoomWait[i] = false;
			for (int i = 0; i < alphaWait.length; i++)
				alphaWait[i] = false;
			return true;
		} else {
			String mes = ("file not found:" + filename);
			Toast.makeText(avg, mes, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * 初期Loadを実行（default）
	 */
	public void loadInitialScript() {
		// The boolean result of loadScript is dropped here; a failure shows only the toast.
		loadScript(InitialScriptFileName);
	}

	/**
	 * スクリプトのロード中かどうかを返す
	 * 
	 * @return スクリプトのロード中ならtrue
	 */
	public boolean isLoading() {
		return scriptLoadingFlag;
	}

	/**
	 * スクリプトの行カウンタを設定する
	 * 
	 * @param v カウンタに設定する値
	 */
	public void setScriptCounter(int v) {
		scriptCounter = v;
	}

	/**
	 * スクリプトの行カウンタを取得する
	 * 
	 * @return 現在のスクリプトカウント
	 */
	public int getScriptCounter() {
		return scriptCounter;
	}

	/**
	 * スクリプトの行数を取得する
	 * 
	 * @return スクリプトの行数
	 */
	public int getScriptSourceSize() {
		// Returns 0 before any script has loaded.
		if (scriptSource != null) {
			return scriptSource.size();
		} else {
			return 0;
		}
	}

	/**
	 * 行末等の空白を排除しスクリプトを解析する
	 * 
	 * @return スクリプトの種類：ScNone、ScComment、SCommand、ScMessage、ScMessageNoWait、ScMessageAdd
	 */
	private int analysis() {
		// Precondition: scriptCounter < scriptSource.size(). On every path scriptCounter moves
		// past at least the lines consumed, so the loop in tick() keeps moving forward.
		int i, len;

		len = scriptSource.get(scriptCounter).length();
		char c = 0;
		// Finds the first character that is not a space or a tab. c keeps that character and i its
		// index; i == len means the line is blank.
		for (i = 0; i < len; i++) {
			c = scriptSource.get(scriptCounter).charAt(i);
			if (c != ' ' && c != '\t') {
				break;
			}
		}
		// 空行
		if (i == len) {
			scriptCounter++;
			return ScNone;
		} else if (';' == c || '.' == c) {
			// コメント
			scriptCounter++;
			return ScComment;
		} else if ('#' == c) {
			scriptCommand = null;
			String line = scriptSource.get(scriptCounter);

			// Anything from the first ';' onward is dropped as a trailing comment before the line
			// is split into tokens.
			int p = line.indexOf(';');
			if (0 < p)
				line = line.substring(0, p);

			int n, j;
			boolean flag;

			j = i + 1;

			// First pass: counts the tokens. n starts at 1 for the command name, and each change
			// from a space to another character adds one, so a run of spaces counts as one
			// separator. Only ' ' separates tokens; tabs stay inside them. "#bg  room 10" gives n
			// = 3.
			for (n = 1, flag = false, i = j; i < line.length(); i++) {
				if (flag) {
					if (' ' != line.charAt(i)) {
						n++;
						flag = false;
					}
				} else {
					if (' ' == line.charAt(i))
						flag = true;
				}
			}

			scriptCommand = new String[n];

			// Second pass: j marks where a token starts (first the character after '#'), and a
			// space closes the token j..i. A trailing space leaves flag true, so no empty last
			// token is added. "#cg 1 A01" becomes {"cg", "1", "a01"}; arguments are lowercased
			// too.
			for (n = 0, flag = false, i = j; i < line.length(); i++) {
				if (flag) {
					if (' ' != line.charAt(i)) {
						j = i;
						flag = false;
					}
				} else {
					if (' ' == line.charAt(i)) {
						scriptCommand[n] = (line.substring(j, i))
								.toLowerCase();
						n++;
						flag = true;
					}
				}
			}
			if (!flag)
				scriptCommand[n] = (line.substring(j, line.length()))
						.toLowerCase();
			scriptCounter++;
			return SCommand;
		} else {
			// Collects message lines until a blank line, a '*' marker or a '+' marker. In novel
			// mode (ModeNovel) the window line count does not limit how many lines are
			// collected.
			int outCode = ScMessage;
			scriptmessage.clear();

			// The window line count limits only the lines counted by n. In novel mode the loop
			// ends only at a blank line or at a '*' or '+' marker.
			int mesLines = avg.tMessage.meswin.getWindowLineCount();
			for (int n = 0; avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel
					|| n < mesLines;) {
				String line = scriptSource.get(scriptCounter);
				len = line.length();
				i = TF.skipSpace(line, 0);
				if (i == line.length()) {
					break;
				} else if ('*' == scriptSource.get(scriptCounter).charAt(i)) {
					// A '*' line ends the block. "*+" selects Continue, and the catch handles a
					// '*' that is the last character of the line.
					messageEndCode = MessageEndCodeNormal;
					try {
						if ('+' == scriptSource.get(scriptCounter).charAt(
								i + 1)) {
							messageEndCode = MessageEndCodeContinue;
						}
					} catch (StringIndexOutOfBoundsException e) {
					}
					break;
				} else {
					// A '+' line ends the block without being added to the text. "++" selects
					// ScMessageAdd, and a lone '+' selects ScMessageNoWait.
					if ('+' == scriptSource.get(scriptCounter).charAt(i)) {
						outCode = ScMessageNoWait;
						try {
							if ('+' == scriptSource.get(scriptCounter).charAt(
									i + 1)) {
								outCode = ScMessageAdd;
							}
						} catch (StringIndexOutOfBoundsException e) {
						}
						break;
					} else {
						if (n == 0 && '【' == scriptSource.get(scriptCounter).charAt(i)) {
							// 先頭の名前行は行数に数えない
							scriptmessage.add((scriptSource
									.get(scriptCounter++)).substring(i, len));
						} else {
							scriptmessage.add((scriptSource
									.get(scriptCounter++)).substring(i, len));
							n++;
						}
					}
				}
			}

			// Steps past the line that stopped the loop, which was read but not added to the text.
			scriptCounter++;

			// A block with no text lines, such as a marker on the first line, becomes ScNone, so
			// tick() moves on to the next line.
			if (scriptmessage.size() == 0) {
				outCode = ScNone;
			}
			return outCode;
		}
	}

	/**
	 * スクリプトを進める
	 */
	public void tick() {
		// Runs lines one after another within a single call. The call returns after a message
		// block, after any command that ends in return, or at the end of the file.
		int sc = 0;

		if (scriptCounter >= scriptSource.size())
			return;

		// ウェイト解除チェック
		int i;
		// Checks move, then zoom, then alpha waits. A flag is cleared only once its slot is idle,
		// so a running move returns before any zoom or alpha flag is looked at.
		for (i = 0; i < moveWait.length; i++) {
			if (moveWait[i] && avg.tcanvas.isMove(i))
				return;
			moveWait[i] = false;
		}

		// Zoom
		for (i = 0; i < zoomWait.length; i++) {
			if (zoomWait[i] && avg.tcanvas.isZoom(i))
				return;
			zoomWait[i] = false;
		}

		// Alpha
		for (i = 0; i < alphaWait.length; i++) {
			if (alphaWait[i] && avg.tcanvas.isAlpha(i))
				return;
			alphaWait[i] = false;
		}

		do {
			// Records the resume point before analysis() moves the counter past this line.
			scriptNameSave = avg.localdata.script.getStatus().getName();
			scriptCounterSave = scriptCounter;
			sc = analysis();
			switch (sc) {
			case ScNone:
			case ScComment:
				break;
			case ScMessageNoWait:
			case ScMessageAdd:
			case ScMessage: {
				// Joins the block's lines with newlines, so ["【A】", "Hello"] becomes "【A】\nHello".
				String s = scriptmessage.get(0);
				for (int ii = 1; ii < scriptmessage.size() && scriptmessage.get(ii) != null; ii++) {
					s = s + "\n" + scriptmessage.get(ii);
				}

				int saveIndex = 0;

				// Novel mode adds the text to the stored message, and the resume point is the line
				// after the block.
				if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel) {
					avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
					avg.localdata.script.getStatus().setCounter(scriptCounter);
					avg.tlog.add(s, avg.localdata.script.getVoice());

					if (messageEndCode == MessageEndCodeNormal) {
						s = s + "\n";
					}
					avg.localdata.script.setMessage(avg.localdata.script.getMessage() + s);
				} else {
					// Window mode with scriptLoadType 0 resumes at the start of this block, so
					// loading a save shows this message again; any other value resumes after it.
					if (avg.settings.scriptLoadType == 0) {
						avg.localdata.script.getStatus().setName2(scriptNameSave);
						avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					} else {
						avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
						avg.localdata.script.getStatus().setCounter(scriptCounter);
					}

					// "++" appends. saveIndex is the stored message length before the append,
					// which tells addString where the new text starts; with "Hi\n" stored and s =
					// "there", saveIndex is 3.
					if (sc == ScMessageAdd) {
						avg.tlog.addplus(s);
						saveIndex = avg.localdata.script.getMessage().length();
						avg.localdata.script.setMessage(avg.localdata.script.getMessage() + s);
					} else {
						avg.tlog.add(s, avg.localdata.script.getVoice());
						avg.localdata.script.setMessage(s);
					}
				}

				// ScMessage and ScMessageNoWait replace the window text, and ScMessageAdd appends.
				// startMessage gets true for ScMessage and ScMessageAdd and false for
				// ScMessageNoWait.
				if ((sc == ScMessage) || (sc == ScMessageNoWait)) {
					avg.tMessage.meswin.setString(s);
				} else {
					if (sc == ScMessageAdd) {
						avg.tMessage.meswin.addString(avg.localdata.script.getMessage(),
								saveIndex);
					}
				} // end if (sc == ScMessage) || (sc == ScMessageNoWait)
				avg.tMessage.meswin.setKeyWait(true);
				avg.tMessage.startMessage(sc == ScMessage
						|| sc == ScMessageAdd);
				avg.tKey.clearKeyCode();
				// analysis() left scriptCounter on the line after the closing '*', which is
				// exactly what initializeKidoku stored. So entry n matches, and flag kidokuOffset
				// + n is checked and then set; with offset 100 the third '*' uses flag 102.
				// Skipping stops at a block whose flag was still unset, unless the environment's
				// skip mode is on.
				if (kidokuOffset >= 0) {
					for (int n = 0; n < kidokuPointerList.length; n++) {
						if (kidokuPointerList[n] == scriptCounter) {
							if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode()) {
								if (!avg.globaldata.flags
										.getKidokuFlag(kidokuOffset + n)) {
									avg.setSkipFlag(false);
									avg.tcanvas.setIconMode(0);
								}
							}
							avg.globaldata.flags.setKidokuFlag(kidokuOffset + n, true);
							break;
						}
					}
				} else {
					// A file without "#kidoku" stops skipping at every message block, unless the
					// environment's skip mode is on.
					if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode()) {
						avg.setSkipFlag(false);
						avg.tcanvas.setIconMode(0);
					}
				}
				return;
			} // end case
			case SCommand:

				// "bga" is handled as "bg" when adultMode is false. With adultMode true it falls
				// to the next branch, which loads colour 0.
				if ("bg".equals(scriptCommand[0])
						|| (("bga".equals(scriptCommand[0])) && !avg.settings.adultMode)) {
					String filename = null;
					// packDataType chooses the folder. Types 0, 1 and 4 always use bg/. Type 2
					// sends names starting with "ev" or "ea" to ev/, and type 3 sends "ea" to "ee"
					// there, so "eb01" becomes "ev/eb01.jpg". Types 2 and 3 need a name of at
					// least two characters; any other type leaves filename null.
					if (avg.settings.packDataType == 0) {
						filename = BGPath + scriptCommand[1] + BGExt;
					} else if (avg.settings.packDataType == 1) {
						filename = BGPath + scriptCommand[1] + BGExt;
					} else if (avg.settings.packDataType == 2) {
						if ("bg".equals(scriptCommand[1].substring(0, 2))) {
							filename = BGPath + scriptCommand[1] + BGExt;
						} else if ("ev".equals(scriptCommand[1].substring(
								0, 2))) {
							filename = EVPath + scriptCommand[1] + BGExt;
						} else if ("ea".equals(scriptCommand[1].substring(
								0, 2))) {
							filename = EVPath + scriptCommand[1] + BGExt;
						} else {
							filename = BGPath + scriptCommand[1] + BGExt;
						}
					} else if (avg.settings.packDataType == 3) {
						if ("ea".equals(scriptCommand[1].substring(0, 2))
								|| "eb".equals(scriptCommand[1].substring(
										0, 2))
								|| "ec".equals(scriptCommand[1].substring(
										0, 2))
								|| "ed".equals(scriptCommand[1].substring(
										0, 2))
								|| "ee".equals(scriptCommand[1].substring(
										0, 2))) {
							filename = EVPath + scriptCommand[1] + BGExt;
						} else {
							filename = BGPath + scriptCommand[1] + BGExt;
						}
					} else if (avg.settings.packDataType == 4) {
						filename = BGPath + scriptCommand[1] + BGExt;
					}
					avg.tcanvas.loadBGImage(filename);
					// Marks the album entry as seen when the bare name is listed in the album
					// data.
					int no = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
					if (no != -1) {
						avg.globaldata.flags.setAlbumFlag(no, true);
					}
					// Optional third and fourth tokens set the background position right after
					// loading.
					if (scriptCommand.length >= 4) {
						avg.tcanvas.setBGPos(
								TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]));
					}
				}
				else if ("bga".equals(scriptCommand[0])) {
					avg.tcanvas.loadBGColor(0x00000000);
				}
				else if ("bgc".equals(scriptCommand[0])) {
					// The loop leaves c equal to the table length when no name matched. The
					// argument is then treated as a number and OR'd with 0xff000000, so the colour
					// is always opaque.
					int c;
					for (c = 0; c < ColorNameTable.length; c++) {
						if (scriptCommand[1].equals(ColorNameTable[c])) {
							avg.tcanvas.loadBGColor(ColorValueTable[c]);
							avg.tcanvas.setBGPos(0, 0);
							avg.tcanvas.setBGScale(100);
							break;
						}
					}
					if (c >= ColorNameTable.length) {
						avg.tcanvas.loadBGColor(0xff000000
								| TF.strToInt(scriptCommand[1]));
						avg.tcanvas.setBGPos(0, 0);
						avg.tcanvas.setBGScale(100);
					}
				}
				else if ("bgpos".equals(scriptCommand[0])) {
					avg.tcanvas.setBGPos(TF.strToInt(scriptCommand[1]),
							TF.strToInt(scriptCommand[2]));
				}
				else if ("bgposadd".equals(scriptCommand[0])) {
					avg.tcanvas.addBGPos(TF.strToInt(scriptCommand[1]),
							TF.strToInt(scriptCommand[2]));
				}
				else if ("cg".equals(scriptCommand[0])
						|| (("cga".equals(scriptCommand[0])) && !avg.settings.adultMode)) {
					// Token 1 is the slot and token 2 the image name. Type 0 tries cg/ and falls
					// back to bg/ when isFileExistsPack reports non-zero. Type 1 uses the first
					// letter plus "x/" as the folder ("a01" becomes "ax/a01.png"). Type 2 sends
					// "ev" and "ea" names to ev/ with the BG extension before the same fallback.
					// Type 4 uses cg/ for names starting with a digit and cg2/ otherwise.
					String filename = null;
					if (avg.settings.packDataType == 0) {
						filename = CGPath + scriptCommand[2] + CGExt;
						if (avg.tstorage.isFileExistsPack(filename) != 0) {
							filename = BGPath + scriptCommand[2] + BGExt;
						}
					} else if (avg.settings.packDataType == 1) {
						filename = scriptCommand[2].substring(0, 1)
								+ "x/" + scriptCommand[2] + CGExt;
					} else if (avg.settings.packDataType == 2) {
						if ("ev".equals(scriptCommand[2].substring(0, 2))) {
							filename = EVPath + scriptCommand[2] + BGExt;
						} else if ("ea".equals(scriptCommand[2].substring(
								0, 2))) {
							filename = EVPath + scriptCommand[2] + BGExt;
						} else {
							filename = CGPath + scriptCommand[2] + CGExt;
						}
						if (avg.tstorage.isFileExistsPack(filename) != 0) {
							filename = BGPath + scriptCommand[2] + BGExt;
						}
					} else if (avg.settings.packDataType == 3) {
						filename = CGPath + scriptCommand[2] + CGExt;
					} else if (avg.settings.packDataType == 4) {
						char head = scriptCommand[2].charAt(0);
						if (head >= '0' && head <= '9') {
							filename = CGPath + scriptCommand[2] + CGExt;
						} else {
							filename = "cg2/" + scriptCommand[2] + CGExt;
						}
					}

					avg.tHttp.clearErrorStatus();
					int idx = TF.strToInt(scriptCommand[1]);
					avg.tcanvas.loadCGImage(idx, filename);

					// In type 4 a name starting with "cut" is looked up in the album as "b" plus
					// the rest, so "cut12" becomes "b12". This needs a name of at least three
					// characters.
					if (avg.settings.packDataType == 4) {
						String albumstr = null;
						if ("cut".equals(scriptCommand[2].substring(0, 3))) {
							albumstr = "b" + scriptCommand[2].substring(3);
						} else {
							albumstr = scriptCommand[2];
						}
						LogUtil.log("albumstr:" + albumstr);
						int no = avg.albumdata.getAlbumGlobalIndex(albumstr);
						if (no != -1) {
							avg.globaldata.flags.setAlbumFlag(no, true);
						}
					} else {
						int no = avg.albumdata.getAlbumGlobalIndex(scriptCommand[2]);
						if (no != -1) {
							avg.globaldata.flags.setAlbumFlag(no, true);
						}
					}

					// Positions go through getExpression, so they may be flag expressions such as
					// "s3+10". Without both of them the slot is placed at 0,0.
					if (scriptCommand.length < 5)
						avg.tcanvas.setCGPos(idx, 0, 0);
					else
						avg.tcanvas.setCGPos(idx,
								getExpression(scriptCommand[3]),
								getExpression(scriptCommand[4]));

				}
				else if ("setscale".equals(scriptCommand[0])) {
					if ("bg".equals(scriptCommand[1])) {
						avg.tcanvas.setBGScale(TF.strToInt(scriptCommand[2]));
					} else if ("cg".equals(scriptCommand[1])) {
						avg.tcanvas.setCGScale(
								TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]));
					}
				} else if ("setcenter".equals(scriptCommand[0])) {
					if ("bg".equals(scriptCommand[1])) {
						avg.tcanvas.setBGCenter(
								TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]));
					} else if ("cg".equals(scriptCommand[1])) {
						avg.tcanvas.setCGCenter(
								TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]),
								TF.strToInt(scriptCommand[4]));
					}
				}
				else if ("setalpha".equals(scriptCommand[0])) {
					avg.tcanvas.setCGOpacity(
							TF.strToInt(scriptCommand[1]),
							TF.strToInt(scriptCommand[2]));
				}
				else if ("clearcg".equals(scriptCommand[0])) {
					if ("all".equals(scriptCommand[1])) {
						avg.tcanvas.clearCGImage();
					} else {
						avg.tcanvas.clearCGImage(TF.strToInt(scriptCommand[1]));
					}
				}
				else if ("cgpos".equals(scriptCommand[0])) {
					avg.tcanvas.setCGPos(TF.strToInt(scriptCommand[1]),
							TF.strToInt(scriptCommand[2]),
							TF.strToInt(scriptCommand[3]));
				}
				else if ("cgposadd".equals(scriptCommand[0])) {
					avg.tcanvas.addCGPos(TF.strToInt(scriptCommand[1]),
							TF.strToInt(scriptCommand[2]),
							TF.strToInt(scriptCommand[3]));
				}
				else if ("cgpriority".equals(scriptCommand[0])) {
					// Digit position k gives priority k + 1 to the slot named by that digit, so
					// "210" gives slot 2 priority 1, slot 1 priority 2 and slot 0 priority 3. The
					// six-character form takes slots 0 to 5, the three-character form 0 to 2, and
					// other lengths do nothing.
					if (scriptCommand.length == 2) {
						if (scriptCommand[1].length() == 6) {
							for (int k = 0; k < 6; k++) {
								int a = scriptCommand[1].charAt(k) - '0';
								if (a < 6) {
									avg.tcanvas.setCGPriority(a, k + 1);
								}
							}
						}else if (scriptCommand[1].length() == 3) {
							for (int k = 0; k < 3; k++) {
								int a = scriptCommand[1].charAt(k) - '0';
								if (a < 3) {
									avg.tcanvas.setCGPriority(a, k + 1);
								}
							}
						}
					}
				}
				else if ("animation".equals(scriptCommand[0])) {
					if ("set".equals(scriptCommand[1])) {
						animationSet = true;
						avg.tcanvas.animationWait();
					} else if ("start".equals(scriptCommand[1])) {
						// With a third token the animation starts only when that token is "loop";
						// any other third token starts nothing.
						if(scriptCommand.length == 3){
							if(scriptCommand[2].equals("loop")){
								avg.tcanvas.animationstart(SystemClock.uptimeMillis(),true);
							}
						}else{
							avg.tcanvas.animationstart(SystemClock.uptimeMillis(),false);
						}
						animationSet = false;
					}
				}
				else if ("move".equals(scriptCommand[0])) {
					// "move bg wait" flags slot 0 and ends this tick, so later ticks return until
					// the background stops. With four tokens the time defaults to 1000 and the
					// current background alpha is passed; with five or more the third number is
					// the time. Every "move bg" form returns, so the next line runs on the next
					// tick.
					if ("bg".equals(scriptCommand[1])) {
						if ("wait".equals(scriptCommand[2])) {
							moveWait[0] = true;
							return;
						} else {
							if (scriptCommand.length == 4) {
								avg.tcanvas.setBGMove(TF.strToInt(scriptCommand[2]),
										TF.strToInt(scriptCommand[3]), 1000,
										avg.localdata.image[0].getAlpha(), animationSet);
							} else if (scriptCommand.length >= 5) {
								avg.tcanvas
										.setBGMove(
												TF.strToInt(scriptCommand[2]),
												TF.strToInt(scriptCommand[3]),
												TF.strToInt(scriptCommand[4]), animationSet);
							}
						}
						return;
					} else if ("cg".equals(scriptCommand[1])) {
						if ("wait".equals(scriptCommand[2])) {
							for (int k = 1; k < 7; k++) {
								moveWait[k] = true;
							}
							return;
						} else {
							// The script numbers CG slots from 0, but the wait arrays use index 0
							// for the background, hence k + 1.
							int k = TF.strToInt(scriptCommand[2]);
							if ("wait".equals(scriptCommand[3])) {
								moveWait[k + 1] = true;
								return;
							} else {
								// Five tokens use a default time of 1000, six give the time, and
								// seven or more pass one more number.
								if (scriptCommand.length == 5) {
									avg.tcanvas.setCGMove(k,
											TF.strToInt(scriptCommand[3]),
											TF.strToInt(scriptCommand[4]),
											1000, animationSet);
								} else if (scriptCommand.length == 6) {
									avg.tcanvas.setCGMove(k,
											TF.strToInt(scriptCommand[3]),
											TF.strToInt(scriptCommand[4]),
											TF.strToInt(scriptCommand[5]), animationSet);
								} else if (scriptCommand.length >= 7) {
									avg.tcanvas
											.setCGMove(
													k,
													TF.strToInt(scriptCommand[3]),
													TF.strToInt(scriptCommand[4]),
													TF.strToInt(scriptCommand[5]),
													TF.strToInt(scriptCommand[6]), animationSet);
								}
							}
						}
						return;
					} else if ("wait".equals(scriptCommand[1])) {
						for (int k = 0; k < 7; k++) {
							moveWait[k] = true;
						}
						return;
					}
				}
				else if ("zoom".equals(scriptCommand[0])) {
					if ("bg".equals(scriptCommand[1])) {
						if ("wait".equals(scriptCommand[2])) {
							zoomWait[0] = true;
							return;
						}
						// Three tokens use a default time of 1000, four give the time, and six or
						// more add two more numbers. A five-token form matches none of these
						// checks and only ends the tick.
						if (scriptCommand.length == 3) {
							avg.tcanvas.setBGZoom(TF.strToFloat(scriptCommand[2]), 1000, animationSet);
						}
						if (scriptCommand.length == 4) {
							avg.tcanvas.setBGZoom(TF.strToFloat(scriptCommand[2]),
									TF.strToInt(scriptCommand[3]), animationSet);
						}
						if (scriptCommand.length >= 6) {
							avg.tcanvas
									.setBGZoom(
											TF.strToFloat(scriptCommand[2]),
											TF.strToInt(scriptCommand[3]),
											TF.strToInt(scriptCommand[4]),
											TF.strToInt(scriptCommand[5]), animationSet);
						}
						return;
					} else if ("cg".equals(scriptCommand[1])) {
						if ("wait".equals(scriptCommand[2])) {
							for (int k = 1; k < 7; k++) {
								zoomWait[k] = true;
							}
							return;
						}
						int k = TF.strToInt(scriptCommand[2]);
						if ("wait".equals(scriptCommand[3])) {
							zoomWait[k + 1] = true;
							return;
						}
						if (scriptCommand.length == 4) {
							avg.tcanvas.setCGZoom(k,
									TF.strToFloat(scriptCommand[3]), 1000, animationSet);
						}
						if (scriptCommand.length == 5) {
							avg.tcanvas.setCGZoom(k,
									TF.strToFloat(scriptCommand[3]),
									TF.strToInt(scriptCommand[4]), animationSet);
						}
						if (scriptCommand.length == 7) {
							avg.tcanvas.setCGZoom(k,
									TF.strToFloat(scriptCommand[3]),
									TF.strToInt(scriptCommand[4]),
									TF.strToInt(scriptCommand[5]),
									TF.strToInt(scriptCommand[6]), animationSet);
						}
						return;
					} else if ("wait".equals(scriptCommand[1])) {
						for (int k = 0; k < 7; k++) {
							zoomWait[k] = true;
						}
						return;
					}
				}
				else if ("alpha".equals(scriptCommand[0])) {
					if ("bg".equals(scriptCommand[1])) {
						if ("wait".equals(scriptCommand[2])) {
							alphaWait[0] = true;
							return;
						}
						// Three tokens use a default time of 1000, and four or more give the time.
						// The CG form below follows the same rule with one token added for the
						// slot.
						if (scriptCommand.length == 3) {
							avg.tcanvas.setBGAlpha(TF.strToInt(scriptCommand[2]), 1000, animationSet);
						}
						if (scriptCommand.length >= 4) {
							avg.tcanvas
									.setBGAlpha(
											TF.strToInt(scriptCommand[2]),
											TF.strToInt(scriptCommand[3]), animationSet);
						}
						return;
					} else if ("cg".equals(scriptCommand[1])) {
						if ("wait".equals(scriptCommand[2])) {
							for (int k = 1; k < 7; k++) {
								alphaWait[k] = true;
							}
							return;
						}
						int k = TF.strToInt(scriptCommand[2]);
						if ("wait".equals(scriptCommand[3])) {
							alphaWait[k + 1] = true;
							return;
						}
						if (scriptCommand.length == 4) {
							avg.tcanvas.setCGAlpha(k,
									TF.strToInt(scriptCommand[3]), 1000, animationSet);
						}
						if (scriptCommand.length == 5) {
							avg.tcanvas.setCGAlpha(k,
									TF.strToInt(scriptCommand[3]),
									TF.strToInt(scriptCommand[4]), animationSet);
						}
						return;
					} else if ("wait".equals(scriptCommand[1])) {
						for (int k = 0; k < 7; k++) {
							alphaWait[k] = true;
						}
						return;
					}
				}
				// move_zoom_alpha
				else if ("anime".equals(scriptCommand[0])) {
					if ("bg".equals(scriptCommand[1])) {
						if ("wait".equals(scriptCommand[2])) {
							moveWait[0] = true;
							zoomWait[0] = true;
							alphaWait[0] = true;
							return;
						}
					} else if ("cg".equals(scriptCommand[1])) {
						if ("wait".equals(scriptCommand[2])) {
							for (int k = 1; k < 7; k++) {
								moveWait[k] = true;
								zoomWait[k] = true;
								alphaWait[k] = true;
							}
							return;
						}
						int k = TF.strToInt(scriptCommand[2]);
						if ("wait".equals(scriptCommand[3])) {
							moveWait[k + 1] = true;
							zoomWait[k + 1] = true;
							alphaWait[k + 1] = true;
							return;
						}
					} else if ("wait".equals(scriptCommand[1])) {
						for (int k = 0; k < 7; k++) {
							moveWait[k] = true;
							zoomWait[k] = true;
							alphaWait[k] = true;
						}
						return;
					}
				}
				else if ("face".equals(scriptCommand[0])) {
					if ("clear".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setFaceWindow("clear");
					} else {
						// With fewer than four tokens only the image is set; otherwise tokens 2
						// and 3 are also passed as numbers.
						if (scriptCommand.length < 4) {
							avg.tMessage.meswin.setFaceWindow(CGPath
									+ scriptCommand[1] + CGExt);
						}else {
							avg.tMessage.meswin.setFaceWindow(
											CGPath + scriptCommand[1] + CGExt,
											TF.strToInt(scriptCommand[2]),
											TF.strToInt(scriptCommand[3]));
						}
					}
				}
				else if ("wipe".equals(scriptCommand[0]) || ("wipe2".equals(scriptCommand[0]))) {
					// Token 2 is both the range and, for the shake and scroll effects below, their
					// first parameter. "wipe2" uses the same tables but calls setWipe2.
					int range = 0;
					if (scriptCommand.length >= 3) {
						range = TF.strToInt(scriptCommand[2]);
					}
					int k;
					for (k = 0; k < WipeNameTable.length; k++) {
						if (scriptCommand[1].equals(WipeNameTable[k])) {
							if("wipe".equals(scriptCommand[0])){
								avg.tcanvas.setWipe(
										WipeValueTable[k], null, range);
							}else{
								avg.tcanvas.setWipe2(
										WipeValueTable[k], null, range);
							}
							// Shake defaults to 8 and 17. With a fourth token, w is token 2 and h
							// is token 3 plus one, so "#wipe shake 4 10" passes 4 and 11.
							if ("shake".equals(scriptCommand[1])
									|| "shakev".equals(scriptCommand[1])
									|| "shakeh".equals(scriptCommand[1])) {
								int w = 8;
								int h = 17;
								if (scriptCommand.length >= 4) {
									w = TF.strToInt(scriptCommand[2]);
									h = TF.strToInt(scriptCommand[3]) + 1;
								}
								avg.tcanvas.setWipeShake(w, h);
							} else if ("shake2".equals(scriptCommand[1])
									|| "shakev2".equals(scriptCommand[1])
									|| "shakeh2".equals(scriptCommand[1])) {
								avg.tcanvas.setWipeShake(8, 33);
							} else if (WipeValueTable[k] == 23
									|| WipeValueTable[k] == 24
									|| WipeValueTable[k] == 25
									|| WipeValueTable[k] == 26) {
								int w = 1;
								if (scriptCommand.length >= 3) {
									w = TF.strToInt(scriptCommand[2]);
								}
								avg.tcanvas.setScrollPitch(w);
							}
							break;
						}
					}
					// A name that is not in the table is passed on as a string, with code 27 when
					// it is the only argument and 28 otherwise.
					if (k >= WipeNameTable.length) {
						if (scriptCommand.length <= 2) {
							avg.tcanvas.setWipe(27,
									scriptCommand[1], range);
						} else {
							avg.tcanvas.setWipe(28,
									scriptCommand[1], range);
						}
					}
					return;
				}
				else if ("starput".equals(scriptCommand[0])) {
					int range = 0;
					if (scriptCommand.length >= 2) {
						range = TF.strToInt(scriptCommand[1]);
					}
					// 35 is the code WipeValueTable pairs with "pstarput", so "#starput n" matches
					// "#wipe pstarput n".
					avg.tcanvas.setWipe(35, null, range);
					return;
				}
				// A new if chain starts here. Its names differ from every name above, so a command
				// still matches at most one branch.
				if ("bgm".equals(scriptCommand[0])) {
					if ("stop".equals(scriptCommand[1])) {
						if (scriptCommand.length >= 3) {
							// Channel 0 is used for music. Stopping with an argument keeps the
							// recorded BGM, while a plain "stop" also clears it. Playing always
							// stops channel 0 first.
							avg.tmediaplayer.stop(0,
									Integer.valueOf(scriptCommand[2]));
						} else {
							avg.tmediaplayer.stop(0, true);
							avg.localdata.script.setBGM(null, 0);
						}
					} else {
						int sec = 0;
						if (scriptCommand.length >= 3) {
							sec = TF.strToInt(scriptCommand[2]);
						}
						String filename = BGMPath + scriptCommand[1]
								+ BGMExt;
						avg.tmediaplayer.stop(0, true);
						avg.tmediaplayer.play(0,
								filename, false, sec);
						avg.localdata.script.setBGM(filename, sec);
					}
					return;
				}
				else if ("se".equals(scriptCommand[0])) {
					// Channel 1 is used for effects. "se stop" does not end the tick, but playing
					// or waiting does.
					if ("stop".equals(scriptCommand[1])) {
						avg.tmediaplayer.stop(1, true);
						avg.localdata.script.setSE(null, 0);
					} else if ("wait".equals(scriptCommand[1])) {
						avg.startSEWait();
						return;
					} else {
						int sec = 1;
						if (scriptCommand.length >= 3) {
							sec = TF.strToInt(scriptCommand[2]);
						}
						String filename = SEPath + scriptCommand[1] + SEExt;
						avg.tmediaplayer.play(1,
								filename, false, sec);
						avg.localdata.script.setSE(filename, sec);
						return;
					}
				}
				else if ("se2".equals(scriptCommand[0])) {
						int sec = 1;
						if (scriptCommand.length >= 3) {
							sec = TF.strToInt(scriptCommand[2]);
						}
						// The name is used as given, with ".resogg" appended and no folder, and it
						// is not recorded in the script state.
						String filename = scriptCommand[1] + ".resogg";
						avg.tmediaplayer.play(1,
								filename, false, sec);
						return;
				}
				else if ("voice".equals(scriptCommand[0])) {
					// The voice name is stored even when it is not played (volume 0, voice off or
					// skipping), because the message log reads it through getVoice(). "voice wait"
					// clears it before waiting.
					if ("stop".equals(scriptCommand[1])) {
						avg.tmediaplayer.stop(5,
								true);
					} else if ("wait".equals(scriptCommand[1])) {
						avg.localdata.script.setVoice(null);
						avg.startVoiceWait();
						return;
					} else {
						avg.localdata.script.setVoice(scriptCommand[1]);
						if (avg.globaldata.environment.getVoiceVolume() > 0
								&& avg.globaldata.environment.getVoiceMode()
								&& !avg.isSkip()) {
							avg.tmediaplayer.playVoice(scriptCommand[1]);
						}
					}
					return;
				}
				else if ("if".equals(scriptCommand[0])) {
					// The one-line form "#if expr label" jumps when true, and if the jump fails
					// the tick ends with the counter stepped back onto this line. When false it
					// just goes on. The block form enters the block when true, and when false
					// skips to the line after the matching #else or #endif.
					if (checkExpression(scriptCommand[1])) {
						if (scriptCommand.length >= 3) {
							if (!gotoLabelorFile(scriptCommand[2])) {
								return;
							}
						}
					} else {
						if (scriptCommand.length < 3) {
							scriptCounter = gotoElse(scriptCounter);
						}
					}
				} else if ("else".equals(scriptCommand[0])) {
					// Reaching #else means the true branch has just run, so execution skips to the
					// line after the matching #endif.
					scriptCounter = gotoEndif(scriptCounter);
				} else if ("endif".equals(scriptCommand[0])) {
				} else if ("goto".equals(scriptCommand[0])) {
					if (!gotoLabelorFile(scriptCommand[1])) {
						return;
					}
				} else if ("next".equals(scriptCommand[0])) {
					// Records this line as the resume point and saves to slot 0 before changing
					// files. next2 and the other "2" variants below do the same without the save.
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					if (!nextScript(scriptCommand[1])) {
						return;
					}
				} else if ("next2".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					if (!nextScript(scriptCommand[1])) {
						return;
					}
				} else if ("call".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					// "#call file:label" loads the file and then jumps to the label. The result of
					// that jump is not checked.
					String[] labelList = scriptCommand[1].split(":");
					if (!callScript(labelList[0])) {
						return;
					}
					if (labelList.length >= 2) {
						gotoLabelorFile(labelList[1]);
					}
				} else if ("call2".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					String[] labelList = scriptCommand[1].split(":");
					if (!callScript(labelList[0])) {
						return;
					}
					if (labelList.length >= 2) {
						gotoLabelorFile(labelList[1]);
					}
				} else if ("return".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					if (!returnScript()) {
						return;
					}
				} else if ("return2".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					if (!returnScript()) {
						return;
					}
				} else if ("select".equals(scriptCommand[0])) {
					// Skip and auto are turned off unless debugFlag is set. Every token after
					// "select" is a jump target, matched in order with the caption lines that
					// follow the command.
					if (!avg.debugFlag) {
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tcanvas.setIconMode(0);
					}
					vibrate(VibrateCount);
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					// -1 has every bit set, so all options are visible and enabled. When none is
					// visible, break continues the script after the caption lines.
					if (!setSelectMenu(scriptCommand.length - 1, -1, -1, 1)) {
						break;
					}
					avg.tSelect.makeSelect(select);
					avg.setPhase(Avg.PhaseSelect);
					return;
				} else if ("fselect".equals(scriptCommand[0])) {
					if (!avg.debugFlag) {
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tcanvas.setIconMode(0);
					}
					vibrate(VibrateCount);
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					// Token 1 gives the visibility bits and token 2 the enable bits; labels start
					// at token 3. With "#fselect 5 s2 a b c", 5 is binary 101, so options a and c
					// are shown.
					if (!setSelectMenu(scriptCommand.length - 3,
							getFlag(analysisFlag(scriptCommand[1])),
							getFlag(analysisFlag(scriptCommand[2])), 3)) {
						// 表示できる選択肢がない
						break;
					}
					avg.tSelect.makeSelect(select);
					avg.setPhase(Avg.PhaseSelect);
					return;
				} else if ("setselect".equals(scriptCommand[0])) {
					this.selectNo = TF.strToInt(scriptCommand[1]);
				} else if ("map".equals(scriptCommand[0])) {
					if ("clean".equals(scriptCommand[1])) {
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tcanvas.setIconMode(0);
						avg.localdata.script.getStatus().setName2(scriptNameSave);
						avg.localdata.script.getStatus().setCounter(scriptCounterSave);
						avg.tSaveLoad.save(0);
						avg.tGeneralMap.initialize();
						System.gc();
					} else if ("bg".equals(scriptCommand[1])) {
						avg.tGeneralMap.setBG(BGPath + scriptCommand[2] + BGExt);
					} else if ("set".equals(scriptCommand[1])) {
						// Token 6 is a condition; the item is set only when it holds. Token 2 is
						// the item number, tokens 4 and 5 are numbers, and token 7 is optional.
						// The image path is built only for packDataType 0 and is null otherwise.
						if (checkExpression(scriptCommand[6])) {
							String name = null;
							if (avg.settings.packDataType == 0) {
								name = CGPath + scriptCommand[3] + CGExt;
							}
							avg.tGeneralMap.setItem(
									TF.strToInt(scriptCommand[2]),
									name,
									TF.strToInt(scriptCommand[4]),
									TF.strToInt(scriptCommand[5]),
									(scriptCommand.length >= 8) ? scriptCommand[7]
											: null);
						}
					} else if ("disabled".equals(scriptCommand[1])) {
						avg.tGeneralMap.setDisabled(TF.strToInt(scriptCommand[2]));
					} else if ("enabled".equals(scriptCommand[1])) {
						avg.tGeneralMap.setEnabled(TF.strToInt(scriptCommand[2]));
					} else if ("window".equals(scriptCommand[1])) {
						avg.tGeneralMap.setWindow(
								TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]),
								TF.strToInt(scriptCommand[4]));
					} else if ("start".equals(scriptCommand[1])) {
						vibrate(VibrateCount);
						avg.tMessage.meswin.setVisible(false);
						avg.tGeneralMap.start();
						return;
					}
				} else if ("map0".equals(scriptCommand[0])) {
					vibrate(VibrateCount);
					avg.tMessage.meswin.setVisible(false);
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					avg.tMap.start(0);
					return;
				} else if ("map1".equals(scriptCommand[0])) {
					vibrate(VibrateCount);
					avg.tMessage.meswin.setVisible(false);
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					avg.tMap.start(1);
					return;
				} else if ("set".equals(scriptCommand[0])) {
					// Token 1 is the destination and token 2 the source, so "#set s1 5" stores 5
					// in global flag 1 and "#set f2 s1" copies global flag 1 into local flag 2.
					// The arithmetic commands below write their result back into token 1's flag.
					setFlag(analysisFlag(scriptCommand[1]),
							getFlag(analysisFlag(scriptCommand[2])));
				} else if ("add".equals(scriptCommand[0])) {
					FlagParam fp1 = analysisFlag(scriptCommand[1]), fp2 = analysisFlag(scriptCommand[2]);
					setFlag(fp1, getFlag(fp1) + getFlag(fp2));
				} else if ("sub".equals(scriptCommand[0])) {
					FlagParam fp1 = analysisFlag(scriptCommand[1]), fp2 = analysisFlag(scriptCommand[2]);
					setFlag(fp1, getFlag(fp1) - getFlag(fp2));
				} else if ("mul".equals(scriptCommand[0])) {
					FlagParam fp1 = analysisFlag(scriptCommand[1]), fp2 = analysisFlag(scriptCommand[2]);
					setFlag(fp1, getFlag(fp1) * getFlag(fp2));
				} else if ("div".equals(scriptCommand[0])) {
					FlagParam fp1 = analysisFlag(scriptCommand[1]), fp2 = analysisFlag(scriptCommand[2]);
					// Division by zero is caught and stores 0.
					int j = 0;
					try {
						j = getFlag(fp1) / getFlag(fp2);
					} catch (Exception e) {
					}
					setFlag(fp1, j);
				} else if ("and".equals(scriptCommand[0])) {
					FlagParam fp1 = analysisFlag(scriptCommand[1]), fp2 = analysisFlag(scriptCommand[2]);
					setFlag(fp1, getFlag(fp1) & getFlag(fp2));
				} else if ("or".equals(scriptCommand[0])) {
					FlagParam fp1 = analysisFlag(scriptCommand[1]), fp2 = analysisFlag(scriptCommand[2]);
					setFlag(fp1, getFlag(fp1) | getFlag(fp2));
				} else if ("xor".equals(scriptCommand[0])) {
					FlagParam fp1 = analysisFlag(scriptCommand[1]), fp2 = analysisFlag(scriptCommand[2]);
					setFlag(fp1, getFlag(fp1) ^ getFlag(fp2));
				} else if ("rnd".equals(scriptCommand[0])) {
					FlagParam fp1 = analysisFlag(scriptCommand[1]), fp2 = analysisFlag(scriptCommand[2]);
					// rnd stores a value from 0 up to the source value minus one. dmg stores 0 to
					// 99 plus the source value.
					setFlag(fp1, (int) (Math.random() * getFlag(fp2)));
				} else if ("dmg".equals(scriptCommand[0])) {
					FlagParam fp1 = analysisFlag(scriptCommand[1]), fp2 = analysisFlag(scriptCommand[2]);
					setFlag(fp1, (int) (Math.random() * 100)
							+ getFlag(fp2));
				} else if ("setmemory".equals(scriptCommand[0])) {
					avg.globaldata.flags.setMemoryFlag(TF.strToInt(scriptCommand[1]), true);
				} else if ("endmemory".equals(scriptCommand[0])) {
					// Outside memory mode the command does nothing and the script goes on.
					if (avg.isMemorymodeFlag()) {
						avg.cleanScript();
						avg.setPhase(Avg.PhaseMemoryTitle);
						return;
					}
				} else if ("wait".equals(scriptCommand[0])) {
					// Stores the deadline and switches phase. The return hands control to that
					// phase until it resumes the script.
					scriptWaitTimer = System.currentTimeMillis()
							+ TF.strToInt(scriptCommand[1]);
					avg.setPhase(Avg.PhaseWait);
					return;
				} else if ("wait2".equals(scriptCommand[0])) {
					scriptWaitTimer = System.currentTimeMillis()
							+ TF.strToInt(scriptCommand[1]);
					avg.setPhase(Avg.PhaseWait2);
					return;
				} else if ("keywait".equals(scriptCommand[0])) {
					avg.startKeyWait();
					return;
				} else if ("vibration".equals(scriptCommand[0])) {
					if (avg.globaldata.environment.getVibrationMode()) {
						vibrate(TF.strToInt(scriptCommand[1]));
					}
				} else if ("staff".equals(scriptCommand[0])) {
					avg.setSkipFlag(false);
					avg.setAutoFlag(false);
					avg.tcanvas.setIconMode(0);
					// The optional token gives the colour; otherwise the colour from the settings
					// is used.
					avg.tStaffRoll.start(scriptCommand.length >= 2 ? TF
							.strToInt(scriptCommand[1])
							: avg.settings.staffRollColor);
					return;
				} else if ("movie".equals(scriptCommand[0])) {
					avg.tmovie.play(scriptCommand[1]); 
					return;
				} else if ("title".equals(scriptCommand[0])) {
					avg.cleanScript();
					avg.setPhase(Avg.PhaseTitleStart);
					return;
				} else if ("menu".equals(scriptCommand[0])) {
					if ("enabled".equals(scriptCommand[1])
							|| "on".equals(scriptCommand[1])) {
						avg.setGameMenuEnabled(true);
					} else if ("disabled".equals(scriptCommand[1])
							|| "off".equals(scriptCommand[1])) {
						avg.setGameMenuEnabled(false);
					}
				} else if ("autosave".equals(scriptCommand[0])) {
					if ("enabled".equals(scriptCommand[1])
							|| "on".equals(scriptCommand[1])) {
						avg.localdata.script.setAutoSave(true);
					} else if ("disabled".equals(scriptCommand[1])
							|| "off".equals(scriptCommand[1])) {
						avg.localdata.script.setAutoSave(false);
					}
				} else if ("mes".equals(scriptCommand[0])) {
					if ("on".equals(scriptCommand[1])) {
						if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel) {
							avg.tMessage.meswin.fadeVisible(true);
						} else
							avg.tMessage.meswin.setVisible(true);
					} else if ("off".equals(scriptCommand[1])) {
						if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel) {
							avg.tMessage.meswin.fadeVisible(MessageOffFlag);
						} else
							avg.tMessage.meswin.setVisible(MessageOffFlag);
						avg.tMessage.meswin.clearString();
						avg.localdata.script.setMessage("");
					} else if ("cr".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setCR();
						avg.localdata.script.setMessage(avg.localdata.script.getMessage() + "\n");
					} else if ("clear".equals(scriptCommand[1])) {
						avg.tMessage.meswin.clearString();
						avg.localdata.script.setMessage("");
					}
					return;
				} else if ("mesmode".equals(scriptCommand[0])) {
					if ("window".equals(scriptCommand[1])) {
						if (scriptCommand.length > 2) {
							// The optional token chooses the frame image, 0 by default.
							avg.localdata.script.setFrameImage(TF.strToInt(scriptCommand[2]));
						} else {
							avg.localdata.script.setFrameImage(0);
						}
						avg.tMessage.meswin.setMode(TMessage.Message.ModeWindow);
					} else if ("novel".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setMode(TMessage.Message.ModeNovel);
						avg.localdata.script.setMessage("");
					}
					return;
				} else if ("fontsize".equals(scriptCommand[0])) {
					if ("default".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setFontSize(0);
					} else {
						avg.tMessage.meswin.setFontSize(TF.strToInt(scriptCommand[1]));
					}
					return;
				} else if ("savetitle".equals(scriptCommand[0])) {
					avg.localdata.script.setSaveTitle(scriptCommand[1]);
				} else if ("offskip".equals(scriptCommand[0])) {
					avg.setSkipFlag(false);
					avg.setAutoFlag(false);
					avg.tcanvas.setIconMode(0);
				} else if ("savepoint".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
				} else if ("clearboughtflag".equals(scriptCommand[0])) {
					// The "b" prefix in analysisFlag reads this value back.
					avg.authentication.bought = false;
					avg.authentication.save();
				} else if ("buycheck".equals(scriptCommand[0])) {
					// Only token 2 is checked; token 1 is not read.
					if ("android".equals(scriptCommand[2])) {
						avg.avgAuthentication();
					}
					return;
				} else if ("downloadfiles".equals(scriptCommand[0])) {
					avg.tDownloadFiles2.start(true);
					return;
				} else if ("storedialog".equals(scriptCommand[0])) {
					avg.ttitlemenu.showPurchaseDialog();
					return;
				} else if ("cleartext".equals(scriptCommand[0])) {
					avg.tcanvas.clearStringArray();
				} else if ("text".equals(scriptCommand[0])) {
					avg.tcanvas.addStringArray(scriptCommand[1],
							TF.strToInt(scriptCommand[2]),
							TF.strToInt(scriptCommand[3]),
							TF.strToInt(scriptCommand[4]),
							TF.strToInt(scriptCommand[5]));
				} else if ("text1".equals(scriptCommand[0])) {
					// "%6d" right-aligns the value in six characters, so 42 becomes "    42".
					avg.tcanvas.addStringArray(
							String.format("%6d",
									getExpression(scriptCommand[1])),
							TF.strToInt(scriptCommand[2]),
							TF.strToInt(scriptCommand[3]),
							TF.strToInt(scriptCommand[4]),
							TF.strToInt(scriptCommand[5]));
				} else if ("textf1".equals(scriptCommand[0])) {
					// The format string is a script token, so it is lowercase and cannot contain
					// spaces.
					avg.tcanvas.addStringArray(
							String.format(scriptCommand[1],
									getExpression(scriptCommand[2])),
							TF.strToInt(scriptCommand[3]),
							TF.strToInt(scriptCommand[4]),
							TF.strToInt(scriptCommand[5]),
							TF.strToInt(scriptCommand[6]));
				} else if ("textf2".equals(scriptCommand[0])) {
					avg.tcanvas.addStringArray(
							String.format(scriptCommand[1],
									getExpression(scriptCommand[2]),
									getExpression(scriptCommand[3])),
							TF.strToInt(scriptCommand[4]),
							TF.strToInt(scriptCommand[5]),
							TF.strToInt(scriptCommand[6]),
							TF.strToInt(scriptCommand[7]));
				} else if ("clearmtext".equals(scriptCommand[0])) {
					avg.tcanvas.clearStringArrayMes();
				} else if ("mtext".equals(scriptCommand[0])) {
					avg.tcanvas.addStringArrayMes(scriptCommand[1]);
				} else if ("mtextf1".equals(scriptCommand[0])) {
					avg.tcanvas.addStringArrayMes(String.format(
							scriptCommand[1],
							getExpression(scriptCommand[2])));
				} else if ("mtextf2".equals(scriptCommand[0])) {
					avg.tcanvas.addStringArrayMes(String.format(
							scriptCommand[1],
							getExpression(scriptCommand[2]),
							getExpression(scriptCommand[3])));
				}
				
				// Leaves the switch; the do-while goes on to the next line.
				break;
			} // end switch
		} while (scriptSource != null && scriptCounter < scriptSource.size());
		return;
	}

	/**
	 * Does nothing when vibration is turned off in the environment settings.
	 */
	private void vibrate(long milliseconds) {
		if (avg.globaldata.environment.getVibrationMode()) { // Enable
			Vibrator vibrator = (Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(milliseconds);
		}
	}

	/**
	 * 指定したラベルまたはファイルにジャンプする
	 * 
	 * @param name ラベル名またはスクリプト名
	 * @return 移動できれば true
	 */
	public boolean gotoLabelorFile(String name) {
		int n;

		// A label in the current file takes precedence; only when none matches is the name loaded
		// as a script file. If that fails too, nextScript has stepped the counter back by one
		// line.
		n = gotoLabel(name);
		if (n != -1) {
			scriptCounter = n;
			return true;
		}
		return nextScript(name);
	}

	/**
	 * 指定したラベル(#label)の行を探す
	 * 
	 * @param label ラベル名
	 * @return ラベルの行番号、見つからなければ -1
	 */
	private int gotoLabel(String label) {
		int n, i, j, k;
		// Searches from the top, so the first "#label" with that name wins. The label in the file
		// is lowercased and compared exactly, so label must already be lower case, as command
		// tokens are.
		for (i = 0; i < scriptSource.size(); i++) {
			n = scriptSource.get(i).length();
			j = TF.skipSpace(scriptSource.get(i), 0);
			if (j < n) {
				if ('#' == scriptSource.get(i).charAt(j)) {
					k = j + 1;
					if (n >= (k + 5)
							&& "label".equals((scriptSource.get(i).substring(k,
									k + 5)).toLowerCase())) {
						j = (k + 5);
						k = TF.skipSpace(scriptSource.get(i), j);
						j = TF.skipWord(scriptSource.get(i), k);
						if (label.equals((scriptSource.get(i).substring(k, j))
								.toLowerCase())) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Whether an "#if" line opens a block: "#if expr" does, the one-line "#if expr label" does
	 * not. Text after ';' is a comment, as in analysis().
	 */
	private boolean opensBlock(String line) {
		// "#if s1==1 end" splits into three words and opens no block, while "#if s1==1" gives two
		// words and does. The expression itself must contain no spaces.
		return line.split(";")[0].trim().split(" +").length < 3;
	}

	/**
	 * 指定したifに対応する #endif の次の行を探す
	 * 
	 * @param start 探索を始める行
	 * @return #endif の次の行、見つからなければ -1
	 */
	private int gotoEndif(int start) {
		int n = start, i, j, k;

		// A nested block "#if" is skipped by searching for its own #endif; a one-line "#if expr
		// label" opens no block. Matching is by prefix, so a command whose name begins with
		// "endif" or "if" counts. Returns the line after the match, or -1.
		while (n < scriptSource.size()) {
			i = scriptSource.get(n).length();
			j = TF.skipSpace(scriptSource.get(n), 0);
			if (j < i) {
				if ('#' == scriptSource.get(n).charAt(j)) {
					k = j + 1;
					if (i >= k + 5
							&& "endif".equals((scriptSource.get(n).substring(k,
									k + 5)).toLowerCase())) {
						n++;
						return n;
					} else if (i >= k + 2
							&& "if".equals((scriptSource.get(n).substring(k,
									k + 2)).toLowerCase())
							&& opensBlock(scriptSource.get(n))) {
						n++;
						n = gotoEndif(n);
						continue;
					}
				}
			}
			n++;
		}
		return -1;
	}

	/**
	 * 指定したifに対応する #else または #endif の次の行を探す
	 * 
	 * @param start 探索を始める行
	 * @return #else または #endif の次の行、見つからなければ -1
	 */
	private int gotoElse(int start) {
		// Called with the line after a false block "#if". The first #else or #endif at the same
		// depth is taken, and nested block ifs are skipped whole through gotoEndif.
		int n = start, i, j, k;

		while (n < scriptSource.size()) {
			i = scriptSource.get(n).length();
			j = TF.skipSpace(scriptSource.get(n), 0);
			if (j < i) {
				if ('#' == scriptSource.get(n).charAt(j)) {
					k = j + 1;
					if (i >= k + 4
							&& "else".equals((scriptSource.get(n).substring(k,
									k + 4)).toLowerCase())) {
						n++;
						return n;
					} else if (i >= k + 5
							&& "endif".equals((scriptSource.get(n).substring(k,
									k + 5)).toLowerCase())) {
						n++;
						return n;
					} else if (i >= k + 2
							&& "if".equals((scriptSource.get(n).substring(k,
									k + 2)).toLowerCase())
							&& opensBlock(scriptSource.get(n))) {
						n++;
						n = gotoEndif(n);
						continue;
					}
				}
			}
			n++;
		}
		return -1;
	}

	/**
	 * スクリプトファイルを読み込む
	 * 
	 * @param filename スクリプト名
	 * @return 読み込めれば true
	 */
	public boolean nextScript(String filename) {
		String s;

		// loadScript overwrites the status name before it knows whether the file exists, so the
		// old name is kept here to put back. scriptCounter is unchanged after a failure and points
		// past the command, so the decrement lands on the command line and the next tick tries it
		// again.
		s = avg.localdata.script.getStatus().getName();
		if (!loadScript(filename)) {
			avg.localdata.script.getStatus().setName(s);
			scriptCounter--;
			return false;
		}

		// Records the start of the new file as the resume point.
		avg.localdata.script.getStatus().setName2(filename);
		avg.localdata.script.getStatus().setCounter(0);
		return true;
	}

	/**
	 * スクリプトファイルを移動させる
	 * 
	 * @param filename
	 *            読み込むファイル名
	 * @param n
	 *            setScriptCounterに与える初期のスクリプトカウント値
	 * @return 読み込めれば true
	 */
	public boolean nextScript(String filename, int n) {
		String s;

		s = avg.localdata.script.getStatus().getName();
		if (!loadScript(filename)) {
			avg.localdata.script.getStatus().setName(s);
			scriptCounter--;
			return false;
		}

		// The counter is set after the load, because loadScript resets it to 0.
		scriptCounter = n;
		avg.localdata.script.getStatus().setName2(filename);
		avg.localdata.script.getStatus().setCounter(n);
		return true;
	}

	/**
	 * TScript.ScriptStatus クラスを新たに生成し、 <br>
	 * ファイル名とスクリプトカウンタの値をセットする
	 * 
	 * @param name
	 *            スクリプト名
	 * @return trueで正常
	 */
	private boolean callScript(String name) {
		ScriptStatus status = new ScriptStatus();
		// scriptCounter here is already the line after the "#call" command, so returnScript
		// resumes after the call. The frame is pushed only after a successful load, so a failed
		// call leaves the stack unchanged.
		status.name = avg.localdata.script.getStatus().getName();
		status.counter = scriptCounter;
		if (!loadScript(name)) {
			avg.localdata.script.getStatus().setName(status.name);
			scriptCounter = status.counter;
			scriptCounter--;
			return false;
		}
		avg.localdata.script.pushStack(status);
		return true;
	}

	/**
	 * 保持しているスクリプトファイル名とカウンタ値を戻す
	 * 
	 * @return trueで正常
	 */
	private boolean returnScript() {
		// The frame is pushed back if the caller's file cannot be loaded, so a failed return
		// leaves the stack as it was.
		ScriptStatus status = avg.localdata.script.popStack();

		String name = avg.localdata.script.getStatus().getName();
		if (!loadScript(status.name)) {
			avg.localdata.script.pushStack(status);
			avg.localdata.script.getStatus().setName(name);
			scriptCounter--;
			return false;
		}
		scriptCounter = status.counter;
		return true;
	}

	/**
	 * 選択肢を設定する
	 * 
	 * @param max_size 選択肢の数
	 * @param visible 表示する選択肢のビットフラグ
	 * @param enable 選択可能な選択肢のビットフラグ
	 * @param ignore scriptCommand内でラベルが始まる位置
	 * @return 表示する選択肢があれば true
	 * */
	private boolean setSelectMenu(int max_size, int visible, int enable, int ignore) {
		int n = 0;
		// Option i uses bit 1 << i of visible, and in memory mode it also needs that bit in the
		// select flags for selectNo. With visible 5 (binary 101) and three options, options 0 and
		// 2 are shown and n is 2.
		boolean sflg[] = new boolean[max_size];

		for (int i = 0, n1 = 1; i < max_size; i++, n1 <<= 1) {
			if ((visible & n1) != 0
					&& (!avg.isMemorymodeFlag() || ((avg.globaldata.flags
							.getSelectFlag(selectNo) & n1) != 0))) {
				// 通常モードか、回想モードで選択済みのとき
				n++;
				sflg[i] = true;
			} else {
				sflg[i] = false;
			}
		}

		// When nothing is visible, the counter skips every caption line so the script goes on
		// after them.
		if (n <= 0) {
			scriptCounter += max_size;
			return false;
		}

		select = new Select[n];

		// Caption lines follow the command, one per option. The counter moves past each one,
		// hidden or not, and ends after the last. index keeps the option's original position, and
		// an option is enabled only when its bit is set in both masks.
		for (int i = 0, j = 0; i < max_size; i++) {
			if (sflg[i]) {
				select[j] = new Select();
				select[j].label = scriptCommand[i + ignore];
				select[j].caption = scriptSource.get(scriptCounter).substring(
						TF.skipSpace(scriptSource.get(scriptCounter), 0),
						scriptSource.get(scriptCounter).length());
				select[j].index = (byte) i;
				select[j].enabled = (visible & enable & (1 << i)) != 0;

				j++;
			}
			scriptCounter++;
		}

		return true;
	}

	/**
	 * 選択メニューが確定された時の処理 　同時にフラグの判定も行う スクリプトを次のlabel/filenameまで移動させる
	 * 
	 * @param index 選ばれた選択肢
	 */
	public void decidedSelectMenu(int index) {
		LogUtil.log("--decidedSelectMenu");
		// index is a position in select, which holds only the visible options. The original
		// position, kept in Select.index, goes to the select flags, while local flag 0 receives
		// the array position. If the jump fails, the status name is set to the file path and the
		// phase goes through load-script, setPhaseStack and then HTTP wait.
		if (!gotoLabelorFile(select[index].label)) {
			LogUtil.log("--decidedSelectMenu:http");
			avg.localdata.script.getStatus().setName(
					ScriptPath + select[index].label + ScriptExt);
			avg.setPhase(Avg.PhaseLoadScript);
			avg.setPhaseStack();
			avg.setPhase(Avg.PhaseHttpWait);
		} else {
			avg.setPhase(Avg.PhaseScript);
		}
		if (avg.isSelectFlag()) {
			avg.globaldata.flags.addSelectFlag(selectNo, select[index].index);
		}
		avg.localdata.flags.setLocalFlag(0, index);
	}

	/**
	 * フラグ指定文字列を解析する
	 * 
	 * @param text フラグ指定文字列
	 * @return フラグの種類と番号（または値）
	 */
	private FlagParam analysisFlag(String text) {
		int i = 0;
		FlagParam fp = new FlagParam();

		// text must not be empty. s, t, f and w name global, title-menu, local and second-range
		// local flags, each followed by a number. b, d, p, m and a stand for built-in state and
		// ignore the rest. Anything else is a literal number carried in index.
		char c = text.charAt(0);

		if ((c == 's' || c == 'S')) {
			fp.type = FlagTypeGlobal;
			i = 1;
		} else if ((c == 't' || c == 'T')) {
			fp.type = FlagTypeTitleMenu;
			i = 1;
		} else if ((c == 'f' || c == 'F')) {
			fp.type = FlagTypeLocal;
			i = 1;
		} else if ((c == 'w' || c == 'W')) {
			fp.type = FlagTypeLocal2;
			i = 1;
		} else if ((c == 'b' || c == 'B')) {
			fp.type = FlagTypeValue;
			fp.index = avg.authentication.bought ? 1 : 0;
			return fp;
		} else if ((c == 'd' || c == 'D')) {
			fp.type = FlagTypeValue;
			fp.index = avg.globaldata.environment.getDownloadedFiles();
			return fp;
		} else if ((c == 'p' || c == 'P')) {
			fp.type = FlagTypeValue;
			fp.index = avg.isSkip() ? 1 : 0;
			return fp;
		} else if ((c == 'm' || c == 'M')) {
			fp.type = FlagTypeValue;
			fp.index = avg.isMemorymodeFlag() ? 1 : 0;
			return fp;
		} else if ((c == 'a' || c == 'A')) {
			fp.type = FlagTypeValue;
			fp.index = avg.settings.adultMode ? 1 : 0;
			return fp;
		} else {
			fp.type = FlagTypeValue;
		}
		// For the four flag kinds the letter is skipped; for a literal i stays 0 and the whole
		// text is parsed. So "f7" gives index 7 and "25" gives the value 25.
		fp.index = TF.strToInt(text.substring(i, text.length()));
		return fp;
	}

	/**
	 * Title-menu flags are stored as booleans and read as 1 or 0, so after "#set t3 5" a read of
	 * t3 gives 1.
	 */
	private int getFlag(FlagParam fp) {
		if (fp.type == FlagTypeGlobal) {
			return avg.globaldata.flags.getGlobalFlag(fp.index);
		} else if (fp.type == FlagTypeTitleMenu) {
			return avg.globaldata.flags.getTitleMenuFlag(fp.index) ? 1 : 0;
		} else if (fp.type == FlagTypeLocal) {
			return avg.localdata.flags.getLocalFlag(fp.index);
		} else if (fp.type == FlagTypeLocal2) {
			// w flags share the local store and follow its first localFlagSize entries; with
			// localFlagSize 100, w3 reads local flag 103.
			return avg.localdata.flags.getLocalFlag(avg.settings.localFlagSize
					+ fp.index);
		} else {
			return fp.index;
		}
	}

	/**
	 * A FlagTypeValue destination is ignored, so writing to a literal or to one of the built-in
	 * values does nothing.
	 */
	private void setFlag(FlagParam fp, int value) {
		if (fp.type == FlagTypeGlobal) {
			avg.globaldata.flags.setGlobalFlag(fp.index, value);
		} else if (fp.type == FlagTypeTitleMenu) {
			avg.globaldata.flags.setTitleMenuFlag(fp.index, value != 0);
		} else if (fp.type == FlagTypeLocal) {
			avg.localdata.flags.setLocalFlag(fp.index, value);
		} else if (fp.type == FlagTypeLocal2) {
			avg.localdata.flags.setLocalFlag(avg.settings.localFlagSize
					+ fp.index, value);
		}
	}

	private void initializeKidoku() {
		int i, j, k;
		String s;

		// The first pass looks for a "#kidoku N" line anywhere in the file (a later one replaces
		// an earlier one) and counts the lines starting with '*'. The second pass, run only if
		// such a line was found, stores the line after each '*'.
		kidokuOffset = -1;
		j = 0;
		for (i = 0; i < scriptSource.size(); i++) {
			s = scriptSource.get(i);
			k = TF.skipSpace(s, 0);
			if (k + 7 <= s.length()) {
				if ("#kidoku".equals((s.substring(k, k + 7)).toLowerCase())) {
					// "#kidoku" と区切りの1文字を飛ばす
					k += 8;
					int p;
					for (p = k; p < s.length(); p++) {
						if (s.charAt(p) < '0' || s.charAt(p) > '9') {
							break;
						}
					}
					// Only the digits right after the separator are read, so "#kidoku 120" gives
					// offset 120, and without any digits the offset stays -1.
					if (k < p) {
						kidokuOffset = TF.strToInt(s.substring(k, p));
					}
				}
			}
			if (k < s.length() && '*' == s.charAt(k)) {
				j++;
			}
		}
		if (kidokuOffset == -1) {
			return;
		}
		kidokuPointerList = new int[j];

		for (i = 0, k = 0; i < scriptSource.size(); i++) {
			s = scriptSource.get(i);
			j = TF.skipSpace(s, 0);
			if (j < s.length() && '*' == s.charAt(j)) {
				kidokuPointerList[k] = i + 1;
				k++;
			}
		}
	}

	/**
	 * traverseTree pushes each node, then its right subtree, then its left, so popping yields the
	 * left operand first, then the right, then the operator. For "5-2" the stack holds "-", "2",
	 * "5": 5 and 2 are pushed as values, and "-" pops j = 2 and then 5, giving 3. The result is
	 * true when the value is non-zero.
	 */
	public boolean checkExpression(String expression) {
		Node node = new Node();
		node.left = null;
		node.right = null;
		node.expression = expression;
		divideExpression(node);
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(node);
		for (; 0 < stackTreePointer;) {
			String op = popStackTree();
			if ("||".equals(op)) {
				int j = popStackPolish();
				int i = (popStackPolish() == 0 && j == 0) ? 0 : 1;
				pushStackPolish(i);
			} else if ("&&".equals(op)) {
				int j = popStackPolish();
				int i = (popStackPolish() != 0 && j != 0) ? 1 : 0;
				pushStackPolish(i);
			} else if ("|".equals(op)) {
				int i = popStackPolish() | popStackPolish();
				pushStackPolish(i);
			} else if ("^".equals(op)) {
				int i = popStackPolish() ^ popStackPolish();
				pushStackPolish(i);
			} else if ("&".equals(op)) {
				int i = popStackPolish() & popStackPolish();
				pushStackPolish(i);
			} else if ("==".equals(op)) {
				int i = popStackPolish() == popStackPolish() ? 1 : 0;
				pushStackPolish(i);
			} else if ("!=".equals(op)) {
				int i = popStackPolish() != popStackPolish() ? 1 : 0;
				pushStackPolish(i);
			} else if ("<".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() < j ? 1 : 0;
				pushStackPolish(i);
			} else if (">".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() > j ? 1 : 0;
				pushStackPolish(i);
			} else if ("<=".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() <= j ? 1 : 0;
				pushStackPolish(i);
			} else if (">=".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() >= j ? 1 : 0;
				pushStackPolish(i);
			} else if ("+".equals(op)) {
				int i = popStackPolish() + popStackPolish();
				pushStackPolish(i);
			} else if ("-".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() - j;
				pushStackPolish(i);
			} else if ("*".equals(op)) {
				int i = popStackPolish() * popStackPolish();
				pushStackPolish(i);
			} else if ("/".equals(op)) {
				// The right operand is popped first, so j is the divisor and 7/2 gives 3 by Java
				// integer division. Nothing here catches a zero divisor.
				int j = popStackPolish();
				int i = popStackPolish() / j;
				pushStackPolish(i);
			} else if ("%".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() % j;
				pushStackPolish(i);
			} else if (Operator.STRNEG.equals(op)) {
				int i = -popStackPolish();
				pushStackPolish(i);
			} else if (Operator.STRNOT.equals(op)) {
				int i = popStackPolish() == 0 ? 1 : 0;
				pushStackPolish(i);
			} else if (Operator.STRINV.equals(op)) {
				int i = ~popStackPolish();
				pushStackPolish(i);
			}	else {
				int i = expressionToInt(op);
				pushStackPolish(i);
			}
		}

		return popStackPolish() != 0;
	}

	/**
	 * Same reduction as checkExpression, but returns the integer, so "#cg" positions and the text
	 * commands can use flag arithmetic such as "s1*2+10". Both methods use the same stacks and
	 * pointers.
	 */
	public int getExpression(String expression) {
		Node node = new Node();
		node.left = null;
		node.right = null;
		node.expression = expression;
		divideExpression(node);
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(node);
		for (; 0 < stackTreePointer;) {
			String op = popStackTree();
			if ("||".equals(op)) {
				int j = popStackPolish();
				int i = (popStackPolish() == 0 && j == 0) ? 0 : 1;
				pushStackPolish(i);
			} else if ("&&".equals(op)) {
				int j = popStackPolish();
				int i = (popStackPolish() != 0 && j != 0) ? 1 : 0;
				pushStackPolish(i);
			} else if ("|".equals(op)) {
				int i = popStackPolish() | popStackPolish();
				pushStackPolish(i);
			} else if ("^".equals(op)) {
				int i = popStackPolish() ^ popStackPolish();
				pushStackPolish(i);
			} else if ("&".equals(op)) {
				int i = popStackPolish() & popStackPolish();
				pushStackPolish(i);
			} else if ("==".equals(op)) {
				int i = popStackPolish() == popStackPolish() ? 1 : 0;
				pushStackPolish(i);
			} else if ("!=".equals(op)) {
				int i = popStackPolish() != popStackPolish() ? 1 : 0;
				pushStackPolish(i);
			} else if ("<".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() < j ? 1 : 0;
				pushStackPolish(i);
			} else if (">".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() > j ? 1 : 0;
				pushStackPolish(i);
			} else if ("<=".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() <= j ? 1 : 0;
				pushStackPolish(i);
			} else if (">=".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() >= j ? 1 : 0;
				pushStackPolish(i);
			} else if ("+".equals(op)) {
				int i = popStackPolish() + popStackPolish();
				pushStackPolish(i);
			} else if ("-".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() - j;
				pushStackPolish(i);
			} else if ("*".equals(op)) {
				int i = popStackPolish() * popStackPolish();
				pushStackPolish(i);
			} else if ("/".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() / j;
				pushStackPolish(i);
			} else if ("%".equals(op)) {
				int j = popStackPolish();
				int i = popStackPolish() % j;
				pushStackPolish(i);
			} else if (Operator.STRNEG.equals(op)) {
				int i = -popStackPolish();
				pushStackPolish(i);
			} else if (Operator.STRNOT.equals(op)) {
				int i = popStackPolish() == 0 ? 1 : 0;
				pushStackPolish(i);
			} else if (Operator.STRINV.equals(op)) {
				int i = ~popStackPolish();
				pushStackPolish(i);
			}	else {
				int i = expressionToInt(op);
				pushStackPolish(i);
			}
		}

		return popStackPolish();
	}

	/**
	 * フラグ式の解析 再帰呼出し
	 * 
	 * @param node 分解する式のノード
	 */
	private void divideExpression(Node node) {
		if (node == null) {
			return;
		}

		// The split point is the operator with the lowest priority, taking the rightmost one on
		// ties, which makes binary operators group from the left: "8-3-2" splits at the second '-'
		// into "8-3" and "2", giving 3.
		Operator op = getLowestPriorityOperatorPos(node.expression);

		if (op.pos == -1) {
			return;
		}

		Node leftNode = null, rightNode = new Node();
		// Only binary operators have a left side; for a unary one (operator not 0) leftNode stays
		// null and the operand is on the right.
		if (op.operator == 0) {
			// 左があるとき
			leftNode = new Node();
			leftNode.left = null;
			leftNode.right = null;
			leftNode.expression = node.expression.substring(0, op.pos);
			leftNode.expression = removeExpressionBracket(leftNode.expression);

			if (1 < leftNode.expression.length()) {
				divideExpression(leftNode);
			}
		}

		// 右
		rightNode.left = null;
		rightNode.right = null;
		rightNode.expression = node.expression.substring(op.pos + op.size,
				node.expression.length());
		rightNode.expression = removeExpressionBracket(rightNode.expression);

		if (1 < rightNode.expression.length()) {
			divideExpression(rightNode);
		}

		// The node's text becomes the operator itself, or the special string for a unary one,
		// while the leaves keep their operand text. An expression with no operator returned early
		// above and stays a leaf.
		if (1 < node.expression.length()) {
			if (op.operator == Operator.NEG) {
				node.expression = Operator.STRNEG;
			} else if (op.operator == Operator.NOT) {
				node.expression = Operator.STRNOT;
			} else if (op.operator == Operator.INV) {
				node.expression = Operator.STRINV;
			} else {
				node.expression = node.expression.substring(op.pos, op.pos
						+ op.size);
			}
		}

		node.left = leftNode;
		node.right = rightNode;
	}

	/**
	 * 括弧の外で最も優先順位の低い演算子を探す（同じ順位なら右側）
	 */
	private Operator getLowestPriorityOperatorPos(String expression) {
		char c;
		int n;
		int p;
		int i = 0;
		int depth = 0;
		Operator op = new Operator();

		op.pos = -1;
		if (expression == null)
			return op;
		// fl starts at 65535 and operand characters get 65536, so an operand character can never
		// be chosen; only operators are.
		int fl = 65535;
		for (i = 0; i < expression.length();) {
			int op1 = 0;
			n = 1;
			c = expression.charAt(i);
			if (c == '|') {
				if ((c = expression.charAt(i + 1)) == '|') {
					// ||
					p = 2;
					n = 2;
				} else {
					// |
					p = 4;
				}
			} else if (c == '&') {
				if ((c = expression.charAt(i + 1)) == '&') {
					// &&
					p = 3;
					n = 2;
				} else {
					// &
					p = 6;
				}
			} else if (c == '=') {
				if ((c = expression.charAt(i + 1)) == '=') {
					// ==
					p = 7;
					n = 2;
				} else {
					// =
					p = 1;
				}
			} else if (c == '^') {
				p = 4;
			} else if (c == '!') {
				// "!=" is a comparison; a '!' on its own is logical not (Operator.NOT).
				if ((c = expression.charAt(i + 1)) == '=') {
					p = 7;
					n = 2;
				} else {
					p = 12;
					op1 = Operator.NOT;
				}
			} else if (c == '<') {
				p = 8;
				if ((c = expression.charAt(i + 1)) == '=') {
					n = 2;
				}
			} else if (c == '>') {
				p = 8;
				if ((c = expression.charAt(i + 1)) == '=') {
					n = 2;
				}
			} else if (c == '+') {
				p = 9;
			} else if (c == '-') {
				// A '-' at the start or after an operator or '(' is unary minus (Operator.NEG,
				// priority 12); anywhere else it is subtraction. "3*-2" reads as 3 * (neg 2).
				if (i == 0) {
					p = 12;
					op1 = Operator.NEG;
				} else {
					c = expression.charAt(i - 1);
					if (c == '=' || c == '|' || c == '&' || c == '^'
							|| c == '!' || c == '<' || c == '>' || c == '+'
							|| c == '-' || c == '*' || c == '/' || c == '%'
							|| c == '(') {
						p = 12;
						op1 = Operator.NEG;
					} else {
						p = 9;
					}
				}
			} else if (c == '~') {
				p = 12;
				op1 = Operator.INV;
			} else if (c == '*') {
				p = 10;
			} else if (c == '/') {
				p = 10;
			} else if (c == '%') {
				p = 10;
			} else if (c == '(') {
				depth++;
				i++;
				continue;
			} else if (c == ')') {
				depth--;
				i++;
				continue;
			} else {
				p = 65536;
			}
			// 括弧の内側ほど優先順位を上げる
			p = p + depth * 12;

			// Using <= keeps the rightmost operator among equal priorities.
			if (p <= fl) {
				op.pos = i;
				op.size = n;
				op.operator = op1;
				fl = p;
			}

			i += n;
		}
		return op;
	}

	/**
	 * The string must not be empty. Outer brackets are removed only when they enclose the whole
	 * string. "(1+2)*(3)" is kept, because the depth falls to 0 at the first ')', while "((a))"
	 * loses both pairs.
	 */
	private String removeExpressionBracket(String s) {
		int i, n;

		if (s == null) {
			return s;
		}
		n = s.length();
		if (s.charAt(0) == '(' && s.charAt(n - 1) == ')') {
			i = 1;
			for (int f = 1; f < n - 1; f++) {
				if (s.charAt(f) == '(') {
					i++;
				}
				if (s.charAt(f) == ')') {
					i--;
				}
				if (i == 0) {
					return s;
				}
			}
			s = removeExpressionBracket(s.substring(1, s.length() - 1));
		}
		return s;
	}

	/**
	 * Visits the node first, then the right subtree, then the left, giving the order that the
	 * reduction loop pops in reverse.
	 */
	private void traverseTree(Node node) {
		if (node == null) {
			return;
		}

		pushStackTree(node.expression);

		if (node.right != null) {
			traverseTree(node.right);
		}

		if (node.left != null) {
			traverseTree(node.left);
		}
	}

	/**
	 * A leading '-' is stripped and the value is negated, so "-s1" gives minus global flag 1.
	 */
	private int expressionToInt(String operand) {
		boolean flag = false;

		if (operand.charAt(0) == '-') {
			operand = operand.substring(1, operand.length());
			flag = true;
		}

		int n = getFlag(analysisFlag(operand));

		if (flag) {
			n = -n;
		}
		return n;
	}

	/**
	 * Neither stack checks its bounds against StackSize.
	 */
	private void pushStackTree(String expression) {
		stackTree[stackTreePointer++] = expression;
	}

	private String popStackTree() {
		return stackTree[--stackTreePointer];
	}

	private void pushStackPolish(int n) {
		stackPolish[stackPolishPointer++] = n;
	}

	private int popStackPolish() {
		return stackPolish[--stackPolishPointer];
	}

	private void initialize() {
	}

	/**
	 * One visible choice: the caption is the trimmed source line, label is where decidedSelectMenu
	 * jumps, index is the original option position, and enabled comes from the enable bits.
	 */
	class Select {
		public String caption;
		public boolean enabled;
		public String label;
		public byte index;
	}
}
