/*
 * Builds and runs an in-game settings panel: a translucent overlay covering the game surface, with
 * a ListView of setting rows above a close button, added to and removed from a host FrameLayout.
 * The host activity, reached by casting context to Avg, supplies the settings, flags, media player
 * and screen data that the rows read and write. A row's list index is turned into an item id by
 * getPosition. The adapter's count, enabled check and view builder share that mapping with the
 * click listener, so hidden rows drop out the same way everywhere. Showing takes several calls:
 * show attaches the panel, later tick calls start the slide-in, and hide slides it out and
 * detaches it when that animation ends.
 */
package net.torrario.avg.nonoura_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

public class TConfig {
	/**
	 * ARGB colours; the 0xC0 alpha leaves the black panel background partly see-through over the
	 * game screen.
	 */
	private static final int ConfigBackgroundColor			= 0xC0000000; //背景色
	private static final int ConfigEnableFontColor			= 0xFFE0E0E0; //選択された項目の文字色
	private static final int ConfigDisableFontColor			= 0xFF606060; //選択されていない項目の文字色
	private static final int ConfigCaptionFontColor			= 0xFFE0E0E0; //項目名と小項目名の文字色
	private static final int ConfigCaptionHelpFontColor		= 0xFF808080; //不透明ヘルプ文字の色
	private static final int ConfigCaptionDisabledFontColor	= 0xFFA0A0A0; //無効なヘルプ文字の色
	/**
	 * Half-transparent grey, used only as the pressed-state drawable of the list selector built in
	 * the constructor.
	 */
	private static final int ConfigSelectCursorColor		= 0x80808080; //選択カーソルの色

	/**
	 * Handed to TextView.setTextSize, which reads a bare number as scaled pixels (sp). These sizes
	 * therefore follow the system font scale, not tScreenStatus.magnification.
	 */
	private static final int ConfigCaptionFontSize		= 18; //項目名と小項目名のフォントの大きさ 18
	private static final int ConfigCaptionHelpFontSize	= 12; //ヘルプ文字のフォントの大きさ 12

	/**
	 * Steps of the panel's life. show sets PhaseShow, tick moves it to PhaseShow1, then calls
	 * show1 and sets PhaseShowWait. The slide-in's end sets PhaseTick, and the end of hide's
	 * slide-out returns it to PhaseNone.
	 */
	private static final int PhaseNone		= 0;
	private static final int PhaseShow		= 1;
	private static final int PhaseShow1		= 2;
	private static final int PhaseShow2		= 3;
	private static final int PhaseShowWait	= 4;
	private static final int PhaseTick		= 5;
	private static final int ItemTouchEffectMode = 6;

	/**
	 * Item ids in display order before hidden rows are removed, with 6 used by ItemTouchEffectMode.
	 * ItemCount covers ids 0 to 20.
	 */
	private static final int ItemCaptionText		= 0;
	private static final int ItemMessageSpeed		= 1;
	private static final int ItemAutoSpeed			= 2;
	private static final int ItemSkipMode			= 3;
	private static final int ItemCaptionSystem		= 4;
	private static final int ItemEffectMode			= 5;
	private static final int ItemVibrationMode		= 7;
	private static final int ItemCaptionSound		= 8;
	private static final int ItemBGMVolume			= 9;
	private static final int ItemSEVolume			= 10;
	private static final int ItemVoiceVolume		= 11;
	private static final int ItemVoiceMode			= 12;
	private static final int ItemVoiceCut			= 13;
	private static final int ItemCaptionOther		= 14;
	private static final int ItemStore				= 15;
	private static final int ItemOther				= 16;
	private static final int ItemNavigationBar		= 17;
	private static final int ItemReset				= 18;
	private static final int ItemDownload			= 19;
	private static final int ItemHelp				= 20;

	private static final int ItemCount				= 21;

