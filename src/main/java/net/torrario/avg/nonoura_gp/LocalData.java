/*
 * Holds one save slot's game state: an id, seven Image layer records, a Script record with the
 * current script position, an eight-slot status stack and message-window settings, and a Flags int
 * table. save writes the id, the Script, each Image and then the flag array. load reads them back
 * in that order, and getStrings reads only the first two for a preview. clone copies each layer
 * and the Script and Flags objects.
 */
package net.torrario.avg.nonoura_gp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class LocalData extends TData implements Serializable, Cloneable {
	private static final long serialVersionUID = 1;

	/**
	 * Reads only the id and Script that save writes first, returning {id, save title, message}.
	 * The layers and flags behind them stay unread, so a caller must keep reading in save's order
	 * to reach them.
	 */
	public String[] getStrings(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		String[] retdata = new String[3];
		retdata[0] = (String) in.readObject();
		Script script = (Script) in.readObject();
		retdata[1] = script.getSaveTitle();
		retdata[2] = script.getMessage();

		return retdata;

	}

	private String id;

	/**
	 * Seven layers from the constructor; each index is also the layer's initial priority.
	 */
	public Image image[];

	/**
	 * Drawing state of one layer; all fields are primitives or a String, so the field copy in
	 * clone gives an independent record.
	 */
	public class Image implements Serializable, Cloneable {
		private static final long serialVersionUID = 1;
		private String filename;
		private int color;
		private boolean visible;
		private boolean center;
		private int x, y;
		private int priority;
		private int alpha;
		private float scale;
		private int xcenter, ycenter;

		public Image(int priority) {
			initialize(priority);
		}

		public void initialize(int priority) {
			filename = null;
			color = 0;
			visible = false;
			center = false;
			x = y = 0;
			this.priority = priority;
			scale = 1.0f;

		}

		public Image clone() {
			try {
				return (Image) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		public void setFileName(String filename) {
			this.filename = filename;
		}

		public String getFileName() {
			return filename;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int getColor() {
			return color;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public boolean getVisible() {
			return visible;
		}

		/**
		 * Sets the boolean center flag only; the int xcenter and ycenter coordinates have their
		 * own setters.
		 */
		public void setCenter(boolean xcenter) {
			center = xcenter;
		}

		public boolean getCenter() {
			return center;
		}

		public void setXY(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void addXY(int valx, int valy) {
			x += valx;
			y += valy;
		}

		public void addX(int valx) {
			x += valx;
		}

		public void addY(int valy) {
			y += valy;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public int getPriority() {
			return priority;
		}

		/**
		 * Clamps into 0..255: 300 is stored as 255 and -5 as 0.
		 */
		public void setAlpha(int alpha) {
			if (alpha < 0)
				this.alpha = 0;
			else if (alpha > 255)
				this.alpha = 255;
			else
				this.alpha = alpha;
		}

		public int getAlpha() {
			return alpha;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		public float getScale() {
			return scale;
		}

		public void setXcenter(int x) {
			this.xcenter = x;
		}

		public void setYcenter(int y) {
			this.ycenter = y;
		}

		public int getXcenter() {
			return xcenter;
		}

		public int getYcenter() {
			return ycenter;
		}
	}

	public Script script;

	public class Script implements Serializable, Cloneable {
		private static final long serialVersionUID = 1;

		/**
		 * Each slot needs an object before initialize runs, since initialize writes name and
		 * counter into every slot and would throw NullPointerException on an empty one.
		 */
		public Script() {
			for (int i = 0; i < stack.length; i++) {
				stack[i] = new ScriptStatus();
			}
			initialize();
		}

		/**
		 * Font size returns to fontSizeDefault, so setFontSizeDefault must come before initialize
		 * for that default to apply; stack slots are cleared in place, not replaced.
		 */
		public void initialize() {
			LogUtil.log("---- Script#initialize ----");
			status.name = null;
			status.counter = 0;
			savetitle = null;
			message = null;
			autoSave = true;
			stackPointer = 0;
			fontSize = fontSizeDefault;
			faceFileName = "clear";
			faceX = 0;
			faceY = 0;
			frameImage = 0;
			for (int i = 0; i < stack.length; i++) {
				stack[i].name = null;
				stack[i].counter = 0;
			}
		}

		public Script clone() {
			try {
				return (Script) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		private ScriptStatus status = new ScriptStatus();

		public ScriptStatus getStatus() {
			return status;
		}

		/**
		 * stackPointer counts pushed entries and is the index of the next free slot.
		 */
		private ScriptStatus[] stack = new ScriptStatus[8];
		private int stackPointer;

		/**
		 * Stores the given object itself, not a copy, then advances; a ninth push without a pop
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public void pushStack(ScriptStatus status) {
			LogUtil.log("---- Script#pushStack ----");
			LogUtil.log("stackPointer:" + stackPointer);
			LogUtil.log("data:" + status.name);
			LogUtil.log("data:" + status.counter);
			stack[stackPointer++] = status;
		}

		/**
		 * With the pointer at 0 the logging line reads index -1 and throws
		 * ArrayIndexOutOfBoundsException before the pointer moves; a popped object stays in its
		 * slot until overwritten.
		 */
		public ScriptStatus popStack() {
			LogUtil.log("---- Script#popStack ----");
			LogUtil.log("stackPointer:" + (stackPointer - 1));
			LogUtil.log("data:" + stack[stackPointer - 1].name);
			LogUtil.log("data:" + stack[stackPointer - 1].counter);
			return stack[--stackPointer];
		}

		public ScriptStatus[] getStack() {
			return stack;
		}

		public int getStackPointer() {
			return stackPointer;
		}

		private String savetitle;

		public void setSaveTitle(String message) {
			this.savetitle = message;
		}

		public String getSaveTitle() {
			return savetitle;
		}

		private String message;

		public void setMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		private int messageMode;

		public void setMessageMode(int mode) {
			this.messageMode = mode;
		}

		public int getMessageMode() {
			return messageMode;
		}

		private String bgm;
		private int bgmcount;

		public void setBGM(String filename, int count) {
			this.bgm = filename;
			this.bgmcount = count;
		}

		public String getBGM() {
			return bgm;
		}

		public int getBGMCount() {
			return bgmcount;
		}

		private String se;
		private int secount;

		public void setSE(String filename, int count) {
			this.se = filename;
			this.secount = count;
		}

		public String getSE() {
			return se;
		}

		public int getSECount() {
			return secount;
		}

		private String voice;

		public void setVoice(String filename) {
			this.voice = filename;
		}

		public String getVoice() {
			return voice;
		}

		private boolean autoSave;

		public void setAutoSave(boolean autoSave) {
			this.autoSave = autoSave;
		}

		public boolean getAutoSave() {
			return autoSave;
		}

		private int fontSize;
		private int fontSizeDefault;

		public void setFontSize(int fontSize) {
			this.fontSize = fontSize;
		}

		public int getFontSize() {
			return fontSize;
		}

		public void setFontSizeDefault(int fontSizeDefault) {
			this.fontSizeDefault = fontSizeDefault;
		}

		private String faceFileName;

		public void setFaceFileName(String faceFileName) {
			this.faceFileName = faceFileName;
		}

		public String getFaceFileName() {
			return faceFileName;
		}

		private int faceX;

		public void setFaceX(int faceX) {
			this.faceX = faceX;
		}

		public int getFaceX() {
			return faceX;
		}

		private int faceY;

		public void setFaceY(int faceY) {
			this.faceY = faceY;
		}

		public int getFaceY() {
			return faceY;
		}

		private int frameImage;

		public void setFrameImage(int index) {
			frameImage = index;
		}

		/**
		 * Appends frameImage to four base names unless it is 0: index 0 gives meswin, meswinnamel,
		 * meswinnamec and meswinnamer, and index 2 gives meswin2, meswinnamel2 and so on.
		 */
		public String[] getFrameImage() {
			String[] retImage;
			retImage = new String[4];
			if (frameImage == 0) {
				retImage[0] = "meswin";
				retImage[1] = "meswinnamel";
				retImage[2] = "meswinnamec";
				retImage[3] = "meswinnamer";
			} else {
				retImage[0] = "meswin" + frameImage;
				retImage[1] = "meswinnamel" + frameImage;
				retImage[2] = "meswinnamec" + frameImage;
				retImage[3] = "meswinnamer" + frameImage;
			}
			return retImage;
		}

		public int getFrameType() {
			return frameImage;
		}
	}

	public Flags flags;

	public class Flags implements Serializable, Cloneable {
		private static final long serialVersionUID = 1;

		public void initialize() {
			for (int i = 0; i < local.length; i++) {
				local[i] = 0;
			}
		}

		public Flags clone() {
			try {
				return (Flags) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		private int[] local;

		Flags(int size) {
			local = new int[size];
		}

		/**
		 * index >> 3 picks the byte and index & 7 the bit, so index 11 maps to byte 1 with mask
		 * 0x08.
		 */
		private boolean getFlag(byte[] array, int index) {
			return ((array[index >> 3] & (0x01 << (index & 0x07))) != 0);
		}

		/**
		 * OR sets the bit, and AND with the inverted mask clears it; the byte's other seven bits
		 * are kept.
		 */
		private void setFlag(byte[] array, int index, boolean bit) {
			if (bit) {
				array[index >> 3] |= (0x01 << (index & 0x07));
			} else {
				array[index >> 3] &= ~(0x01 << (index & 0x07));
			}
		}

		public int getLocalFlag(int index) {
			return local[index];
		}

		public void setLocalFlag(int index, int bit) {
			local[index] = bit;
		}
	}

	/**
	 * size fixes the number of int flags until a load replaces the array.
	 */
	public LocalData(String id, int size) {
		this.id = id;

		image = new Image[7];
		for (int i = 0; i < image.length; i++) {
			image[i] = new Image(i);
		}

		script = new Script();

		flags = new Flags(size);
	}

	/**
	 * Resets in place: each layer gets its index back as priority, and array sizes stay the same.
	 */
	public void initialize() {
		for (int i = 0; i < image.length; i++) {
			image[i].initialize(i);
		}

		script.initialize();

		flags.initialize();
	}

	/**
	 * Object.clone alone would leave the copy sharing the image array, so a fresh array of
	 * per-layer clones replaces it.
	 */
	public LocalData clone() {
		try {
			LocalData value = (LocalData) super.clone();

			value.image = new Image[image.length];
			for (int i = 0; i < image.length; i++) {
				value.image[i] = image[i].clone();
			}

			value.script = script.clone();

			value.flags = flags.clone();

			return value;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * load and getStrings read positionally with no markers, so this order must match theirs. Both
	 * log calls do nothing, as LogUtil.log has an empty body.
	 */
	public void save(ObjectOutputStream out) throws IOException {
		LogUtil.log("save script" + script.getStatus().getName());
		LogUtil.log("save counter" + script.getStatus().getCounter());
		out.writeObject(id);

		out.writeObject(script);

		for (int i = 0; i < image.length; i++) {
			out.writeObject(image[i]);
		}

		out.writeObject(flags.local);
	}

	/**
	 * The read objects replace script, each layer and the flag array rather than being copied into
	 * them, so references taken earlier keep pointing at the old objects; the stream must hold
	 * image.length layers.
	 */
	public void load(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		LogUtil.log("load script" + script.getStatus().getName());
		LogUtil.log("load counter" + script.getStatus().getCounter());

		// the stored id is read past but not applied
		in.readObject();
		script = (Script) in.readObject();
		for (int i = 0; i < image.length; i++) {
			image[i] = (Image) in.readObject();
		}
		flags.local = (int[]) in.readObject();
	}
}
