/*
 * Implements the save and load slots as files named "save/<n>.dat" under storagePath, each with a
 * "save/<n>.jpg" thumbnail. The inherited list overlay shows one row per slot. show() sets the
 * slot count and the mode, and a tap hides the overlay and then saves or loads that row's slot.
 * load() rebuilds the screen, the sound and the script position from the restored local data and
 * switches to the script phase.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * セーブとロード。スロット 0 はスクリプトが書くオートセーブ。
 * 一覧はオーバーレイで表示し、タップでロード（セーブ画面ではセーブ）する
 */
public class TSaveLoad extends TListOverlay {
	private static final String SaveDir = "save/";

	private boolean saveMode;
	private int count;

	TSaveLoad(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		super(context, frameLayout, tss);
		setAdapter(new SlotAdapter());
	}

	void onItemClick(int position) {
		// Hiding first also clears the pending key, before save or load changes the game state.
		hide();
		if (saveMode)
			save(position);
		else
			load(position);
	}

	private File getFile(int no) {
		return new File(avg.tstorage.storagePath + SaveDir + no + ".dat");
	}

	/**
	 * 今の状態をスロット no に書く。スロット 0 はオートセーブが有効なときだけ
	 */
	public void save(int no) {
		// Slot 0 is never written unless the script has turned autosave on.
		if (no == 0 && !avg.localdata.script.getAutoSave())
			return;
		File file = getFile(no);
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			avg.localdata.save(out);
			// A failed write logs and returns before the thumbnail and the global data are
			// touched.
			out.close();
		} catch (IOException e) {
			LogUtil.log("TSaveLoad#save:" + e);
			return;
		}
		avg.tcanvas.makeThumbnail(SaveDir + no + ".jpg");
		avg.tstorage.saveGlobalData();
	}

	/**
	 * スロットの {id, セーブタイトル, メッセージ}。空なら null
	 */
	private String[] getStrings(int no) {
		File file = getFile(no);
		if (!file.isFile())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			// Reads only the slot header through localdata.getStrings. Any read error makes the
			// row show as empty.
			String[] strings = avg.localdata.getStrings(in);
			in.close();
			return strings;
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * スロット no をロードして、セーブした場所からゲームを続ける
	 */
	public boolean load(int no) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFile(no)));
			// Clears the running script before the restored local data replaces it.
			avg.cleanScript();
			avg.localdata.load(in);
			in.close();
		} catch (IOException | ClassNotFoundException e) {
			LogUtil.log("TSaveLoad#load:" + e);
			return false;
		}
		avg.ttitlemenu.hide();
		// Images and the message window are restored before the wipe and the script restart, so
		// the first frame after the load shows the saved scene.
		avg.tcanvas.reloadBGImage();
		avg.tcanvas.reloadCGImage();
		avg.tMessage.meswin.setMode(avg.localdata.script.getMessageMode());
		avg.tMessage.meswin.faceimage = null;
		avg.tcanvas.setWipe(2, null, 0);
		if (avg.localdata.script.getBGM() != null)
			avg.tmediaplayer.play(0, avg.localdata.script.getBGM(), false, avg.localdata.script.getBGMCount());
		ScriptStatus status = avg.localdata.script.getStatus();
		// Resumes the script at the saved script name and line counter.
		avg.tScript.nextScript(status.name2, status.counter);
		avg.setGameMenuEnabled(true);
		avg.setPhase(Avg.PhaseScript);
		return true;
	}

	public void showLoad(int count) {
		show(count, false);
	}

	public void showSave(int count) {
		show(count, true);
	}

	private void show(int count, boolean saveMode) {
		this.count = count;
		this.saveMode = saveMode;
		showList();
	}

	private class SlotAdapter extends RowAdapter {
		public int getCount() {
			return count;
		}

		/**
		 * ロードは中身のあるスロットだけ、セーブはオートセーブ以外のスロット
		 */
		@Override
		public boolean isEnabled(int position) {
			// In save mode every slot except autosave slot 0 can be chosen. In load mode only
			// slots whose data file exists can be chosen.
			return saveMode ? position > 0 : getFile(position).isFile();
		}

		Bitmap getImage(int position) {
			// The thumbnail path contains '/', so loadImage reads it as a stored file. "thum_mask"
			// has no '/', so it is read as a drawable resource.
			return avg.tstorage.loadImage(getFile(position).isFile() ? SaveDir + position + ".jpg" : "thum_mask");
		}

		/**
		 * スロット名、セーブタイトルとメッセージ。空のスロットはそう書く
		 */
		String getText(int position) {
			// Example: an empty slot 0 reads "Auto save  No data". A filled slot 3 reads "No.3",
			// the save title, then a line break and the message.
			String caption = position == 0 ? "Auto save" : "No." + position;
			String[] strings = getStrings(position);
			if (strings == null)
				return caption + "  No data";
			return caption + "  " + (strings[1] == null ? "" : strings[1]) + "\n" + (strings[2] == null ? "" : strings[2]);
		}
	}
}
