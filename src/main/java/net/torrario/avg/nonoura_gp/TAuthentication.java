/*
 * Handles the full-game purchase through the billing service. Both a dialog purchase and a
 * purchase query end in setBought, which stores the result and refreshes the title menu's site
 * button.
 */
package net.torrario.avg.nonoura_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import billing.BillingService;

/**
 * 製品版の購入。課金サービスが確かめたときだけ購入済みにする
 */
public class TAuthentication {
	static final String ProductId = "full_game";

	private Avg avg;

	TAuthentication(Context context) {
		avg = (Avg)context;
	}

	public void showPurchaseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		builder.setMessage("製品版を購入しますか？");
		builder.setPositiveButton("購入する", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// On success, bought is set and saved; on failure, only a toast is shown and the
				// stored state is left as it was.
				if (BillingService.get().purchase(ProductId))
					setBought(true);
				else
					Toast.makeText(avg, "購入できませんでした", Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton("やめる", null);
		builder.create().show();
	}

	/**
	 * 購入済みかを課金サービスに問い合わせる
	 */
	public void checkPurchase() {
		// The stored flag always follows the service's answer, so a false answer also clears an
		// earlier true.
		setBought(BillingService.get().isPurchased(ProductId));
	}

	/**
	 * Writes the flag, saves it at once and refreshes the title menu's site button so it matches.
	 */
	private void setBought(boolean bought) {
		avg.authentication.bought = bought;
		avg.authentication.save();
		avg.ttitlemenu.siteButtonhide();
	}
}
