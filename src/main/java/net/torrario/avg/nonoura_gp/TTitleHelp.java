package net.torrario.avg.nonoura_gp;

import android.content.Context;

public class TTitleHelp {
	TTitleHelp(Context context) {
	}

	public boolean checkAvailable() {
		return false;
	}

	public void createFrame() {
	}

	public boolean tick(TKey key) {
		return false;
	}
}
