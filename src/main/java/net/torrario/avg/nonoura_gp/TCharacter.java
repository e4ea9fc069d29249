package net.torrario.avg.nonoura_gp;

/**
 * TString が返す一文字
 */
public class TCharacter {
	char character;
	/** 字送り */
	int pitch;
	int color;
	int wait;
	/** 名前の文字なら true */
	boolean isName;
	/** 文字の代わりに描く drawable 名。通常の文字は "" */
	String excharacter = "";
}
