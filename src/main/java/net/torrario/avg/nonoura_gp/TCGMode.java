package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.widget.FrameLayout;

public class TCGMode {
	TCGMode(Context context, FrameLayout layout, TScreenStatus tss) {
	}

	public void show() {
	}

	public boolean tick(TKey key) {
		return false;
	}
}
