package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * BGM モード。xml_bgmlist の曲（"file,caption"）を並べ、タップで BGM チャンネルに流す
 */
public class TBGMMode {
	private static final int BackgroundColor = 0xC0000000;

	private Avg avg;
	private FrameLayout frameLayout;
	private LinearLayout layout;
	private List<String> files = new ArrayList<String>();
	private boolean visible;

	TBGMMode(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		avg = (Avg)context;
		this.frameLayout = frameLayout;
		int buttonHeight = tss.density >= 2.0f ? (int)(32 * tss.density) : 48;

		List<String> captions = new ArrayList<String>();
		XmlResourceParser parser = context.getResources().getXml(R.xml.xml_bgmlist);
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("file")) {
					String[] item = parser.nextText().split(",");
					files.add(item[0]);
					captions.add(item[1]);
				}
			}
		} catch (IOException | XmlPullParserException e) {
		}

		layout = new LinearLayout(context);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(tss.surfaceWidth, tss.surfaceHeight,
				Gravity.LEFT | Gravity.TOP);
		frameParams.leftMargin = tss.left;
		frameParams.topMargin = tss.top;
		layout.setLayoutParams(frameParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BackgroundColor);

		ListView listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(tss.surfaceWidth, tss.surfaceHeight - buttonHeight));
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, captions));
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				avg.tmediaplayer.play(0, TScript.BGMPath + files.get(position) + TScript.BGMExt, true, 0);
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

	public void show() {
		avg.tmediaplayer.stop(0, true);
		if (!visible)
			frameLayout.addView(layout);
		visible = true;
	}

	public void hide() {
		avg.tmediaplayer.stop(0, true);
		if (visible)
			frameLayout.removeView(layout);
		visible = false;
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
	}

	/**
	 * 開いている間 true、閉じたら false。戻るキーで閉じる
	 */
	public boolean tick(TKey key) {
		if (visible && key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			key.clearKeyCode();
			hide();
		}
		return visible;
	}
}
