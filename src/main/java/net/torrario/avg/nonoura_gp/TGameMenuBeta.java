package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.widget.FrameLayout;

public class TGameMenuBeta {
	TGameMenuBeta(Context context, FrameLayout layout, TScreenStatus tss) {
	}

	public boolean isBusy() {
		return false;
	}
}
