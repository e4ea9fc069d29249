/*
 * Builds a vertical overlay laid over the game surface. A ListView fills the height above, and a
 * bar with one close button sits below it. Subclasses supply the rows through setAdapter, usually
 * with a RowAdapter, and react to taps in onItemClick. showList() attaches the layout through
 * TOverlay.showLayout and then forces the rows to be rebuilt. The close button and the list both
 * act through the shared TOverlay visibility state.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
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

/**
 * 回想モードと同じ形のオーバーレイ：画面を覆う一覧と、下の閉じるボタン
 */
abstract class TListOverlay extends TOverlay {
	private static final int FontSize = 20;
	private static final int EnabledColor = 0xFFFFFFFF;
	private static final int DisabledColor = 0xFF808080;

	private ListView listView;
	private BaseAdapter adapter;

	TListOverlay(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		super(context, frameLayout, tss);
		// On screens with density 2 or more, the button height scales as 32 density units, so
		// density 3 gives 96 pixels. Below density 2 it stays fixed at 48 pixels, so density 1.5
		// also gives 48.
		int buttonHeight = tss.density >= 2.0f ? (int)(32 * tss.density) : 48;

		listView = new ListView(context);
		// The list takes the surface height minus the button height, so the list and the close bar
		// together fill the overlay exactly.
		listView.setLayoutParams(new LinearLayout.LayoutParams(tss.surfaceWidth, tss.surfaceHeight - buttonHeight));
		// A cache colour hint of 0 lets the translucent overlay background show through while the
		// list scrolls.
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TListOverlay.this.onItemClick(position);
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
		// Keeps the button at an 80:48 width-to-height ratio. A height of 96 gives a width of 160.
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

	/**
	 * Must be called before showList(), which calls notifyDataSetChanged on this adapter.
	 */
	void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	/**
	 * 一覧の行がタップされた
	 */
	abstract void onItemClick(int position);

	/**
	 * 一覧を出す。出してから行を作り直す（外れている間は一覧に変更が届かない）
	 */
	void showList() {
		showLayout();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 一覧の行：画像と文字。選べない行の文字は灰色
	 */
	abstract class RowAdapter extends BaseAdapter {
		abstract Bitmap getImage(int position);

		abstract String getText(int position);

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row on every call and ignores convertView, so each rebuild reads
			// getImage and getText again.
			LinearLayout row = new LinearLayout(avg);
			row.setGravity(Gravity.CENTER_VERTICAL);
			ImageView image = new ImageView(avg);
			image.setPadding(8, 8, 8, 8);
			image.setImageBitmap(getImage(position));
			row.addView(image);
			TextView text = new TextView(avg);
			text.setTextSize(FontSize);
			// The colour follows isEnabled. Unless a subclass overrides it, BaseAdapter reports
			// every row as enabled.
			text.setTextColor(isEnabled(position) ? EnabledColor : DisabledColor);
			text.setText(getText(position));
			row.addView(text);
			return row;
		}
	}
}
