package net.torrario.avg.nonoura_gp;

import android.content.Context;

public class TAuthentication {
	TAuthentication(Context context) {
	}

	public void showPurchaseDialog() {
	}

	public void checkPurchase() {
	}
}
