package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
public class TSaveLoad {
	private static final String SaveDir = "save/";
	private static final int FontSize = 18;
	private static final int BackgroundColor = 0xC0000000;
	private static final int EnabledColor = 0xFFFFFFFF;
	private static final int DisabledColor = 0xFF808080;

	private Avg avg;
	private FrameLayout frameLayout;
	private LinearLayout layout;
	private SlotAdapter adapter;
	private boolean visible;
	private boolean saveMode;
	private int count;

	TSaveLoad(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		avg = (Avg)context;
		this.frameLayout = frameLayout;
		int buttonHeight = tss.density >= 2.0f ? (int)(32 * tss.density) : 48;

		layout = new LinearLayout(context);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(tss.surfaceWidth, tss.surfaceHeight,
				Gravity.LEFT | Gravity.TOP);
		frameParams.leftMargin = tss.left;
		frameParams.topMargin = tss.top;
		layout.setLayoutParams(frameParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BackgroundColor);

		adapter = new SlotAdapter();
		ListView listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(tss.surfaceWidth, tss.surfaceHeight - buttonHeight));
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				hide();
				if (saveMode)
					save(position);
				else
					load(position);
			}
		});

		LinearLayout buttonGroup = new LinearLayout(context);
		buttonGroup.setGravity(Gravity.CENTER);
		buttonGroup.setBackgroundDrawable((BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back));
		buttonGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonHeight);
		button.setWidth((int)(80 * buttonHeight / 48.0f));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		buttonGroup.addView(button);

		layout.addView(listView);
		layout.addView(buttonGroup);
	}

	private File getFile(int no) {
		return new File(avg.tstorage.storagePath + SaveDir + no + ".dat");
	}

	/**
	 * 今の状態をスロット no に書く。スロット 0 はオートセーブが有効なときだけ
	 */
	public void save(int no) {
		if (no == 0 && !avg.localdata.script.getAutoSave())
			return;
		File file = getFile(no);
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			avg.localdata.save(out);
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
			avg.cleanScript();
			avg.localdata.load(in);
			in.close();
		} catch (IOException | ClassNotFoundException e) {
			LogUtil.log("TSaveLoad#load:" + e);
			return false;
		}
		avg.ttitlemenu.hide();
		avg.tcanvas.reloadBGImage();
		avg.tcanvas.reloadCGImage();
		avg.tMessage.meswin.setMode(avg.localdata.script.getMessageMode());
		avg.tMessage.meswin.faceimage = null;
		avg.tcanvas.setWipe(2, null, 0);
		if (avg.localdata.script.getBGM() != null)
			avg.tmediaplayer.play(0, avg.localdata.script.getBGM(), false, avg.localdata.script.getBGMCount());
		ScriptStatus status = avg.localdata.script.getStatus();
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
		if (!visible)
			frameLayout.addView(layout);
		visible = true;
		adapter.notifyDataSetChanged();
	}

	public void hide() {
		if (visible)
			frameLayout.removeView(layout);
		visible = false;
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
	}

	public boolean getVisible() {
		return visible;
	}

	/**
	 * 一覧が出ている間 true。戻るキーで閉じる
	 */
	public boolean tick(TKey key) {
		if (visible && key.getKeyCode() == KeyEvent.KEYCODE_BACK)
			hide();
		return visible;
	}

	private class SlotAdapter extends BaseAdapter {
		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * ロードは中身のあるスロットだけ、セーブはオートセーブ以外のスロット
		 */
		@Override
		public boolean isEnabled(int position) {
			return saveMode ? position > 0 : getFile(position).isFile();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = new LinearLayout(avg);
			row.setGravity(Gravity.CENTER_VERTICAL);
			ImageView image = new ImageView(avg);
			image.setPadding(8, 8, 8, 8);
			String[] strings = getStrings(position);
			image.setImageBitmap(avg.tstorage.loadImage(strings != null ? SaveDir + position + ".jpg" : "thum_mask"));
			row.addView(image);
			TextView text = new TextView(avg);
			text.setTextSize(FontSize);
			text.setTextColor(isEnabled(position) ? EnabledColor : DisabledColor);
			String caption = position == 0 ? "Auto save" : "No." + position;
			if (strings == null)
				text.setText(caption + "  No data");
			else
				text.setText(caption + "  " + (strings[1] == null ? "" : strings[1]) + "\n"
						+ (strings[2] == null ? "" : strings[2]));
			row.addView(text);
			return row;
		}
	}
}
