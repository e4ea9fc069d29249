/*
 * Keeps the backlog as an ordered list of {message, voice} pairs. addplus appends text to the
 * newest message, or starts a new entry with a null voice when the list is empty.
 */
package net.torrario.avg.nonoura_gp;

import java.util.ArrayList;
import java.util.List;

/**
 * バックログ
 */
public class TLog {
	private List<String[]> entries = new ArrayList<String[]>();

	public void add(String message, String voice) {
		entries.add(new String[] { message, voice });
	}

	/**
	 * 直前のメッセージに追記する
	 */
	public void addplus(String text) {
		if (entries.isEmpty())
			add(text, null);
		else
			entries.get(entries.size() - 1)[0] += text;
	}

	public void clear() {
		entries.clear();
	}
}
