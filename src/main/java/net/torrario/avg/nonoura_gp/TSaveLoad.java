package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.widget.FrameLayout;

public class TSaveLoad {
	TSaveLoad(Context context, FrameLayout layout, TScreenStatus tss) {
	}

	public void save(int no) {
	}

	public void showLoad(int count) {
	}

	public boolean getVisible() {
		return false;
	}
}
