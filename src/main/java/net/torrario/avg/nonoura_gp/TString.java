/*
 * Wraps one message for character-by-character display with fixed pitches. A half-width character
 * advances by pitch and any other by widePitch. When the text starts with a bracketed name, the
 * constructor splits out the name. getNameWidth(true) can then remove that name from the text.
 * getCharacter() hands out one TCharacter at a time, marking the characters that still belong to
 * the name.
 */
package net.torrario.avg.nonoura_gp;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * メッセージ文字列。先頭が【名前】なら名前行として扱う
 */
public class TString {
	private String text;
	private String name = "";
	/** 本文中の名前部分の終わり（【名前】の直後） */
	private int nameEnd;
	private int position;
	private int color;
	private int pitch;
	private int widePitch;

	public TString(String text, int pitch, int widePitch, Paint paint) {
		this(text, Color.WHITE, pitch, widePitch, paint);
	}

	public TString(String text, int color, int pitch, int widePitch, Paint paint) {
		this.text = text == null ? "" : text;
		this.color = color;
		this.pitch = pitch;
		this.widePitch = widePitch;
		if (this.text.startsWith("【")) {
			// Example: for "【Alice】hi" the closing bracket is at index 6, so name is "Alice" and
			// nameEnd is 7. Without a closing bracket the whole text stays as the message.
			int end = this.text.indexOf('】');
			if (end > 0) {
				name = this.text.substring(1, end);
				nameEnd = end + 1;
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * 名前の描画幅。skip が true なら名前を本文から外す（名前は名前枠に描く）
	 */
	public int getNameWidth(boolean skip) {
		int width = 0;
		for (int i = 0; i < name.length(); i++)
			width += getPitch(name.charAt(i));
		if (skip && nameEnd > 0) {
			// Skipping must happen before any getCharacter call, because it resets position to 0
			// and drops the name from the text. It also removes one line break right after the
			// name.
			text = text.substring(nameEnd);
			if (text.startsWith("\n"))
				text = text.substring(1);
			position = 0;
			nameEnd = 0;
		}
		return width;
	}

	private int getPitch(char c) {
		return TF.isHankaku(c) ? pitch : widePitch;
	}

	/**
	 * 次の一文字。終わりなら null
	 */
	public TCharacter getCharacter(Paint paint) {
		if (position >= text.length())
			return null;
		TCharacter tc = new TCharacter();
		// Stays true only for the name characters, and only while the name has not been skipped.
		tc.isName = position < nameEnd;
		tc.character = text.charAt(position++);
		tc.pitch = getPitch(tc.character);
		tc.color = color;
		tc.excharacter = ExUtils.getExImage(tc.character);
		return tc;
	}
}
