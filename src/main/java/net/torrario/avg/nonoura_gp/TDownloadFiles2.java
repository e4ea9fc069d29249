package net.torrario.avg.nonoura_gp;

import android.content.Context;

public class TDownloadFiles2 {
	TDownloadFiles2(Context context) {
	}

	public void start(boolean bought) {
	}

	public boolean isBusy() {
		return false;
	}

	public int getResult() {
		return 0;
	}
}
