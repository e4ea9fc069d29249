package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Canvas;

public class TGeneralMap {
	TGeneralMap(Context context) {
	}

	public void initialize() {
	}

	public void setBG(String path) {
	}

	public void setItem(int index, String path, int x, int y, String label) {
	}

	public void setWindow(int index, int width, int height) {
	}

	public void setDisabled(int index) {
	}

	public void setEnabled(int index) {
	}

	public void start() {
	}

	public void render(Canvas canvas) {
	}

	public void hide() {
	}
}
