/*
 * Builds a clickable map from script calls. Callers reset it with initialize, then add the
 * background, items, sizes and enabled states, and start() shows it and sets Avg's map phase. Each
 * frame, tick checks a tap against the enabled items; a hit hides the map and jumps to that item's
 * label, and returning false sends Avg back to the script phase.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import java.util.Map;
import java.util.TreeMap;

/**
 * #map で組み立てるマップ。背景の上に項目を並べ、有効な項目のタップでそのラベルへ進む
 */
public class TGeneralMap {
	/**
	 * A translucent black drawn over disabled items.
	 */
	private static final int DisabledColor = 0xA0000000;

	private Avg avg;
	private Bitmap bg;
	/**
	 * A TreeMap keeps items in index order, so drawing and hit tests both go from low to high
	 * index.
	 */
	private Map<Integer, Item> items = new TreeMap<Integer, Item>();
	private boolean visible;
	private Paint paint = new Paint();

	private class Item {
		Bitmap image;
		int x, y, width, height;
		String label;
		boolean enabled = true;
	}

	TGeneralMap(Context context) {
		avg = (Avg)context;
		paint.setColor(DisabledColor);
	}

	public void initialize() {
		bg = null;
		items.clear();
		visible = false;
	}

	public void setBG(String path) {
		bg = avg.tstorage.loadImage(path);
	}

	/**
	 * path が null の項目は setWindow の大きさで触れる
	 */
	public void setItem(int index, String path, int x, int y, String label) {
		Item item = new Item();
		// Width and height come from the image; an item without one is 0 by 0, and can't be hit,
		// until setWindow sizes it.
		item.image = path == null ? null : avg.tstorage.loadImage(path);
		item.x = x;
		item.y = y;
		if (item.image != null) {
			item.width = item.image.getWidth();
			item.height = item.image.getHeight();
		}
		item.label = label;
		items.put(index, item);
	}

	public void setWindow(int index, int width, int height) {
		Item item = items.get(index);
		if (item != null) {
			item.width = width;
			item.height = height;
		}
	}

	/**
	 * Indexes that were never set are ignored.
	 */
	public void setDisabled(int index) {
		if (items.containsKey(index))
			items.get(index).enabled = false;
	}

	public void setEnabled(int index) {
		if (items.containsKey(index))
			items.get(index).enabled = true;
	}

	/**
	 * マップを出して、項目が選ばれるまで待つ
	 */
	public void start() {
		visible = true;
		// Clears pending input so a tap from before the map cannot pick an item.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		avg.tcanvas.setWipe(2, null, 0);
		avg.setPhase(Avg.PhaseMap);
	}

	public void render(Canvas canvas) {
		if (!visible)
			return;
		if (bg != null)
			TF.DrawBitmap(canvas, bg, 0, 0);
		for (Item item : items.values()) {
			if (item.image != null)
				TF.DrawBitmap(canvas, item.image, item.x, item.y);
			if (!item.enabled)
				canvas.drawRect(item.x, item.y, item.x + item.width, item.y + item.height, paint);
		}
	}

	public void hide() {
		if (visible)
			avg.tcanvas.setWipe(1, null, 0);
		visible = false;
	}

	/**
	 * タップされた有効な項目でマップを閉じ、ラベルがあればそこへ進む。マップが出ている間 true
	 */
	public boolean tick(TKey key) {
		// Without a center key and a touch point, nothing is consumed and the map just reports
		// whether it is visible.
		if (key.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER || key.getCurrentPoint() == null)
			return visible;
		TPoint point = key.getCurrentPoint();
		key.clear();
		key.clearKeyCode();
		// The first enabled item containing the point wins, checked from low to high index; right
		// and bottom edges are excluded. Example: x 100 and width 50 cover x 100 to 149.
		for (Item item : items.values()) {
			if (item.enabled && item.x <= point.x && point.x < item.x + item.width && item.y <= point.y
					&& point.y < item.y + item.height) {
				hide();
				if (item.label != null)
					avg.tScript.gotoLabelorFile(item.label);
				// Returns false even when label is null, so Avg goes back to the script phase
				// after the map closes.
				return false;
			}
		}
		// A tap outside every enabled item is consumed and the map stays.
		return true;
	}
}