	private Context context;
	private FrameLayout frameLayout;
	private LinearLayout layout;
	private ListConfigAdapter listConfigAdapter;
	private GestureDetector gestureDetector;
	/**
	 * Set by the gesture listener: false on each touch down, true once that touch turns into a
	 * long press.
	 */
	private boolean longtap;
	private ListView listView;
	private Button button;
	/**
	 * Copied from the font-size constants in the constructor; getView reads these for every
	 * caption, help and option label it creates.
	 */
	private float captionFontsize;
	private float captionHelpFontSize;
	/**
	 * Current step of the show sequence, advanced by tick and by the animation listeners; only
	 * PhaseNone makes tick return false.
	 */
	private int phase;
	/**
	 * True from the start of a slide-in or slide-out until its animation ends. The close button
	 * ignores clicks while it is set, so a second hide cannot start mid-slide from there.
	 */
	private boolean isAnime;

	/**
	 * Maps a visible row index to its item id by stepping over the ids of hidden rows in ascending
	 * order. Each test uses the index as already shifted, so later gaps are measured past earlier
	 * ones. With voiceUse, storePackageFlag and otherMenuUse all off, row 11 becomes 14
	 * (ItemCaptionOther), and row 12 goes 15, 16, 17 and ends at ItemNavigationBar.
	 */
	private int getPosition(int index){
		// With voice off, ids 11 to 13 (voice volume, voice mode, voice cut) are hidden, so every
		// row from 11 on jumps by three.
		if(!((Avg)this.context).settings.voiceUse && index >= ItemVoiceVolume){
			index += 3;
		}
		if(!((Avg)this.context).storePackageFlag&& index >= ItemStore){
			index += 1;
		}
		if(!((Avg)this.context).settings.otherMenuUse && index >= ItemOther){
			index += 1;
		}
		// The second otherMenuUse test skips ItemDownload (19), which is only reached after the
		// earlier shifts have been added.
		if(!((Avg)this.context).settings.otherMenuUse && index >= ItemDownload){
			index += 1;
		}
		return index;
	}

	/**
	 * Only attaches the still invisible panel and arms tick. show1 reads layout.getHeight(), which
	 * stays zero until the newly added view has been laid out, so the slide-in waits for the
	 * second tick call after this.
	 */
	public void show(){
		frameLayout.addView(layout);
		phase = PhaseShow;
	}

