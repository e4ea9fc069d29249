/*
 * Draws the script's choice menu as a view stacked over the canvas with the same rectangle. It
 * paints in canvas coordinates by scaling with magnification and maps touches back by dividing by
 * it. makeSelect() shows the given choices and destroy() hides them. A release on an enabled
 * choice calls destroy() and then hands the index to TScript.decidedSelectMenu.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * 選択肢ビュー。キャンバスと同じ矩形に重ね、選択肢を描いてタップを受ける
 */
public class TSelect extends View {
	private static final int ItemWidth = 480, ItemHeight = 48, ItemSpace = 16;
	private static final int ItemColor = 0xC0203060, ItemDisabledColor = 0xC0404040;
	private static final int TextColor = 0xFFFFFFFF, TextDisabledColor = 0xFF808080;

	private Avg avg;
	private TScript.Select[] select;
	private boolean visible;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TSelect(Context context, TScreenStatus tss) {
		super(context);
		avg = (Avg)context;
		// The view is placed at the surface offset, so its own touch coordinates only need
		// dividing by magnification and not shifting.
		avg.addContentView(this, TOverlay.surfaceParams(tss));
		paint.setTypeface(Typeface.create(TCanvas.gpFontFamily, Typeface.NORMAL));
		paint.setTextSize(24);
		setVisibility(View.INVISIBLE);
	}

	public void makeSelect(TScript.Select[] select) {
		this.select = select;
		visible = true;
		setVisibility(View.VISIBLE);
		invalidate();
	}

	public boolean getVisible() {
		return visible;
	}

	public void destroy() {
		visible = false;
		select = null;
		setVisibility(View.INVISIBLE);
		invalidate();
	}

	private int getTop(int index) {
		// Centres the stack of items vertically. For example, 3 items take 3×64−16 = 176 px; with
		// canvasHeight 540 the first top is (540−176)/2 = 182 and the second is 246.
		int height = select.length * (ItemHeight + ItemSpace) - ItemSpace;
		return (avg.tScreenStatus.canvasHeight - height) / 2 + index * (ItemHeight + ItemSpace);
	}

	/**
	 * キャンバス座標の点にある選択肢の番号。なければ -1
	 */
	int getIndex(float x, float y) {
		int left = (avg.tScreenStatus.canvasWidth - ItemWidth) / 2;
		for (int i = 0; select != null && i < select.length; i++) {
			int top = getTop(i);
			// Bounds are half-open, so a point on the bottom edge of one item falls in the gap and
			// not in the item.
			if (left <= x && x < left + ItemWidth && top <= y && y < top + ItemHeight)
				return i;
		}
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!visible || select == null)
			return;
		canvas.save();
		canvas.scale(avg.tScreenStatus.magnification, avg.tScreenStatus.magnification);
		int left = (avg.tScreenStatus.canvasWidth - ItemWidth) / 2;
		for (int i = 0; i < select.length; i++) {
			int top = getTop(i);
			paint.setColor(select[i].enabled ? ItemColor : ItemDisabledColor);
			canvas.drawRect(left, top, left + ItemWidth, top + ItemHeight, paint);
			paint.setColor(select[i].enabled ? TextColor : TextDisabledColor);
			float width = paint.measureText(select[i].caption);
			canvas.drawText(select[i].caption, left + (ItemWidth - width) / 2,
					top + (ItemHeight - paint.ascent() - paint.descent()) / 2, paint);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!visible)
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float m = avg.tScreenStatus.magnification;
			int index = getIndex(event.getX() / m, event.getY() / m);
			// Taps on disabled items, or in the gaps, are ignored, and the menu stays up.
			if (index >= 0 && select[index].enabled) {
				// Hiding the menu before telling the script stops a second tap from choosing again
				// while the script moves on.
				destroy();
				avg.tScript.decidedSelectMenu(index);
			}
		}
		// While the menu is shown, every touch is consumed, so nothing below the menu gets input.
		return true;
	}
}
