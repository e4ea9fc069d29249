/*
 * Loads one of two fixed maps from an XML resource into the shared TGeneralMap and then starts it.
 * The render and hide calls are passed straight through. start(no) resets the map, reads the bg
 * and item elements in document order, and calls map.start() only after parsing ends.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * #map0, #map1 の決まったマップ。xml_map0 / xml_map1 の bg と item（"index,image,x,y,label"）を
 * TGeneralMap で出す
 */
public class TMap {
	private static final int[] MapResources = { R.xml.xml_map0, R.xml.xml_map1 };

	private Avg avg;

	TMap(Context context) {
		avg = (Avg)context;
	}

	public void start(int no) {
		TGeneralMap map = avg.tGeneralMap;
		map.initialize();
		// no indexes MapResources directly, so it must be 0 or 1.
		XmlResourceParser parser = avg.getResources().getXml(MapResources[no]);
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType != XmlPullParser.START_TAG)
					continue;
				if (parser.getName().equals("bg")) {
					map.setBG(parser.nextText());
				} else if (parser.getName().equals("item")) {
					// An item reads "index,image,x,y,label", with the label optional. For example,
					// "2,icon,100,50" sets item 2 at (100, 50) with a null label.
					String[] item = parser.nextText().split(",");
					map.setItem(Integer.parseInt(item[0]), item[1], Integer.parseInt(item[2]),
							Integer.parseInt(item[3]), item.length > 4 ? item[4] : null);
				}
			}
		} catch (IOException | XmlPullParserException e) {
		}
		parser.close();
		map.start();
	}

	public void render(Canvas canvas) {
		avg.tGeneralMap.render(canvas);
	}

	public void hide() {
		avg.tGeneralMap.hide();
	}
}
