package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Bitmap;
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

import java.util.ArrayList;
import java.util.List;

/**
 * CG モード。アルバムの行ごとに見た絵のサムネイルを並べ、タップで見た絵を順に全画面で見せる
 */
public class TCGMode {
	private static final String MaskPartsFileName = "thum_mask";
	private static final int FontSize = 24;
	private static final int BackgroundColor = 0xC0000000;
	private static final int EnabledColor = 0xFFFFFFFF;
	private static final int DisabledColor = 0xFF808080;

	private Avg avg;
	private FrameLayout frameLayout;
	private TScreenStatus tScreenStatus;
	private LinearLayout layout;
	private CGAdapter adapter;
	private ImageView pageView;
	private String imagePath = "bg/";
	private String imageExt = ".jpg";
	private List<String> pages = new ArrayList<String>();
	private int page;
	private boolean visible;

	TCGMode(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		avg = (Avg)context;
		this.frameLayout = frameLayout;
		tScreenStatus = tss;
		int buttonHeight = tss.density >= 2.0f ? (int)(32 * tss.density) : 48;
		// 画像のフォルダと拡張子は回想モードと同じ
		if (avg.settings.packDataType == 2 || avg.settings.packDataType == 3)
			imagePath = "ev/";
		if (avg.settings.fileExtIsImg)
			imageExt = ".img";

		layout = new LinearLayout(context);
		layout.setLayoutParams(surfaceParams());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BackgroundColor);

		adapter = new CGAdapter();
		ListView listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(tss.surfaceWidth, tss.surfaceHeight - buttonHeight));
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showPages(position);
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

		pageView = new ImageView(context);
		pageView.setLayoutParams(surfaceParams());
		pageView.setScaleType(ImageView.ScaleType.FIT_XY);
		pageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextPage();
			}
		});
	}

	private FrameLayout.LayoutParams surfaceParams() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		params.leftMargin = tScreenStatus.left;
		params.topMargin = tScreenStatus.top;
		return params;
	}

	/**
	 * 行のどれかのページのアルバムフラグが立っていれば開ける
	 */
	private boolean isOpen(int index) {
		return !getOpenPages(index).isEmpty();
	}

	private List<String> getOpenPages(int index) {
		List<String> list = new ArrayList<String>();
		for (int p = 0; avg.albumdata.getAlbumFileName(index, p) != null; p++)
			if (avg.globaldata.flags.getAlbumFlag(avg.albumdata.getAlbumGlobalIndex(index, p)))
				list.add(avg.albumdata.getAlbumFileName(index, p));
		return list;
	}

	public void show() {
		if (!visible)
			frameLayout.addView(layout);
		visible = true;
		adapter.notifyDataSetChanged();
	}

	public void hide() {
		closePages();
		if (visible)
			frameLayout.removeView(layout);
		visible = false;
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
	}

	private void showPages(int index) {
		pages = getOpenPages(index);
		page = -1;
		frameLayout.addView(pageView);
		nextPage();
	}

	/**
	 * 次の見た絵へ。最後の次は一覧に戻る
	 */
	private void nextPage() {
		if (++page >= pages.size()) {
			closePages();
			return;
		}
		pageView.setImageBitmap(avg.tstorage.loadImage(imagePath + pages.get(page) + imageExt));
	}

	private void closePages() {
		if (pageView.getParent() != null)
			frameLayout.removeView(pageView);
	}

	/**
	 * 開いている間 true、閉じたら false。戻るキーで一覧（絵を見ているときは一覧へ）を閉じる
	 */
	public boolean tick(TKey key) {
		if (visible && key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			key.clearKeyCode();
			if (pageView.getParent() != null)
				closePages();
			else
				hide();
		}
		return visible;
	}

	private class CGAdapter extends BaseAdapter {
		public int getCount() {
			return avg.albumdata.getAlbumItemCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return isOpen(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = new LinearLayout(avg);
			row.setGravity(Gravity.CENTER_VERTICAL);
			ImageView image = new ImageView(avg);
			image.setPadding(8, 8, 8, 8);
			TextView text = new TextView(avg);
			text.setTextSize(FontSize);
			Bitmap thumbnail;
			if (isOpen(position)) {
				thumbnail = avg.tstorage.loadImage(imagePath + avg.albumdata.getThumFileName(position) + imageExt);
				text.setTextColor(EnabledColor);
				text.setText("CG " + (position + 1) + "  " + getOpenPages(position).size() + "/"
						+ avg.albumdata.getAlbumItemIndex(position));
			} else {
				thumbnail = avg.tstorage.loadImage(MaskPartsFileName);
				text.setTextColor(DisabledColor);
				text.setText("？");
			}
			image.setImageBitmap(TCanvas.scalingBitmap(thumbnail, tScreenStatus.magnification));
			row.addView(image);
			row.addView(text);
			return row;
		}
	}
}
