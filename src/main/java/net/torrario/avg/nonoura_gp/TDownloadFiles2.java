/*
 * Downloads the file list for the full or trial game on a worker thread and shows progress in a
 * dialog. Every UI update goes back through a Handler to the thread that created this object. The
 * loop stops at the first error or on cancel, and finish records the result; a successful full run
 * stores 2 (bought) or 1 (trial) as the downloaded files.
 */
package net.torrario.avg.nonoura_gp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.List;

/**
 * xml_downloadfiles2 のファイル（購入済みなら file、体験版なら trial）を進み具合の表示つきで取ってくる
 */
public class TDownloadFiles2 {
	private Avg avg;
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private boolean busy;
	private int result;
	/**
	 * Volatile because the worker thread reads it while the UI thread sets it in cancel.
	 */
	private volatile boolean cancelled;

	TDownloadFiles2(Context context) {
		avg = (Avg)context;
	}

	public void start(final boolean bought) {
		// The XML tag picks the list: "file" for the bought game, "trial" otherwise.
		final List<String> files = TStorage.getXmlTexts(avg, R.xml.xml_downloadfiles2, bought ? "file" : "trial");
		busy = true;
		cancelled = false;
		result = 0;
		dialog = new ProgressDialog(avg);
		dialog.setMessage("ゲームデータをダウンロードしています");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(files.size());
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				cancel();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				cancel();
			}
		});
		dialog.show();
		new Thread(new Runnable() {
			public void run() {
				int status = THttp.ErrorNone;
				// Fetches files one after another on this thread; a non-zero status or a cancel
				// ends the loop.
				for (int i = 0; i < files.size() && status == THttp.ErrorNone && !cancelled; i++) {
					status = avg.tHttp.fetch(files.get(i), avg.settings.serverURL + files.get(i));
					final int done = i + 1;
					// Progress is posted to the handler's thread because the dialog may only be
					// touched there.
					handler.post(new Runnable() {
						public void run() {
							if (dialog != null)
								dialog.setProgress(done);
						}
					});
				}
				// Only a run where every fetch returned ErrorNone counts as ok; a cancel is also
				// checked again in finish.
				final boolean ok = status == THttp.ErrorNone;
				handler.post(new Runnable() {
					public void run() {
						finish(ok, bought);
					}
				});
			}
		}).start();
	}

	/**
	 * Sets the flag the loop reads, aborts the active connection, and finishes at once with a
	 * failure.
	 */
	private void cancel() {
		cancelled = true;
		avg.tHttp.cancel(true);
		finish(false, false);
	}

	private void finish(boolean ok, boolean bought) {
		// busy is false after the first finish, so the worker's later posted finish does nothing
		// after a cancel.
		if (!busy)
			return;
		if (ok && !cancelled) {
			// 2 marks a full download and 1 a trial download; the value is saved at once.
			avg.globaldata.environment.setDownloadedFiles(bought ? 2 : 1);
			avg.tstorage.saveGlobalData();
			result = 0;
		} else {
			result = 1;
		}
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
		busy = false;
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * 1: 中断または失敗, 0: 完了
	 */
	public int getResult() {
		return result;
	}
}
