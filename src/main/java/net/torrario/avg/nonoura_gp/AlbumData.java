/*
 * Builds an album table from the file entries of the cglist XML resource and answers lookups on
 * it. Each entry is a comma list: the album slot, then the thumbnail, then the pages. A slot's row
 * therefore holds the thumbnail at 0 and pages from 1. Pages are also numbered in one running
 * sequence across slots, which both getAlbumGlobalIndex overloads compute.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AlbumData extends TData{
	/**
	 * Indexed by album slot; slots that no entry names stay null, and a later entry for the same
	 * slot replaces an earlier one.
	 */
	private String albumlist[][];
	private Context context;
	
	AlbumData(Context context)
	{
		this.context=context;
		ArrayList<String> entries = new ArrayList<String>();
		XmlResourceParser parser = context.getResources().getXml(R.xml.xml_cglist);
		int eventType = 0;
	    try {
	    	// event type
	    	eventType = parser.getEventType();
	    	while (eventType != XmlPullParser.END_DOCUMENT) {
	    	    switch (eventType)
	    	    {
	    	        case XmlPullParser.START_TAG:
	    	          // タグ名称
	    	          String tagName = parser.getName();
	    	          if (tagName.equals("file")) {
	    	        	entries.add(parser.nextText());
	    	          }
	    	        break;
	    	    }
	    	    // タグを進める
	    	    eventType = parser.next();

	    	}
	    }catch(IOException e) {
	    }catch(XmlPullParserException e) {
	    }
	    // A parse error ends reading early, and the entries collected so far are still used.
	    parser.close();
	    
	    int count=0;
	    for (int i=0;i<entries.size();i++)
	    {
	    	String str = entries.get(i).split(",")[0];
	    	int id = Integer.parseInt(str);
	    	if (id>count)
	    		count = id;
	    }
	    
	    // Sized by the highest slot number, so slots 0, 2 and 5 give six rows with rows 1, 3 and 4
	    // left null.
	    albumlist = new String[count+1][];
	    for (int i=0;i<entries.size();i++)
	    {
	    	String str = entries.get(i);
	    	int pos = str.indexOf(',');
	    	String cgno = str.substring(0,pos);
	    	String cgfile = str.substring(pos+1);
	    	String []list = cgfile.split(",");
	    	albumlist[Integer.parseInt(cgno)] = list;
	    }
	}
	
	/**
	 * Adds the page counts of all earlier slots, then page: with slot 0 holding three pages and
	 * slot 1 two, slot 1 page 1 gives 3+1 = 4.
	 */
	public int getAlbumGlobalIndex(int index,int page)
	{
		int globalIndex = 0;
		for (int i=0;i<index;i++)
		{
			globalIndex += albumlist[i].length-1;
		}
		globalIndex+=page;
		return globalIndex;
	}
	
	/**
	 * Walks pages in the same running order, skipping null slots and thumbnails, and returns -1
	 * when no page has that name.
	 */
	public int getAlbumGlobalIndex(String filename)
	{
		int globalIndex=0;
		for (int i=0;i<albumlist.length;i++)
		{
			if (albumlist[i]==null)
				continue;
			for (int j=1;j<albumlist[i].length;j++)
			{
				if (albumlist[i][j].equals(filename))
				{
					return globalIndex;
				}
				globalIndex++;
			}
		}
		return -1;
	}
	
	public int getAlbumItemCount()
	{
		return albumlist.length;
	}
	
	public int getAlbumPageCount(int index)
	{
		return albumlist[index].length-1;
	}
	
	/**
	 * page is 0-based; a slot past the end, an unused slot or a page beyond the row gives null.
	 */
	public String getAlbumFileName(int index,int page)
	{
		if (index>=albumlist.length)
			return null;
		if (albumlist[index]==null)
			return null;
		if ((page+1)>=albumlist[index].length)
			return null;
		return albumlist[index][page+1];
	}
	
	public String getThumFileName(int index)
	{
		if (index>=albumlist.length)
			return null;
		if (albumlist[index]==null)
			return null;
		return albumlist[index][0];
	}
}
