/*
 * Holds shared canvas settings and two static helpers: one reads the display density, the other
 * scales a bitmap by a ratio.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 旧キャンバスクラスの共通設定と補助関数
 */
public class TCanvas {
	static boolean kindle = false;
	static String gpFontFamily = "sans-serif";
	static String amFontFamily = "serif";

	public static float getPixelDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static Bitmap scalingBitmap(Bitmap bitmap, float rate) {
		if (bitmap == null)
			return null;
		// Each side is kept at least 1 pixel, because createScaledBitmap rejects a zero size; a
		// width of 3 at rate 0.3 becomes 1, not 0.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int)(bitmap.getWidth() * rate)),
				Math.max(1, (int)(bitmap.getHeight() * rate)), true);
	}
}
