/*
 * Shows a full-surface help text over the title screen until the player closes it by tapping it or
 * with the back key. The closing is stored in private SharedPreferences, so checkAvailable() is
 * false on later launches. createFrame() adds the view, and tick() reports whether it is still
 * open.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * タイトルに出る遊び方の案内。一度閉じると次からは出ない
 */
public class TTitleHelp {
	private static final String PrefName = "titlehelp";
	private static final int BackgroundColor = 0xE0000000;
	private static final int TextColor = 0xFFFFFFFF;
	private static final int FontSize = 20;

	private Avg avg;
	private SharedPreferences preferences;
	private ExTextView frame;

	TTitleHelp(Context context) {
		avg = (Avg)context;
		preferences = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
	}

	/**
	 * まだ一度も閉じられていなければ true
	 */
	public boolean checkAvailable() {
		return !preferences.getBoolean("closed", false);
	}

	public void createFrame() {
		frame = new ExTextView(avg);
		frame.setBackgroundColor(BackgroundColor);
		frame.setTextColor(TextColor);
		frame.setTextSize(FontSize);
		frame.setGravity(Gravity.CENTER);
		frame.setExText(avg.getString(R.string.title_help));
		frame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		// Uses the same rectangle as the game surface, so the help covers exactly the canvas.
		avg.addContentView(frame, TOverlay.surfaceParams(avg.tScreenStatus));
	}

	private void close() {
		if (frame == null)
			return;
		((ViewGroup)frame.getParent()).removeView(frame);
		frame = null;
		// apply() writes the flag in the background. The in-memory preferences already return true
		// for checkAvailable in this session.
		preferences.edit().putBoolean("closed", true).apply();
	}

	/**
	 * 案内が出ている間 true。戻るキーでも閉じる
	 */
	public boolean tick(TKey key) {
		if (frame != null && key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed here, so it does not also reach the title menu.
			key.clearKeyCode();
			close();
		}
		return frame != null;
	}
}
