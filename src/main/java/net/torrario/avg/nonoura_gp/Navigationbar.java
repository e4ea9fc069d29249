/*
 * Keeps the hide-navigation-bar choice in a private preferences file. The first run falls back to
 * initial(), and save() writes the current value back with apply().
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * ナビゲーションバーを隠すかどうかの設定
 */
public class Navigationbar {
	private static final String PrefName = "navigationbar";
	private SharedPreferences preferences;
	boolean hide;

	Navigationbar(Context context) {
		preferences = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		hide = preferences.getBoolean("hide", initial());
	}

	/**
	 * 既定値：API 19 以上なら隠す
	 */
	public boolean initial() {
		// Immersive sticky mode, which Avg.onResume uses when hide is set, arrived with KitKat, so
		// older devices default to false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public void save() {
		preferences.edit().putBoolean("hide", hide).apply();
	}
}
