/*
 * Downloads files from the game server into the storage folder. execute and executeCgi start a
 * background thread and set busy until it ends, with the error code kept for getErrorStatus;
 * TDownloadFiles2 calls fetch directly from its own thread. fetch writes to a ".part" file and
 * renames it only after a complete read, so a cancelled or failed transfer never leaves a partial
 * file under the real name.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * ゲームサーバーからファイルを取ってきて storagePath に置く。要求は裏のスレッドで一つずつ行う
 * エラー: 0 なし, 1 通信できない, 2 サーバーのエラー, 3 サーバーにそのファイルがない
 */
public class THttp {
	static final int ErrorNone = 0, ErrorConnection = 1, ErrorServer = 2, ErrorNotFound = 3;

	private Avg avg;
	/**
	 * Volatile because the worker thread clears these while the game thread reads them.
	 */
	private volatile boolean busy;
	private volatile boolean cancelled;
	private volatile int errorStatus;
	/**
	 * The live connection, so cancel can disconnect it from another thread; fetch resets it to
	 * null when it ends.
	 */
	private volatile HttpURLConnection connection;

	THttp(Context context) {
		avg = (Avg)context;
	}

	/**
	 * "direct": サーバーの file をそのまま取る
	 */
	public void execute(String file, String mode) {
		request(file, avg.settings.serverURL + file);
	}

	/**
	 * パックのファイルをサーバーの cgi から取る
	 */
	public void executeCgi(String file, String title, String type, boolean b) {
		request(file, avg.settings.serverURL + "cgi?file=" + encode(file) + "&title=" + encode(title) + "&type="
				+ encode(type) + "&b=" + b);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * busy is set before the thread starts, so a check right after this call already sees true.
	 */
	private void request(final String file, final String url) {
		busy = true;
		cancelled = false;
		new Thread(new Runnable() {
			public void run() {
				errorStatus = fetch(file, url);
				busy = false;
			}
		}).start();
	}

	/**
	 * url を storagePath + file に保存する（呼んだスレッドで行う）。エラー番号を返す
	 */
	int fetch(String file, String url) {
		File out = new File(avg.tstorage.storagePath + file);
		// The download goes to this side file first, and out is replaced only when the transfer
		// completes.
		File part = new File(out.getPath() + ".part");
		try {
			HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
			connection = c;
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			int code = c.getResponseCode();
			// 404 maps to ErrorNotFound and every other non-200 code to ErrorServer; nothing is
			// written in either case.
			if (code == HttpURLConnection.HTTP_NOT_FOUND)
				return ErrorNotFound;
			if (code != HttpURLConnection.HTTP_OK)
				return ErrorServer;
			// Makes any missing parent folders for paths such as "bg/x.jpg".
			out.getParentFile().mkdirs();
			InputStream in = c.getInputStream();
			OutputStream os = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB blocks until end of stream or until cancel is set.
			for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer))
				os.write(buffer, 0, n);
			os.close();
			in.close();
			// A cancel or a failed rename deletes the side file and is reported as
			// ErrorConnection.
			if (cancelled || !part.renameTo(out)) {
				part.delete();
				return ErrorConnection;
			}
			return ErrorNone;
		} catch (IOException e) {
			part.delete();
			return ErrorConnection;
		} finally {
			connection = null;
		}
	}

	public boolean isBusy() {
		return busy;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void clearErrorStatus() {
		errorStatus = ErrorNone;
	}

	/**
	 * The parameter is not read. Disconnecting makes a blocked read fail, so fetch ends through
	 * the IOException path.
	 */
	public void cancel(boolean b) {
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}
}
