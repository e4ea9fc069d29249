/*
 * Holds fixed game values that Avg and the screen classes read once: canvas size, flag counts,
 * title and menu flag numbers, server addresses and the package whose presence enables store
 * settings.
 */
package net.torrario.avg.nonoura_gp;

/**
 * このゲームの設定値
 */
class Settings {
	/** キャンバスの大きさ（スクリプトの座標系） */
	int canvasWidth = 800;
	int canvasHeight = 480;

	/** true なら背景・CG の拡張子を ".img" にする */
	boolean fileExtIsImg = false;
	/** 0: メッセージの先頭からロード, 1: メッセージの次の行からロード */
	int scriptLoadType = 0;
	boolean adultMode = false;
	/**
	 * TCGMode reads images from "ev/" when this is 2 or 3, and from "bg/" otherwise.
	 */
	int packDataType = 0;

	/**
	 * Avg doubles this when it creates LocalData; the other sizes go straight to GlobalData.
	 */
	int localFlagSize = 100;
	int globalFlagSize = 100;
	int selectFlagSize = 32;
	int albumFlagSize = 64;
	int memoryFlagSize = 32;
	int kidokuFlagSize = 1000;

	int staffRollColor = 0xffffffff;

	int TitleBgFlagNum = 90;
	boolean TitleBgFlagNumUse = false;
	int TitleBgmFlagNum = 91;
	boolean TitleBgmFlagNumUse = false;
	int TitleSeFlagNum = 92;
	boolean TitleSeFlagNumUse = false;

	int trialLogoX = 20;
	int trialLogoY = 20;

	boolean voiceUse = true;
	boolean otherMenuUse = false;
	int otherMenuFlagNum = 93;
	boolean otherMenuFlagNot = false;

	String helpURL = "http://127.0.0.1:8180/help.html";

	/** ゲームサーバーのアドレス（このマシン上のスタンドイン） */
	String serverURL = "http://127.0.0.1:8180/";

	/** このパッケージがインストールされていればストア設定を出す */
	String storePackageName = "com.android.vending";
}