	/**
	 * Slides the panel down from one full panel height above to its final place over 250 ms. The
	 * panel becomes visible when the animation starts, and the phase becomes PhaseTick when it
	 * ends.
	 */
	public void show1(){
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,Animation.ABSOLUTE,0,
				Animation.ABSOLUTE,-layout.getHeight(),Animation.ABSOLUTE, 0);
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				phase = PhaseTick;
				isAnime = false;
			}
		});
		layout.setAnimation(translateAnimation);
		isAnime = true;
		// Rebuilds every row so the panel slides in showing the current setting values.
		this.listConfigAdapter.notifyDataSetChanged();
		((Avg)this.context).tcanvas.invalidate();
	}
	
	/**
	 * Slides the panel up by its own height over 250 ms. Only when the slide ends is it hidden,
	 * removed from frameLayout, tKey cleared and the phase returned to PhaseNone, so tick keeps
	 * returning true throughout the slide-out. The close button checks isAnime before calling
	 * this; setVisible(false) does not.
	 */
	public void hide(){
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,Animation.ABSOLUTE,0,
				Animation.ABSOLUTE,0 ,Animation.ABSOLUTE,-layout.getHeight());
		translateAnimation.setDuration(250);
		// Fill-after holds the panel at its raised end position until onAnimationEnd hides and
		// detaches it, instead of letting it jump back into view for a frame.
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				frameLayout.removeView(layout);
				((Avg)context).tKey.clear();
				((Avg)context).tKey.clearKeyCode();
				//フェード完了後に初期化
				phase = PhaseNone;
				isAnime = false;
			}
		});
		layout.setAnimation(translateAnimation);
		isAnime = true;
		this.listConfigAdapter.notifyDataSetChanged();
		((Avg)this.context).tcanvas.invalidate();
	}
	
	/**
	 * Maps the tapped row to its item id and applies the matching change. Each branch that changes
	 * a setting then calls notifyDataSetChanged, so getView rebuilds the rows with the new
	 * highlight. The adapter reports headers, ItemDownload and pre-KitKat ItemNavigationBar as
	 * disabled, so ListView delivers no clicks for them. The three volume rows have no branch
	 * because their seek bars act directly.
	 */
	private final AdapterView.OnItemClickListener configOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			final int position = getPosition(index); 
			if(position == ItemMessageSpeed){
				((Avg)context).globaldata.environment.incMessageSpeed();
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemAutoSpeed){
				((Avg)context).globaldata.environment.incAutoSpeed();
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemSkipMode){
				((Avg)context).globaldata.environment.setSkipMode(!((Avg)context).globaldata.environment.getSkipMode());
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemEffectMode){
				((Avg)context).globaldata.environment.setEffectMode(!((Avg)context).globaldata.environment.getEffectMode());
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemTouchEffectMode){
				((Avg)context).globaldata.environment.setTouchEffectMode(!((Avg)context).globaldata.environment.getTouchEffectMode());
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemVibrationMode){
				((Avg)context).globaldata.environment.setVibrationMode(!((Avg)context).globaldata.environment.getVibrationMode());
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemVoiceMode){
				((Avg)context).globaldata.environment.setVoiceMode(!((Avg)context).globaldata.environment.getVoiceMode());
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemVoiceCut){
				((Avg)context).globaldata.environment.setVoiceCut(!((Avg)context).globaldata.environment.getVoiceCut());
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemStore){
				((Avg)context).globaldata.environment.setStoreMode(((Avg)context).globaldata.environment.getStoreMode() == 0 ? 1 : 0);
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemOther){
				// Toggles the global flag numbered otherMenuFlagNum between 0 and 1, with any
				// nonzero value becoming 0. The stored value is toggled as is; otherMenuFlagNot
				// only changes how getView displays it.
				final int otherFlagNum = ((Avg)context).settings.otherMenuFlagNum;
				((Avg)context).globaldata.flags
						.setGlobalFlag(
								otherFlagNum, 
								((Avg)context).globaldata.flags
										.getGlobalFlag(otherFlagNum) == 0 ? 1 : 0);
				listConfigAdapter.notifyDataSetChanged();
			}
			else if(position == ItemNavigationBar){
				// Below KitKat the tap changes nothing; isEnabled already keeps the row from being
				// clicked there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					((Avg)context).navigationbar.hide = !((Avg)context).navigationbar.hide;
					((Avg)context).navigationbar.save();
					listConfigAdapter.notifyDataSetChanged();
				}
			}
			else if(position == ItemReset){
				// Asks for confirmation first. Only the positive button changes anything; the
				// negative button and a cancel (allowed by setCancelable(true)) just close the
				// dialog.
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.config_reset_dialog_message);
				// Restores defaults: both speeds to 1 (the middle, normal option), skip, vibration
				// and voice cut off, effects and voice on, the navigation bar to
				// navigationbar.initial(), and volume 50 on media player channels 0 to 5. Touch
				// effect, store mode and the other-menu flag keep their current values.
				builder.setPositiveButton(R.string.config_reset_dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						((Avg)context).globaldata.environment.setMessageSpeed(1);
						((Avg)context).globaldata.environment.setAutoSpeed(1);
						((Avg)context).globaldata.environment.setSkipMode(false);
						((Avg)context).globaldata.environment.setEffectMode(true);
						((Avg)context).globaldata.environment.setVibrationMode(false);
						((Avg)context).globaldata.environment.setVoiceMode(true);
						((Avg)context).globaldata.environment.setVoiceCut(false);
						((Avg)context).navigationbar.hide = ((Avg)context).navigationbar.initial();
						((Avg)context).navigationbar.save();
						((Avg)context).tmediaplayer.setVolume(0, 50);
						((Avg)context).tmediaplayer.setVolume(1, 50);
						((Avg)context).tmediaplayer.setVolume(2, 50);
						((Avg)context).tmediaplayer.setVolume(3, 50);
						((Avg)context).tmediaplayer.setVolume(4, 50);
						((Avg)context).tmediaplayer.setVolume(5, 50);
						listConfigAdapter.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton(R.string.config_reset_dialog_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				builder.setCancelable(true);
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
			else if(position == ItemHelp){
                // Opens settings.helpURL with an ACTION_VIEW intent, and FLAG_ACTIVITY_NEW_TASK
                // launches the viewer in a new task. The panel is not hidden and stays open behind
                // it.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg)context).settings.helpURL));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Avg)context).startActivity(intent);
			}
		}
	};

	/**
	 * Feeds every list touch to gestureDetector for long-press tracking, then returns false so the
	 * ListView still handles the same touch for scrolling and clicks.
	 */
	private final View.OnTouchListener configOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};

	private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		//クリック開始
		@Override
		public boolean onDown(MotionEvent event) {
			longtap = false;
	    	return super.onDown(event);
	    }
		//長押し
		@Override
		public void onLongPress(MotionEvent event) {
			longtap = true;
			super.onLongPress(event);
		}
	};
	
	/**
	 * Supplies one row per visible setting, keyed through getPosition. Rows are built from scratch
	 * on every getView call, so notifyDataSetChanged is enough to redraw them from the current
	 * values.
	 */
	private class ListConfigAdapter extends BaseAdapter
	{
		private Context context;
		
		public ListConfigAdapter(Context context)
		{
			this.context = context;
		}
		
		@Override
		public int getCount()
		{
			// This count has to agree with getPosition. Starting from 21 ids, voiceUse off removes
			// 3, otherMenuUse off removes 2 (ItemOther and ItemDownload) and storePackageFlag off
			// removes 1. With every option on, this gives 21 rows, which getPosition maps to ids 0
			// to 20 unchanged. With all three off it gives 15 rows, and index 14 maps to ItemHelp
			// (20).
			int count = !((Avg)this.context).settings.voiceUse ? ItemCount - 3 : ItemCount;
			if(!((Avg)this.context).settings.otherMenuUse){
				count -= 2;
			}
			if(!((Avg)this.context).storePackageFlag){
				count -= 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		//セパレータ(カテゴリ)を選択不可にする
		@Override
		public boolean isEnabled(int index){
			final int position = getPosition(index); 
			boolean value = true;
			if((position == ItemCaptionText
					|| position == ItemCaptionSystem
					|| position == ItemCaptionSound
					|| position == ItemCaptionOther
					|| position == ItemDownload
					|| (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && position == ItemNavigationBar)
				)){
				value = false;
			}
			return value;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{
			final int position = getPosition(index); 
			LinearLayout layout = new LinearLayout(this.context);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			if(position == ItemCaptionText
					|| position == ItemCaptionSystem
					|| position == ItemCaptionSound
					|| position == ItemCaptionOther){
				ImageView imageView = new ImageView(this.context);
				imageView.setLayoutParams(
					new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
					)
				);
				if(position == ItemCaptionText){
					imageView.setImageResource(R.drawable.config_caption_text);
				}
				else if(position == ItemCaptionSystem){
					imageView.setImageResource(R.drawable.config_caption_system);
				}
				else if(position == ItemCaptionSound){
					imageView.setImageResource(R.drawable.config_caption_sound);
				}
				else{
					imageView.setImageResource(R.drawable.config_caption_other);
				}
				imageView.setBackgroundResource(R.drawable.config_back);
				imageView.setScaleType(ImageView.ScaleType.FIT_START);
				layout.addView(imageView);
			}else{
				// Scales 16 by the screen magnification, and caption and help text use twice this
				// on each side. At magnification 1.5 the padding is 24 px, and the caption sits 48
				// px in from both edges.
				final int padding = (int)(16.0f * ((Avg)context).tScreenStatus.magnification);
				LinearLayout captionLayout = new LinearLayout(this.context);
				captionLayout.setOrientation(LinearLayout.HORIZONTAL);
				//項目名表示
				TextView textView = new TextView(this.context);
				textView.setTextSize(captionFontsize);
				textView.setTextColor(ConfigCaptionFontColor);
				textView.setPadding(padding * 2, 4, padding * 2, 2);
				captionLayout.addView(textView);
				layout.addView(captionLayout);
				//ヘルプ文字表示
				TextView helpTextView = new TextView(this.context);
				helpTextView.setTextSize(captionHelpFontSize);
				helpTextView.setTextColor(ConfigCaptionHelpFontColor);
				helpTextView.setPadding(padding * 2, 2, padding * 2, 4);
				layout.addView(helpTextView);
				//項目内項目名表示
				LinearLayout itemLayout = new LinearLayout(this.context);
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemLayout.setGravity(Gravity.RIGHT);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				itemLayout.setLayoutParams(layoutParams);
				if(position == ItemMessageSpeed){
					textView.setText(R.string.config_caption_message_speed);
					helpTextView.setText(R.string.config_help_message_speed);
					// Options 0 to 2 are slow, normal and fast. Only the one equal to the stored
					// speed gets the enabled colour, so a value outside 0 to 2 leaves all three
					// dim.
					int item = ((Avg)context).globaldata.environment.getMessageSpeed();
					for(int i = 0; i < 3; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						itemTextView.setTextColor(i == item ? ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							itemTextView.setText(R.string.config_speed_slow);
						}
						else if (i == 1) {
							itemTextView.setText(R.string.config_speed_normal);
						}
						else if (i == 2) {
							itemTextView.setText(R.string.config_speed_fast);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemAutoSpeed){
					textView.setText(R.string.config_caption_auto_speed);
					helpTextView.setText(R.string.config_help_auto_speed);
					int item = ((Avg)context).globaldata.environment.getAutoSpeed();
					for(int i = 0; i < 3; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						itemTextView.setTextColor(i == item ? ConfigEnableFontColor : ConfigDisableFontColor);
						if(i == 0){
							itemTextView.setText(R.string.config_speed_slow);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_speed_normal);
						}
						else if(i == 2){
							itemTextView.setText(R.string.config_speed_fast);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemSkipMode){
					textView.setText(R.string.config_caption_skip_mode);
					helpTextView.setText(R.string.config_help_skip_mode);
					// Option 1 (midoku) is lit when skip mode is true, option 0 (kidoku) when it
					// is false.
					for(int i = 0; i < 2; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						itemTextView.setTextColor(i == (((Avg)context).globaldata.environment.getSkipMode() ? 1 : 0) ? ConfigEnableFontColor : ConfigDisableFontColor);
						if(i == 0){
							itemTextView.setText(R.string.config_skip_kidoku);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_skip_midoku);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemEffectMode){
					textView.setText(R.string.config_caption_screen_effect);
					helpTextView.setText(R.string.config_help_screen_effect);
					for(int i = 0; i < 2; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						itemTextView.setTextColor(i == (((Avg)context).globaldata.environment.getEffectMode() ? 1 : 0) ? ConfigEnableFontColor : ConfigDisableFontColor);
						if(i == 0){
							itemTextView.setText(R.string.config_disabled);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_enabled);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemTouchEffectMode){
					textView.setText(R.string.config_caption_touch_effect);
					helpTextView.setText(R.string.config_help_touch_effect);
					for(int i = 0; i < 2; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						itemTextView.setTextColor(i == (((Avg)context).globaldata.environment.getTouchEffectMode() ? 1 : 0) ? ConfigEnableFontColor : ConfigDisableFontColor);
						if(i == 0){
							itemTextView.setText(R.string.config_disabled);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_enabled);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemVibrationMode){
					textView.setText(R.string.config_caption_vibration);
					helpTextView.setText(R.string.config_help_vibration);
					for(int i = 0; i < 2; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						itemTextView.setTextColor(i == (((Avg)context).globaldata.environment.getVibrationMode() ? 1 : 0) ? ConfigEnableFontColor : ConfigDisableFontColor);
						if(i == 0){
							itemTextView.setText(R.string.config_disabled);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_enabled);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemBGMVolume){
					textView.setText(R.string.config_caption_bgm_volume);
					helpTextView.setText(R.string.config_help_bgm_volume);
					// Width 320 and height 36 are scaled by magnification, so at magnification 2
					// the bar is 640 by 72 px. The listener is attached after setProgress, so
					// loading the stored volume does not fire onProgressChanged. Every later
					// change, from the user or not, goes straight to channel 0 of tmediaplayer.
					SeekBar sbBGMVolume = new SeekBar(this.context);
					FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
							(int)(320.0f * ((Avg)context).tScreenStatus.magnification)
							,(int)(36.0f * ((Avg)context).tScreenStatus.magnification)
							,Gravity.NO_GRAVITY
					);
					sbBGMVolume.setLayoutParams(frameLayoutParams);
					sbBGMVolume.setPadding(padding, 0, padding, 0);
					sbBGMVolume.setMax(100);
					sbBGMVolume.setProgress(((Avg)context).globaldata.environment.getBGMVolume());
					sbBGMVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							//移動中
							((Avg)context).tmediaplayer.setVolume(0, progress);
						}
					});
					itemLayout.addView(sbBGMVolume);
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemSEVolume){
					textView.setText(R.string.config_caption_se_volume);
					helpTextView.setText(R.string.config_help_se_volume);
					// Built the same way as the BGM bar, but drives channel 1.
					SeekBar sbSEVolume = new SeekBar(context);
					FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
							(int)(320.0f * ((Avg)context).tScreenStatus.magnification)
							,(int)(36.0f * ((Avg)context).tScreenStatus.magnification)
							,Gravity.NO_GRAVITY
					);
					sbSEVolume.setLayoutParams(frameLayoutParams);
					sbSEVolume.setPadding(padding, 0, padding, 0);
					sbSEVolume.setMax(100);
					sbSEVolume.setProgress(((Avg)context).globaldata.environment.getSEVolume());
					sbSEVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							//移動中
							((Avg)context).tmediaplayer.setVolume(1, progress);
						}
					});
					itemLayout.addView(sbSEVolume);
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemVoiceVolume){
					textView.setText(R.string.config_caption_voice_volume);
					helpTextView.setText(R.string.config_help_voice_volume);
					// Built the same way again for the voice volume, driving channel 5; this row
					// exists only when voiceUse is on.
					SeekBar sbVolume = new SeekBar(context);
					FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
							(int)(320.0f * ((Avg)context).tScreenStatus.magnification)
							,(int)(36.0f * ((Avg)context).tScreenStatus.magnification)
							,Gravity.NO_GRAVITY
					);
					sbVolume.setLayoutParams(frameLayoutParams);
					sbVolume.setPadding(padding, 0, padding, 0);
					sbVolume.setMax(100);
					sbVolume.setProgress(((Avg)context).globaldata.environment.getVoiceVolume());
					sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							//移動中
							((Avg)context).tmediaplayer.setVolume(5, progress);
						}
					});
					itemLayout.addView(sbVolume);
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemVoiceMode){
					textView.setText(R.string.config_caption_voice_mode);
					helpTextView.setText(R.string.config_help_voice_mode);
					for(int i = 0; i < 2; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						itemTextView.setTextColor(i == (((Avg)context).globaldata.environment.getVoiceMode() ? 1 : 0) ? ConfigEnableFontColor : ConfigDisableFontColor);
						if(i == 0){
							itemTextView.setText(R.string.config_disabled);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_enabled);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemVoiceCut){
					textView.setText(R.string.config_caption_voice_cut);
					helpTextView.setText(R.string.config_help_voice_cut);
					for(int i = 0; i < 2; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						itemTextView.setTextColor(i == (((Avg)context).globaldata.environment.getVoiceCut() ? 1 : 0) ? ConfigEnableFontColor : ConfigDisableFontColor);
						if(i == 0){
							itemTextView.setText(R.string.config_disabled);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_enabled);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemStore){
					textView.setText(R.string.config_caption_store);
					helpTextView.setText(R.string.config_help_store);
					for(int i = 0; i < 2; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						itemTextView.setTextColor(i == ((((Avg)context).globaldata.environment.getStoreMode() == 1)  ? 1 : 0) ? ConfigEnableFontColor : ConfigDisableFontColor);
						if(i == 0){
							itemTextView.setText(R.string.config_no);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_yes);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemOther){
					textView.setText(R.string.config_caption_other);
					helpTextView.setText(R.string.config_help_other);
					for(int i = 0; i < 2; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						// The flag is read again for each option. otherMenuFlagNot inverts only
						// this displayed value, so with it set a stored 0 lights option 1
						// (switch1).
						int otherFlag = ((Avg)context).globaldata.flags
								.getGlobalFlag(
										((Avg)context).settings.otherMenuFlagNum
								);
						// フラグの意味を反転する設定
						if(((Avg)context).settings.otherMenuFlagNot){
							otherFlag = otherFlag == 0 ? 1 : 0;
						}

						itemTextView.setTextColor(
								i == ((otherFlag == 1)  ? 1 : 0) ? ConfigEnableFontColor : ConfigDisableFontColor
						);
						if(i == 0){
							itemTextView.setText(R.string.config_other_switch2);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_other_switch1);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemNavigationBar){
					// Below KitKat the caption and both options are drawn dim; otherwise option 1
					// (show) is lit when navigationbar.hide is false.
					boolean unsupported = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
					textView.setText(R.string.config_caption_navibar);
					if(unsupported){
						textView.setTextColor(ConfigDisableFontColor);
					}
					helpTextView.setText(R.string.config_help_navibar);
					for(int i = 0; i < 2; i++){
						TextView itemTextView = new TextView(this.context);
						itemTextView.setTextSize(captionFontsize);
						if(unsupported){
							itemTextView.setTextColor(ConfigDisableFontColor);
						}else{
							itemTextView.setTextColor(i == ((((Avg)context).navigationbar.hide == false)  ? 1 : 0) ? ConfigEnableFontColor : ConfigDisableFontColor);
						}
						if(i == 0){
							itemTextView.setText(R.string.config_navigationbar_hide);
						}
						else if(i == 1){
							itemTextView.setText(R.string.config_navigationbar_show);
						}
						itemTextView.setPadding(padding, 0, padding, 0);
						itemLayout.addView(itemTextView);
					}
					captionLayout.addView(itemLayout);
				}
				else if(position == ItemReset){
					textView.setText(R.string.config_caption_reset);
					helpTextView.setText(R.string.config_help_reset);
				}
				else if(position == ItemDownload){
					// Unless authentication.bought is true, the caption is dim and the help text
					// switches to its disabled message. The row stays disabled either way through
					// isEnabled.
					textView.setTextColor(((Avg)context).authentication.bought ? ConfigEnableFontColor : ConfigCaptionDisabledFontColor);
					textView.setText(R.string.config_caption_data_download);
					helpTextView.setText(
							((Avg)context).authentication.bought 
								? R.string.config_help_data_download 
								: R.string.config_help_data_download_disabled
						);
				}
				else if (position == ItemHelp){
					textView.setText(R.string.config_caption_help);
					helpTextView.setText(R.string.config_help_help);
				}
			}
			return layout;
		}
	}

	/**
	 * Slots for one setting row's caption, help text, up to three option labels (the most any row
	 * shows) and a volume bar.
	 */
	private static class ViewHolder
	{
		TextView tvCaption;
		TextView tvHelp;
		TextView[] tvItem = new TextView[3];
		SeekBar sbVolume;
	}

	/**
	 * Builds the whole panel once, invisible and detached. It is a vertical layout sized and
	 * offset to the game surface from tScreenStatus, holding the list with the close row below it;
	 * show later attaches it to frameLayout.
	 */
	TConfig(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus){
		this.context = context;
		this.frameLayout = frameLayout;
		captionFontsize 	= ConfigCaptionFontSize;
		captionHelpFontSize = ConfigCaptionHelpFontSize;
		// The button height is 48 px by default, or density times 32 when the density is 2 or
		// more; density 3 gives 96. getPixelDensity is consulted only when tScreenStatus.density
		// is below 2.
		int buttonSize = 48;
		if(tScreenStatus.density >= 2.0f){
			buttonSize = (int)(tScreenStatus.density * 32.0f);
		}else{
			if(TCanvas.getPixelDensity(context) >= 2.0f){
				buttonSize = (int)(TCanvas.getPixelDensity(context) * 32.0f);
			}
		}
		
		layout = new LinearLayout(this.context);
		FrameLayout.LayoutParams configLayoutParams = new FrameLayout.LayoutParams(
			tScreenStatus.surfaceWidth
			,tScreenStatus.surfaceHeight
			,Gravity.LEFT | Gravity.TOP
		);
		configLayoutParams.leftMargin = tScreenStatus.left;
		configLayoutParams.topMargin = tScreenStatus.top;
		
		layout.setLayoutParams(configLayoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ConfigBackgroundColor);
		//選択時のイベントを設定
		{
			// Only the pressed state has a drawable, so rows show the translucent grey cursor
			// while touched and nothing otherwise.
			StateListDrawable selector = new StateListDrawable();
			GradientDrawable pressed = new GradientDrawable();
			pressed.setShape(GradientDrawable.RECTANGLE);
			pressed.setColor(ConfigSelectCursorColor);
			selector.addState(new int[]{android.R.attr.state_pressed,}, pressed);

			gestureDetector = new GestureDetector(this.context, simpleOnGestureListener);
			listConfigAdapter = new ListConfigAdapter(this.context);
			// The list gets the surface height minus the button height, leaving buttonSize of
			// height for the close row beneath it.
			listView = new ListView(context);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					tScreenStatus.surfaceWidth,
					tScreenStatus.surfaceHeight - buttonSize,
					Gravity.CENTER
			);
			listView.setLayoutParams(flp);
			listView.setAdapter(listConfigAdapter);
			listConfigAdapter.notifyDataSetChanged();
			listView.setOnTouchListener(configOnTouchListener);
			listView.setOnItemClickListener(configOnItemClickListener);
			listView.setSelector(selector);
			// A zero cache colour hint keeps the translucent panel background visible while the
			// list scrolls, and no fading edge is drawn.
			listView.setCacheColorHint(0);
			listView.setFadingEdgeLength(0);
		}
		LinearLayout closeLayout = new LinearLayout(context);
		closeLayout.setGravity(Gravity.CENTER);
		closeLayout.setBackgroundDrawable(
		        context.getResources().getDrawable(R.drawable.close_back));
		closeLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonSize);
		// The width keeps an 80:48 ratio to the height, so a height of 48 gives 80 and 96 gives
		// 160.
		button.setWidth((int)(buttonSize / 48.0f * 80.0f));
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.log("onClick");
				if(!isAnime){
					hide();
				}
			}
		});
		closeLayout.addView(button);

		layout.addView(listView);
		layout.addView(closeLayout);
		// Stays invisible until show1's animation starts, so getVisible reports false between show
		// and that start.
		layout.setVisibility(View.INVISIBLE);
		phase = PhaseNone;
		isAnime = false;
	}

	//スクロール表示
	public void setVisible(boolean sw){
		if(sw){
			show();
		}else{
			hide();
		}
	}

	/**
	 * Reflects layout visibility: true from the slide-in's start until the slide-out has ended,
	 * including while the panel is sliding away.
	 */
	public boolean getVisible() {
		return layout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Advances the show sequence and returns true for every phase except PhaseNone. PhaseShow only
	 * steps to PhaseShow1, giving one call of delay before show1. PhaseShowWait, PhaseTick and the
	 * phase kept during a slide-out fall to default and just return true.
	 */
	public boolean tick(){
		boolean res = false;
		switch (phase) {
			case PhaseNone:
			{
				break;
			}
			case PhaseShow:
			{
				this.phase = PhaseShow1;
				res = true;
				break;
			}
			case PhaseShow1:
			{
				show1();
				phase = PhaseShowWait;
				res = true;
				break;
			}
			default:
			{
				res = true;
				break;
			}
		}
		return res;
	}
}
