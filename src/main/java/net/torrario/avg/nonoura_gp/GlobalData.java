/*
 * Keeps the player's settings and flag tables, which save and load pass through Java object
 * streams in one fixed order. The constructor sets default settings and sizes every table. load
 * replaces the tables from the stream, then resizes them to the running app's settings, so saves
 * with other flag counts still load. Flags keeps integer flags one per slot and yes/no flags
 * packed eight to a byte. Environment holds the settings, with two speeds that wrap around.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class GlobalData extends TData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	public Environment environment;
	public Flags flags;
	
	/**
	 * fileName becomes the id that save writes first; flags is created last, with every int and
	 * bit zero.
	 */
	public GlobalData(String fileName, int globalFlagSize, int selectFlagSize, int albumFlagSize, int memoryFlagSize, int kidokuFlagSize, int titleMenuFlagSize)
	{
		id = fileName;
		environment = new Environment();
		environment.setMessageSpeed(1);
		environment.setAutoSpeed(1);
		environment.setSkipMode(false);
		environment.setEffectMode(true);
		environment.setTouchEffectMode(true);
		environment.setVibrationMode(false);
		environment.setBGMVolume(50);
		environment.setSEVolume(50);
		environment.setVoiceVolume(50);
		environment.setVersion(2);
		environment.setVoiceMode(true);
		environment.setVoiceCut(false);
		environment.setStoreMode(0);
		flags = new Flags(globalFlagSize, selectFlagSize, albumFlagSize, memoryFlagSize, kidokuFlagSize, titleMenuFlagSize);
	}
	
	public void save(ObjectOutputStream out) throws IOException
	{
		out.writeObject(id);
		// Environment and Flags are inner classes, so serializing environment also writes its
		// enclosing GlobalData through the hidden outer reference, and GlobalData must stay
		// Serializable.
		out.writeObject(environment);
		// The arrays go out one by one, with title menu before album, unlike the constructor's
		// argument order; load reads in exactly this order, so moving a line here breaks existing
		// saves.
		out.writeObject(flags.global);
		out.writeObject(flags.select);
		out.writeObject(flags.titlemenu);
		out.writeObject(flags.album);
		out.writeObject(flags.memory);
		out.writeObject(flags.kidoku);
	}

	/**
	 * Needs an already constructed instance, since only the arrays inside flags are replaced, and
	 * a context that is an Avg, or the cast throws ClassCastException. A wrong object type in the
	 * stream also throws ClassCastException, after earlier fields were already overwritten.
	 */
	public void load(Context context, ObjectInputStream in) throws IOException,ClassNotFoundException
	{
		// the stored id is compared but the result is not used
		((String)in.readObject()).equals(id);
		Avg avg = (Avg)context;
		environment = (Environment)in.readObject();
		flags.global = (int[])in.readObject();
		flags.select = (int[])in.readObject();
		flags.titlemenu = (byte[])in.readObject();
		flags.album = (byte[])in.readObject();
		flags.memory = (byte[])in.readObject();
		flags.kidoku = (byte[])in.readObject();
		// The arrays are fitted to the current sizes in settings. Saves with fewer flags keep
		// their values and read zero for new ones, and longer arrays are cut. The title menu
		// always gets MenuBufferCount (11) flags here, which is 11/8+16 = 17 bytes.
		flags.resize(avg.settings.globalFlagSize,avg.settings.selectFlagSize,avg.settings.albumFlagSize,avg.settings.memoryFlagSize,avg.settings.kidokuFlagSize,TTitleMenu.MenuBufferCount);

	}
	
	/**
	 * global and select hold one int per index; the other four are bit sets of size/8+16 bytes, so
	 * 100 flags take 100/8+16 = 28 bytes, room for 224 bits.
	 */
	public class Flags implements Serializable {
		private static final long serialVersionUID = 1L;

		private int global[];
		private int select[];
		private byte titlemenu[];
		private byte album[];
		private byte memory[];
		private byte kidoku[];
		
		Flags(int globalFlagSize, int selectFlagSize, int albumFlagSize, int memoryFlagSize, int kidokuFlagSize, int titlemenuFlagSize)
		{
			global = new int[globalFlagSize];
			select = new int[selectFlagSize];
			titlemenu = new byte[titlemenuFlagSize/8+16];
			album = new byte[albumFlagSize/8+16];
			memory = new byte[memoryFlagSize/8+16];
			kidoku = new byte[kidokuFlagSize/8+16];
		}
		
		public void resize(int globalFlagSize, int selectFlagSize, int albumFlagSize, int memoryFlagSize, int kidokuFlagSize, int titlemenuFlagSize)
		{
			global = resizeInteger(global,globalFlagSize);
			select = resizeInteger(select,selectFlagSize);
			titlemenu = resizeByte(titlemenu,titlemenuFlagSize/8+16);
			album = resizeByte(album,albumFlagSize/8+16);
			memory = resizeByte(memory,memoryFlagSize/8+16);
			kidoku = resizeByte(kidoku,kidokuFlagSize/8+16);
		}
		
		/**
		 * Returns the same array when the length already matches; otherwise copies the overlapping
		 * prefix into a new array, so 5 values cut to 3 keep the first three, and 3 grown to 5 end
		 * in two zeros.
		 */
		private int[] resizeInteger(int values[],int size)
		{
			if (values.length==size)
				return values;
			int []newvalues = new int[size];
			int end = values.length;
			if (size<end)
				end = size;
			for (int i=0;i<end;i++)
				newvalues[i] = values[i];
			return newvalues;
		}
		
		/**
		 * Works like resizeInteger; because the length counts bytes, cutting drops whole groups of
		 * eight flags.
		 */
		private byte[] resizeByte(byte values[],int size)
		{
			if (values.length==size)
				return values;
			byte []newvalues = new byte[size];
			int end = values.length;
			if (size<end)
				end = size;
			for (int i=0;i<end;i++)
				newvalues[i] = values[i];
			return newvalues;
		}
		
		/**
		 * Flag pos lives in byte pos>>3 at bit pos&7, so pos 13 reads byte 1 with mask 1<<5 = 32;
		 * a pos beyond the array throws ArrayIndexOutOfBoundsException.
		 */
		private boolean getFlag(byte []data,int pos)
		{
			return (data[pos>>3] & (1<<(pos&7))) != 0;
		}
		
		/**
		 * Only the addressed bit changes: OR with the mask sets it, AND with the inverted mask
		 * clears it, and the compound assignment narrows the int back to byte.
		 */
		private void setFlag(byte []data,int pos,boolean set)
		{
			if (set)
				data[pos>>3] |= (1<<(pos&7));
			else
				data[pos>>3] &= (~(1<<(pos&7)));
		}
		
		public int getGlobalFlag(int i)
		{
			return global[i];
		}
		
		public void setGlobalFlag(int i,int value)
		{
			global[i] = value;
		}
		
		public int getSelectFlag(int i)
		{
			return select[i];
		}
		
		public void setSelectFlag(int i,int value)
		{
			select[i] = value;
		}
		
		/**
		 * Sets bit value of select[i], so one int records several choices, and value 3 ORs in 8;
		 * Java uses only the low five bits of the shift count, so value 32 sets bit 0.
		 */
		public void addSelectFlag(int i,int value)
		{
			select[i] |= 1<<value;
		}
		
		public boolean getAlbumFlag(int i)
		{
			return getFlag(album,i);
		}
		
		public void setAlbumFlag(int i,boolean value)
		{
			setFlag(album,i,value);
		}
		
		public boolean getMemoryFlag(int i)
		{
			return getFlag(memory,i);
		}
		
		public void setMemoryFlag(int i,boolean value)
		{
			setFlag(memory,i,value);
		}
		
		public boolean getKidokuFlag(int i)
		{
			return getFlag(kidoku,i);
		}
		
		public void setKidokuFlag(int i,boolean value)
		{
			setFlag(kidoku,i,value);
		}
		
		public boolean getTitleMenuFlag(int i)
		{
			return getFlag(titlemenu,i);
		}
		
		public void setTitleMenuFlag(int i,boolean value)
		{
			setFlag(titlemenu,i,value);
		}
	}
	
	/**
	 * Setters store values as given, with no range checks; only the two inc methods keep speeds
	 * inside their counts.
	 */
	public class Environment implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private int messageSpeed;
		private int autoSpeed;
		private boolean skipMode;
		private boolean effectMode;
		private boolean touchEffectMode;
		private boolean vibrationMode;
		private int bgmVolume;
		private int seVolume;
		private int voiceVolume;
		private int version;
		private boolean voiceMode;
		private boolean voiceCut;
		private int storeMode;
		/**
		 * The constructor leaves this at 0, and GlobalData's defaults never set it.
		 */
		private int downloadedFiles;
		
		private static final int MessageSpeedCount = 3;
		private static final int AutoSpeedCount = 3;
		
		public Environment()
		{
		}
		
		public void setMessageSpeed(int value)
		{
			messageSpeed = value;
		}
		
		/**
		 * Cycles 0, 1, 2, 0 with MessageSpeedCount 3; any value of 2 or more, even one set higher
		 * through setMessageSpeed, becomes 0 on the next call.
		 */
		public void incMessageSpeed()
		{
			messageSpeed++;
			if (messageSpeed>=MessageSpeedCount)
				messageSpeed = 0;
		}
		
		public int getMessageSpeed()
		{
			return messageSpeed;
		}
		
		public void setAutoSpeed(int value)
		{
			autoSpeed = value;
		}
		
		/**
		 * Wraps the same way as incMessageSpeed, using AutoSpeedCount.
		 */
		public void incAutoSpeed()
		{
			autoSpeed++;
			if (autoSpeed>=AutoSpeedCount)
				autoSpeed = 0;
		}
		
		public int getAutoSpeed()
		{
			return autoSpeed;
		}
		
		public void setSkipMode(boolean value)
		{
			skipMode = value;
		}
		
		public boolean getSkipMode()
		{
			return skipMode;
		}
		
		public void setEffectMode(boolean value)
		{
			effectMode = value;
		}
		
		public boolean getEffectMode()
		{
			return effectMode;
		}
		
		public void setTouchEffectMode(boolean value)
		{
			touchEffectMode = value;
		}
		
		public boolean getTouchEffectMode()
		{
			return touchEffectMode;
		}
		
		public void setVibrationMode(boolean value)
		{
			vibrationMode = value;
		}
		
		public boolean getVibrationMode()
		{
			return vibrationMode;
		}
		
		public void setBGMVolume(int value)
		{
			bgmVolume = value;
		}
		
		public int getBGMVolume()
		{
			return bgmVolume;
		}
		
		public void setSEVolume(int value)
		{
			seVolume = value;
		}
		
		public int getSEVolume()
		{
			return seVolume;
		}
		
		public void setVoiceVolume(int value)
		{
			voiceVolume = value;
		}
		
		public int getVoiceVolume()
		{
			return voiceVolume;
		}
		
		public void setVersion(int value)
		{
			version = value;
		}
		
		public int getVersion()
		{
			return version;
		}
		
		public void setVoiceMode(boolean value)
		{
			voiceMode = value;
		}
		
		public boolean getVoiceMode()
		{
			return voiceMode;
		}
		
		public void setStoreMode(int value)
		{
			storeMode = value;
		}
		
		public int getStoreMode()
		{
			return storeMode;
		}
		
		public void setDownloadedFiles(int value)
		{
			downloadedFiles = value;
		}

		public int getDownloadedFiles()
		{
			return downloadedFiles;
		}
		
		public boolean getVoiceCut()
		{
			return voiceCut;
		}
		
		public void setVoiceCut(boolean cut)
		{
			voiceCut = cut;
		}
	}
}
