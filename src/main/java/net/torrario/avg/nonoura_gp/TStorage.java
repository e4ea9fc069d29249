/*
 * Reads and writes game data under the app's files directory. Downloaded or saved files there take
 * priority over assets with the same relative path. open() is the single place that chooses
 * between the two, and loadScript, loadImage and checkFile all go through it. The class also
 * writes JPEG thumbnails and stores the global data in global.dat.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ゲームファイルの読み書き。ダウンロードしたファイルとセーブは storagePath に置かれ、
 * storagePath にないゲームファイルは assets から読む。
 */
class TStorage {
	private static final String GlobalDataFileName = "global.dat";

	/** アプリのファイルディレクトリ（末尾に '/'） */
	String storagePath;
	private Avg avg;

	TStorage(Context context) {
		avg = (Avg)context;
		storagePath = context.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * storagePath のファイル、なければ assets のファイルを開く。どちらにもなければ null
	 */
	InputStream open(String path) {
		// Checking storage first lets a downloaded file replace the asset with the same path.
		File file = new File(storagePath + path);
		try {
			if (file.isFile())
				return new FileInputStream(file);
			return avg.getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * スクリプトを行のリストで返す。見つからなければ null
	 */
	public List<String> loadScript(String path) {
		InputStream in = open(path);
		if (in == null)
			return null;
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			// Lines are decoded as UTF-8 with the line endings removed. A read error discards the
			// lines read so far and returns null.
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				lines.add(line);
			reader.close();
		} catch (IOException e) {
			return null;
		}
		return lines;
	}

	/**
	 * xml リソースで tag の要素の文字列を順に返す。読めないところから先は捨てる
	 */
	static List<String> getXmlTexts(Context context, int id, String tag) {
		List<String> texts = new ArrayList<String>();
		XmlResourceParser parser = context.getResources().getXml(id);
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals(tag))
					texts.add(parser.nextText());
		} catch (IOException | XmlPullParserException e) {
		}
		parser.close();
		return texts;
	}

	/**
	 * '/' を含む名前はゲームファイル、それ以外は drawable リソース名として読み込む
	 */
	public Bitmap loadImage(String name) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turning off density scaling keeps images at their pixel size, so canvas coordinates
		// match the image pixels.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		if (name == null)
			return null;
		// Names without '/' are drawable resource names. An unknown name gives id 0 and so null.
		if (name.indexOf('/') < 0) {
			int id = avg.getResources().getIdentifier(name, "drawable", avg.getPackageName());
			if (id == 0)
				return null;
			return BitmapFactory.decodeResource(avg.getResources(), id, options);
		}
		InputStream in = open(name);
		if (in == null)
			return null;
		try {
			// decodeStream returns null for data it cannot decode, and the stream is closed either
			// way.
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean checkFile(String path) {
		InputStream in = open(path);
		if (in == null)
			return false;
		try {
			in.close();
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * 0: ある, 1: ダウンロード中, 2: ない
	 */
	public int isFileExistsPack(String path) {
		if (checkFile(path))
			return 0;
		// Returns 1 whenever the file is missing and the HTTP client reports busy, whatever that
		// client is fetching.
		if (avg.tHttp.isBusy())
			return 1;
		return 2;
	}

	public void putStorageJpeg(String path, Bitmap bmp) {
		File file = new File(storagePath + path);
		// Creates the missing folders, such as "save/" for thumbnails, before writing.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Writes JPEG at quality 90.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			LogUtil.log("putStorageJpeg:" + e);
		}
	}

	public void saveGlobalData() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storagePath + GlobalDataFileName));
			avg.globaldata.save(out);
			out.close();
		} catch (IOException e) {
			LogUtil.log("saveGlobalData:" + e);
		}
	}

	/**
	 * 保存されたグローバルデータを読む。ないか壊れていれば初期値のまま false を返す
	 */
	public boolean loadGlobalData() {
		File file = new File(storagePath + GlobalDataFileName);
		if (!file.isFile())
			return false;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			avg.globaldata.load(avg, in);
			in.close();
			return true;
		} catch (IOException | ClassNotFoundException e) {
			return false;
		}
	}
}
