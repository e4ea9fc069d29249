package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Canvas;

public class TMap {
	TMap(Context context) {
	}

	public void start(int no) {
	}

	public void render(Canvas canvas) {
	}

	public void hide() {
	}
}
