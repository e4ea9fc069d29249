package net.torrario.avg.nonoura_gp;

import android.content.Context;

public class THttp {
	THttp(Context context) {
	}

	public void execute(String file, String mode) {
	}

	public void executeCgi(String file, String title, String type, boolean b) {
	}

	public boolean isBusy() {
		return false;
	}

	public int getErrorStatus() {
		return 0;
	}

	public void clearErrorStatus() {
	}

	public void cancel(boolean b) {
	}
}
