/*
 * Base for full-surface overlays. The constructor builds a translucent vertical LinearLayout sized
 * to the game surface. showLayout() adds it to the FrameLayout and hide() removes it, with the
 * visible flag keeping the two in step. tick() is polled with the current TKey: the back key
 * closes the overlay, and the return value tells the caller whether the overlay still has the
 * input.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * ゲーム画面を覆うオーバーレイ。出ている間は戻るキーで閉じる
 */
abstract class TOverlay {
	private static final int BackgroundColor = 0xC0000000;

	protected Avg avg;
	protected FrameLayout frameLayout;
	protected TScreenStatus tScreenStatus;
	protected LinearLayout layout;
	private boolean visible;

	TOverlay(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		avg = (Avg)context;
		this.frameLayout = frameLayout;
		tScreenStatus = tss;
		layout = new LinearLayout(context);
		layout.setLayoutParams(surfaceParams(tss));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BackgroundColor);
	}

	/**
	 * ゲーム画面と同じ矩形
	 */
	static FrameLayout.LayoutParams surfaceParams(TScreenStatus tss) {
		// The overlay size matches the surface, and the margins place it at the surface's offset,
		// so overlay pixels line up with the game surface.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tss.surfaceWidth, tss.surfaceHeight,
				Gravity.LEFT | Gravity.TOP);
		params.leftMargin = tss.left;
		params.topMargin = tss.top;
		return params;
	}

	void showLayout() {
		// The flag prevents adding the same view twice, which FrameLayout rejects for a view that
		// already has a parent.
		if (!visible)
			frameLayout.addView(layout);
		visible = true;
	}

	public void hide() {
		if (visible)
			frameLayout.removeView(layout);
		visible = false;
		// Clears both the touch state and the key, so the tap or back press that closed the
		// overlay is not also handled by the game.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
	}

	public boolean getVisible() {
		return visible;
	}

	/**
	 * 出ている間 true、閉じたら false。戻るキーで閉じる
	 */
	public boolean tick(TKey key) {
		if (visible && key.getKeyCode() == KeyEvent.KEYCODE_BACK)
			hide();
		return visible;
	}
}
