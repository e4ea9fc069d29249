package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * BGM モード。xml_bgmlist の曲（"file,caption"）を並べ、タップで BGM チャンネルに流す
 */
public class TBGMMode extends TListOverlay {
	private List<String> files = new ArrayList<String>();

	TBGMMode(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		super(context, frameLayout, tss);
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
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, captions));
	}

	void onItemClick(int position) {
		avg.tmediaplayer.play(0, TScript.BGMPath + files.get(position) + TScript.BGMExt, true, 0);
	}

	public void show() {
		avg.tmediaplayer.stop(0, true);
		showList();
	}

	/**
	 * 閉じるときに曲を止める
	 */
	@Override
	public void hide() {
		avg.tmediaplayer.stop(0, true);
		super.hide();
	}
}
