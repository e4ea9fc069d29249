/*
 * Draws a short touch ripple. renderStart() stores a touch in one of three slots and starts a
 * Handler loop that invalidates the view every 100 ms. onDraw() shows each live slot as one of
 * eight bitmaps, chosen by elapsed time and centred on the touch. When no slot is live, onDraw()
 * drops the handler, which ends the loop until the next touch.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TTouchEffect extends View {

	SampleHandler sampleHandler;
	Bitmap bmps[];
	Bitmap anime1,anime2,anime3,anime4;
	/**
	 * Three slots; a fourth touch while all three are within their 800 ms is ignored.
	 */
	Effect[] effect;
	private int count;
	int x, y;

	public class Effect
	{
		boolean visible = false;
		int count = 0;
		int xpos = 0;
		int ypos = 0;
		long  currentTimeMillis;
	}
	public class SampleHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
        // Redraws, then reschedules only while the field is still set; once onDraw() nulls it, the
        // loop stops after this message.
        invalidate();
        Log.v("test", "render");

        //Handlerメッセージ用処理（100msec後にsleepメッセージを投げる）
        if( sampleHandler != null )sampleHandler.sleep(100);

		}
		public void sleep(long delayMills) {
			// Removes any pending message first, so only one redraw is ever queued.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
        }
	}

	public TTouchEffect(Context context) {
		super(context);
		setFocusable(true);

		count = 0;

		effect = new Effect[3];
		for(int i = 0; i < effect.length;i++){
			effect[i] = new Effect();
		}


		Resources res = context.getResources();
		bmps = new Bitmap[8];
	    bmps[0] =  BitmapFactory.decodeResource(res, R.drawable.hammon10);
	    bmps[1] =  BitmapFactory.decodeResource(res, R.drawable.hammon15);
	    bmps[2] =  BitmapFactory.decodeResource(res, R.drawable.hammon25);
	    bmps[3] =  BitmapFactory.decodeResource(res, R.drawable.hammon30);
	    bmps[4] =  BitmapFactory.decodeResource(res, R.drawable.hammon40);
	    bmps[5] =  BitmapFactory.decodeResource(res, R.drawable.hammon50);
	    bmps[6] =  BitmapFactory.decodeResource(res, R.drawable.hammon60);
	    bmps[7] =  BitmapFactory.decodeResource(res, R.drawable.hammon70);
	}
	@Override
	protected void onDraw(Canvas canvas){
		// No handler means no live effect, so nothing is drawn.
		if(sampleHandler == null)return;
		long currentMillis;
		boolean clearef = true;

		for(int i = 0;i < effect.length;i++){
			// The frame is elapsed time divided by 100; for example, 350 ms shows bmps[3]. Slots
			// at 800 ms or older are retired first, so the index stays within 0-7.
			currentMillis = (System.currentTimeMillis() - effect[i].currentTimeMillis);

			if(!(currentMillis < 800) || !(effect[i].visible)){
				effect[i].visible = false;
				continue;
				}

			effect[i].count = (int)(currentMillis/100);
			canvas.drawBitmap(bmps[effect[i].count]
							,effect[i].xpos - bmps[effect[i].count].getWidth()/2
							,effect[i].ypos - bmps[effect[i].count].getHeight()/2
								,new Paint());
			Log.v("toucheffect", "count=" + String.valueOf(effect[i].count));
			clearef = false;
		}

		//すべて表示しきったらクリアする
		if(clearef){
			Log.v("toucheffect", "samplehanduler null.");
			sampleHandler = null;
		}
	}

	public void renderStart(MotionEvent event)
	{
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			for(int i = 0;i < effect.length;i++){
				// Takes the first free slot and stops.
				if(effect[i].visible)continue;
				effect[i].visible = true;
				effect[i].xpos = (int) event.getX();
				effect[i].ypos = (int) event.getY();
				effect[i].count = 0;
				effect[i].currentTimeMillis = System.currentTimeMillis();
				break;
			}

			//ひとつも空きが無い場合、効果は付加しない

			// ハンドラがない場合、起動する
			if(sampleHandler == null){
				sampleHandler = new SampleHandler();
				sampleHandler.sleep(0);

			}

			break;
		}
	}
}
