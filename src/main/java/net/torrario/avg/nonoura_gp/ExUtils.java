/*
 * Maps a few special characters to drawable names and turns plain text into simple HTML. The
 * character at index i of ExCharacters uses ExImages[i].
 */
package net.torrario.avg.nonoura_gp;

/**
 * 画像で描く文字の対応表と ExTextView 用の変換
 */
public class ExUtils {
	static final String ExCharacters = "×―…○外～";
	/**
	 * Must stay the same length and order as ExCharacters, because getExImage indexes this array
	 * by position in that string.
	 */
	static final String[] ExImages = { "ex_batsu", "ex_dash", "ex_leader", "ex_maru", "ex_soto", "ex_nami" };

	/**
	 * 画像で描く文字ならその drawable 名、それ以外は ""
	 */
	static String getExImage(char c) {
		int i = ExCharacters.indexOf(c);
		return i < 0 ? "" : ExImages[i];
	}

	/**
	 * テキストを HTML にする：改行は &lt;br&gt;、特殊文字はエスケープ、画像文字は &lt;img&gt;
	 */
	public static String convertTag(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String image = getExImage(c);
			// Image characters are checked first, then newline, then the four HTML specials; any
			// other character is copied as it is.
			if (!"".equals(image))
				sb.append("<img src=\"").append(image).append("\">");
			else if (c == '\n')
				sb.append("<br>");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
