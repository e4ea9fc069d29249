/*
 * Builds and drives a scene-replay overlay over the game surface. The constructor reads entries
 * from the xml_memorylist resource into a list adapter. show(), hide() and tick() then move a
 * phase value through the slide-in, idle and slide-out states. The caller adds the overlay with
 * show() and calls tick() each frame: the first tick after show starts the slide-in, and once
 * hide's animation has set PhaseFinish, tick removes the layout and returns false. Rows are
 * enabled and drawn from the memory flags on the Avg context, and tapping an unlocked row hands
 * its script file and label to Avg.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TMemoryMode
{
	/**
	 * Image loaded for locked rows; unlike thumbnails, it is passed to loadImage without ImagePath
	 * or ImageExt.
	 */
	private static final String MaskPartsFileName = "thum_mask";

	/**
	 * Base caption text size. The constructor raises it by 1.5 on density 1.0, and a FontSize
	 * element in the XML replaces it.
	 */
	private static final int FontSize = 24;
	/**
	 * ARGB colours: alpha 0xC0 makes a mostly opaque black backdrop, and the half-transparent grey
	 * cursor is shown only while a row is pressed.
	 */
	private static final int MemoryModeBackgroundColor = 0xC0000000;
	private static final int MemoryModeEnabledColor = 0xFFFFFFFF;
	private static final int MemoryModeDisabledColor = 0xFF808080;
	private static final int MemoryModeSelectCursorColor = 0x80808080;

	/**
	 * Values of phase for tick's switch. show sets PhaseShow, show2 sets PhaseShowWait, the end of
	 * the slide-in sets PhaseTick, hide sets PhaseHide and the end of the slide-out sets
	 * PhaseFinish. The constructor's -1 matches no case.
	 */
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = 1;
	private static final int PhaseTick = 2;
	private static final int PhaseStart = 3;
	private static final int PhaseHide = 4;
	private static final int PhaseFinish = 5;

	private Context context;

	private LinearLayout layout;
	private FrameLayout frameLayout;
	private Button button;
	private ListView listView;
	private ListAdapter listAdapter;
	/**
	 * File name polled by tick in PhaseStart; it is cleared whenever a slide-in starts.
	 */
	private String loadFilename;
	/**
	 * Prefix and suffix put around each thumbnail name in getView; the constructor picks both from
	 * Avg's settings.
	 */
	private String ImagePath = "bg/";//背景(イベントディレクトリではないかも)
	private String ImageExt = ".jpg";
	private int phase;
	private int fontSize;
	private TScreenStatus tScreenStatus;
	/**
	 * True while either slide animation runs. The close button, Back key, row clicks and isEnabled
	 * all check it, so input is ignored mid-slide.
	 */
	private boolean isAnime;

	TMemoryMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus)
	{
		this.context = context;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;

		// Default height is 48 px. At density 2 or more it becomes 32 times the density, so 3.0
		// gives 96; otherwise TCanvas.getPixelDensity is tried the same way.
		int buttonHeight = 48;
		fontSize = TMemoryMode.FontSize;
		// An exact match with 1.0f only; 24 * 1.5 gives 36, kept as an int by the compound
		// assignment.
		if(tScreenStatus.density == 1.0f){
			fontSize *= 1.5f;
		}

		if(tScreenStatus.density >= 2.0f){
			buttonHeight = (int)(32 * tScreenStatus.density);
		}
		else if(TCanvas.getPixelDensity(context) >= 2.0f){
			buttonHeight = (int)(32 * TCanvas.getPixelDensity(context));
		}

		Avg avg = (Avg)(context);
		// packDataType 0 and 1 keep "bg/", while 2 and 3 use "ev/"; any other value keeps the
		// field's initial "bg/".
		if(avg.settings.packDataType == 0){
			ImagePath = "bg/";
		}
		else if(avg.settings.packDataType == 1){
			ImagePath = "bg/";
		}
		else if(avg.settings.packDataType == 2){
			ImagePath = "ev/";
		}
		else if(avg.settings.packDataType == 3){
			ImagePath = "ev/";
		}
		if(avg.settings.fileExtIsImg)
			ImageExt = ".img";

		layout = new LinearLayout(context);
		// Sized and offset with the same left and top margins as the game surface, so the overlay
		// covers exactly the drawing area.
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		frameParams.leftMargin = tScreenStatus.left;
		frameParams.topMargin = tScreenStatus.top;
		layout.setLayoutParams(frameParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(MemoryModeBackgroundColor);

		LinearLayout buttonGroup = new LinearLayout(context);
		buttonGroup.setGravity(Gravity.CENTER);
		Drawable closePic = context.getResources().getDrawable(R.drawable.close_back);
		buttonGroup.setBackgroundDrawable(closePic);
		buttonGroup.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		StateListDrawable listDrawable = new StateListDrawable();
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setColor(MemoryModeSelectCursorColor);
		// Only the pressed state gets a drawable, so the cursor appears just while a row is being
		// touched.
		listDrawable.addState(new int []{android.R.attr.state_pressed}, gradientDrawable);
		//リストでのアイテムクリックを有効：
		listAdapter = new ListAdapter(context);
		listView = new ListView(context);
		// The list is shortened by buttonHeight, leaving room for the close-button row below it in
		// the vertical layout.
		listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - buttonHeight, Gravity.CENTER));
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(memoryOnItemClickListener);
		listView.setOnItemLongClickListener(memoryOnItemLongClickListener);
		// A zero cache colour hint keeps the translucent backdrop showing through while the list
		// scrolls.
		listView.setCacheColorHint(0);
		listView.setSelector(listDrawable);

		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonHeight);
		// Keeps the 80:48 shape of the default button; a height of 96 gives a width of 160.
		button.setWidth((int)(80 * buttonHeight / 48.0f));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAnime)	return;

				hide();
			}
		});
		buttonGroup.addView(button);

		layout.addView(listView);
		layout.addView(buttonGroup);


		// Collects the text of each file element in document order. A parse or I/O error ends the
		// loop quietly, keeping whatever was read so far.
		List<String>list = new ArrayList<String>();
		XmlResourceParser parser = this.context.getResources().getXml(R.xml.xml_memorylist);
		try {
			int eventType = parser.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlResourceParser.START_TAG){
					String xmlName = parser.getName();

					if(xmlName.equals("file")){
						String item = parser.nextText();
						list.add(item);
					}
					else if(xmlName.equals("FontSize")){
						String item = parser.nextText();
						fontSize = Integer.parseInt(item);
					}
				}

				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		parser.close();

		// Each entry reads "index,file,label,caption,thumbnail". This pass only finds the largest
		// index, to size the array; with indexes 0 to 4 it makes five slots.
		int maxRoom = 0;
		for(int i=0;i<list.size();i++){
			String[] str = list.get(i).split(",");
			int index = Integer.parseInt(str[0]);
			if(maxRoom < index)
				maxRoom = index;
		}
		String[][] name = new String[maxRoom + 1][];

		// Splits at the first comma only, so "2,s01,lbl,Beach,th01" puts
		// {"s01","lbl","Beach","th01"} into name[2].
		for(int i=0;i<list.size();i++){
			String str = list.get(i);
			int pos = str.indexOf(',');
			int index = Integer.parseInt(str.substring(0, pos));
			name[index] = str.substring(pos + 1).split(",");
		}

		// Rows are added in index order, so a row's adapter position equals its entry index, which
		// isEnabled and getView use as the memory flag number. A blank label is stored as null.
		for(int i=0;i<name.length;i++){
			if(name[i][1].trim().equals(""))
				name[i][1] = null;
			listAdapter.addItem(name[i][0], name[i][1], name[i][2], name[i][3]);
		}

		// Stays hidden until the slide-in's onAnimationStart makes it visible.
		layout.setVisibility(View.INVISIBLE);

		isAnime = false;
		phase = -1;
	}

	/**
	 * Only attaches the layout; the slide-in itself is started by show2 from the next tick() call.
	 */
	public void show()
	{
		frameLayout.addView(layout);
		phase = PhaseShow;
	}

	/**
	 * Slides the layout down from one layout-height above its place over 250 ms, with fill-after
	 * keeping the end position. Input stays blocked until onAnimationEnd clears isAnime.
	 */
	private void show2()
	{
		TranslateAnimation animation = new TranslateAnimation(
				 0, 0,
				 -layout.getHeight(), 0);
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);

		animation.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationStart(Animation ani) {
				loadFilename = null;
				layout.setVisibility(View.VISIBLE);
			}
			public void onAnimationEnd(Animation ani) {
				isAnime = false;
				phase = PhaseTick;
			}

			public void onAnimationRepeat(Animation ani) {

			}

		});

		layout.setAnimation(animation);

		isAnime = true;
		phase = PhaseShowWait;
		listAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}

	/**
	 * Slides the layout up by its own height over 250 ms. At the end it is made invisible and set
	 * to PhaseFinish, so the next tick detaches it. It is started by the close button, the Back
	 * key and row clicks.
	 */
	public void hide()
	{
		TranslateAnimation animation = new TranslateAnimation(
				 0, 0,
				 0, -layout.getHeight());
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);

		animation.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationStart(Animation ani) {

			}

			public void onAnimationEnd(Animation ani) {
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;

				phase = PhaseFinish;
			}

			public void onAnimationRepeat(Animation ani) {

			}

		});

		layout.setAnimation(animation);

		isAnime = true;
		phase = PhaseHide;
		listAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}

	/**
	 * True from the start of the slide-in until the end of the slide-out.
	 */
	public boolean getVisibility()
	{
		return (layout.getVisibility() == View.VISIBLE);
	}

	/**
	 * The Back key, when no slide is running, starts hide and returns true without running the
	 * phase switch. The call that detaches the layout returns false; every other call returns
	 * true.
	 */
	public boolean tick(TKey tkey)
	{
		if((tkey.getKeyCode() == KeyEvent.KEYCODE_BACK) && !isAnime){
			hide();
			return true;
		}

		switch(phase){
		case PhaseShow:
			show2();
			break;
		case PhaseShowWait:
			break;
		case PhaseTick:
			break;
		case PhaseStart:
			// 1 means still pending, so it waits; 0 means present, so it plays. Anything else is
			// an HTTP failure: ErrorNotFound gives up, any other error requests the file again.
			int stat = ((Avg)context).tstorage.isFileExistsPack(loadFilename);
			if(stat == 1){
				;
			}
			else if(stat == 0){
				((Avg)context).tmediaplayer.play2(0, loadFilename, true, 0);
				phase = PhaseTick;
			}
			else{
				int errorStatus = ((Avg)context).tHttp.getErrorStatus();
				((Avg)context).tHttp.clearErrorStatus();
				if(errorStatus == THttp.ErrorNotFound)
					phase = PhaseTick;
				else{
					((Avg)context).tHttp.executeCgi(loadFilename, "this", "pack", true);
				}
			}
			break;
		case PhaseHide:
			break;
		case PhaseFinish:
			frameLayout.removeView(layout);
			return false;
		}

		return true;
	}

	/**
	 * One row's entry: script file, label, caption and thumbnail name, as read from the XML.
	 */
	private class Status
	{
		private String file;    //スクリプトファイル名
		private String label;   //ラベル名
		private String caption; //サムネイルの横に表示する文字列
		private String thumbnail; //サムネイル画像のファイル名
		public Status(String _file, String _label, String _caption, String _thumbnail)
		{
			set(_file, _label, _caption, _thumbnail);
		}
		public void set(String _file, String _label, String _caption, String _thumbnail)
		{
			file = _file;
			label = _label;
			caption = _caption;
			thumbnail = _thumbnail;
		}
		public String getFile()
		{
			return file;
		}
		public String getLabel()
		{
			return label;
		}
		public String getCaption()
		{
			return caption;
		}
		public String getThumbnail()
		{
			return thumbnail;
		}
	}

	/**
	 * Kept in each row view's tag, so that recycled rows skip the view lookups.
	 */
	private class ViewHolder
	{
		ImageView imCaption;
		TextView tvCaption;
	}

	private class ListAdapter extends BaseAdapter
	{
		private List<Status> list;
		private Context context;

		public ListAdapter(Context context)
		{
			this.context = context;
			list = new ArrayList<Status>();
		}

		public void addItem(String _file, String _label, String _caption, String _thumbnail)
		{
			list.add(new Status(_file, _label, _caption, _thumbnail));
		}

		public int getCount()
		{
			return list.size();
		}

		public Object getItem(int position)
		{
			return list.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * A locked row cannot be clicked, and during a slide no row can be; the position doubles
		 * as the memory flag index.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			if(isAnime)	return false;

			return ((Avg)(context)).globaldata.flags.getMemoryFlag(position);
		}

		/**
		 * Builds a row of thumbnail and caption on first use and reuses convertView after that.
		 * The image is loaded from storage and scaled by the screen magnification on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v;
			ViewHolder holder;
			Status item = (Status)getItem(position);

			if(convertView == null){
				holder = new ViewHolder();

				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0, 12, 0, 12);
				holder.tvCaption.setTextSize(fontSize);
				holder.tvCaption.setGravity(Gravity.CENTER);

				holder.imCaption = new ImageView(context);
				holder.imCaption.setPadding(8, 8, 8, 8);

				LinearLayout layView = new LinearLayout(context);
				layView.addView(holder.imCaption);
				layView.addView(holder.tvCaption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

				v = layView;
				v.setTag(holder);
			}
			else{
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}

			// Colour, text and image are set every time, since a recycled row may still show
			// another entry's state.
			if(((Avg)context).globaldata.flags.getMemoryFlag(position)){
				holder.tvCaption.setTextColor(MemoryModeEnabledColor);
				holder.tvCaption.setText(item.getCaption());

				Bitmap image = ((Avg)context).tstorage.loadImage(ImagePath + item.getThumbnail() + ImageExt);
				image = TCanvas.scalingBitmap(image, ((Avg)context).tScreenStatus.magnification);

				holder.imCaption.setImageBitmap(image);
			}
			else{
				holder.tvCaption.setTextColor(MemoryModeDisabledColor);
				Bitmap mask = ((Avg)context).tstorage.loadImage(TMemoryMode.MaskPartsFileName);
				mask = TCanvas.scalingBitmap(mask, ((Avg)context).tScreenStatus.magnification);

				holder.imCaption.setImageBitmap(mask);
				holder.tvCaption.setText("？");
			}

			return v;
		}

	}

	/**
	 * Ignored during a slide. Otherwise it stores the row's file and label on Avg, hides the
	 * overlay, calls the media player's stop, clears the BGM, loads a black background colour and
	 * sets a wipe.
	 */
	private final AdapterView.OnItemClickListener memoryOnItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if(isAnime)	return;

			ListView listView;
			listView = (ListView)parent;
			Status item = (Status)listView.getItemAtPosition(position);

			((Avg)context).memoryScriptFile = item.getFile();
			((Avg)context).memoryLabelName = item.getLabel();

			//開始
			hide();
			((Avg)context).tmediaplayer.stop(0, true);
			((Avg)context).localdata.script.setBGM(null, 0);
			((Avg)context).tcanvas.loadBGColor(0xFF000000);
			((Avg)context).tcanvas.setWipe(2, null, 0);
		}
	};

	//ロングクリック時
	private final AdapterView.OnItemLongClickListener memoryOnItemLongClickListener = new AdapterView.OnItemLongClickListener(){
		// Returning true consumes the long press, so it does not also fire onItemClick.
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id){
			return true;    //何もしない
		}
	};

}
