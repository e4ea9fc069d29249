/*
 * Logging hook whose log method discards every message it receives.
 */
package net.torrario.avg.nonoura_gp;

public class LogUtil {
	public static final void log( String s ) {
	}
}
