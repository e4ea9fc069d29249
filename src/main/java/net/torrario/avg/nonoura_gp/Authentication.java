/*
 * Keeps the purchased state in a private preferences file. The constructor reads bought, which
 * defaults to false, and save() writes the current value back asynchronously through apply().
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 購入状態。課金サービスが購入を確認したときだけ bought が true になる
 */
public class Authentication {
	private static final String PrefName = "authentication";
	private SharedPreferences preferences;
	boolean bought;

	Authentication(Context context) {
		preferences = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		bought = preferences.getBoolean("bought", false);
	}

	public void save() {
		preferences.edit().putBoolean("bought", bought).apply();
	}
}
