package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Canvas;

public class TStaffRoll {
	TStaffRoll(Context context) {
	}

	public void start(int color) {
	}

	public boolean render(Canvas canvas) {
		return false;
	}

	public void hide() {
	}
}
