/*
 * Lists the BGM entries from the XML resource. Tapping an item plays that file on channel 0 with
 * looping, and opening or closing the list stops that channel.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * BGM モード。xml_bgmlist の曲（"file,caption"）を並べ、タップで BGM チャンネルに流す
 */
public class TBGMMode extends TListOverlay {
	private List<String> files = new ArrayList<String>();

	TBGMMode(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		super(context, frameLayout, tss);
		List<String> captions = new ArrayList<String>();
		for (String entry : TStorage.getXmlTexts(context, R.xml.xml_bgmlist, "file")) {
			// The text before the first comma is the file name and the text after it is the
			// caption. Files and captions share indexes, so onItemClick's position picks the
			// matching file.
			String[] item = entry.split(",");
			files.add(item[0]);
			captions.add(item[1]);
		}
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, captions));
	}

	void onItemClick(int position) {
		// Builds the path from TScript's BGM folder and extension; channel 0 and looping set to
		// true.
		avg.tmediaplayer.play(0, TScript.BGMPath + files.get(position) + TScript.BGMExt, true, 0);
	}

	public void show() {
		// Stops channel 0 first, so in-game music does not keep playing under the list.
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
