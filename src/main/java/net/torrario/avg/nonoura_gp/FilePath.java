/*
 * Takes the part after the last slash, with or without its extension; a dot before that slash is
 * ignored, so "a.b/c" gives "c".
 */
package net.torrario.avg.nonoura_gp;

class FilePath {
	public static String getName(String path)
	{
		int pos1 = path.lastIndexOf('/');
		
		int pos2 = path.lastIndexOf('.');
		if (pos1==-1) pos1 = 0;else pos1++;
		if (pos2==-1 || pos2<pos1) pos2 = path.length();
		
		return path.substring(pos1, pos2);
		
	}
	
	public static String getNameExt(String path)
	{
		int pos1 = path.lastIndexOf('/');
		if (pos1==-1) pos1 = 0;else pos1++;
		return path.substring(pos1);
	}
}
