/*
 * Holds the latest input for the game loop. touch() maps each MotionEvent from view pixels into
 * canvas coordinates and records press, move or release in status. Key presses come in through
 * setKeyCode. A release also sets the key code to DPAD_CENTER, so a tap reads like the confirm
 * key. clear() resets only the touch state and clearKeyCode() resets only the key, so callers
 * reset each one on its own.
 */
package net.torrario.avg.nonoura_gp;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 最後の入力をキャンバス座標で保持する
 * status: 1 押下, 8 移動中, 4 離した
 */
public class TKey {
	private TScreenStatus tss;
	private int keyCode;
	private int status;
	private TPoint downPoint;
	private TPoint currentPoint;

	TKey(TScreenStatus tss) {
		this.tss = tss;
	}

	/**
	 * タッチを記録する。離したときに KEYCODE_DPAD_CENTER (23) を立てる
	 */
	public void touch(MotionEvent event) {
		// Removes the surface offset, then undoes the scaling. Example: with tss.left 40 and
		// magnification 2.0, a touch at view x 240 gives canvas x 100. The int cast truncates
		// toward zero.
		TPoint point = new TPoint((int)((event.getX() - tss.left) / tss.magnification),
				(int)((event.getY() - tss.top) / tss.magnification));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			status = 1;
			downPoint = point;
			currentPoint = point;
			break;
		case MotionEvent.ACTION_MOVE:
			status = 8;
			currentPoint = point;
			break;
		case MotionEvent.ACTION_UP:
			status = 4;
			currentPoint = point;
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
			// Other actions, such as ACTION_CANCEL, leave every field as it was.
			break;
		}
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public void clearKeyCode() {
		keyCode = KeyEvent.KEYCODE_UNKNOWN;
	}

	public int getStatus() {
		return status;
	}

	public TPoint getDownPoint() {
		return downPoint;
	}

	public TPoint getCurrentPoint() {
		return currentPoint;
	}

	public void clear() {
		status = 0;
		downPoint = null;
		currentPoint = null;
	}
}
