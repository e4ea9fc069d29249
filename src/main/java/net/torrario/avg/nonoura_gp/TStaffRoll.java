/*
 * Scrolls the lines of xml_staffroll upward over the current background. start() hides the message
 * window and switches the game to the staff-roll phase. Each tick() moves the text and asks the
 * canvas to redraw, and render() draws the lines at the current offset. The roll hides itself once
 * the last line has left the top.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.List;

/**
 * スタッフロール。xml_staffroll の行を今の背景の上で下から上へ流す
 */
public class TStaffRoll {
	private static final int FontSize = 24, LineHeight = 40, Speed = 2;

	private Avg avg;
	private List<String> lines;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean visible;
	private int offset;

	TStaffRoll(Context context) {
		avg = (Avg)context;
		paint.setTextSize(FontSize);
		paint.setTypeface(Typeface.create(TCanvas.gpFontFamily, Typeface.NORMAL));
		paint.setTextAlign(Paint.Align.CENTER);
		lines = TStorage.getXmlTexts(context, R.xml.xml_staffroll, "line");
	}

	/**
	 * color の文字で流し始め、終わるまで待つ
	 */
	public void start(int color) {
		paint.setColor(color);
		offset = 0;
		visible = true;
		avg.tMessage.meswin.setVisible(false);
		avg.setPhase(Avg.PhaseStaffRoll);
	}

	/**
	 * 一行ずつ送る。流れ終わったら false
	 */
	public boolean tick() {
		if (!visible)
			return false;
		offset += Speed;
		// The limit is passed once the last line's baseline, canvasHeight + n×40 − offset, is
		// above the top. For example, with canvasHeight 540 and 10 lines this is at offset 942,
		// after 471 ticks.
		if (offset > avg.tScreenStatus.canvasHeight + lines.size() * LineHeight)
			hide();
		avg.tcanvas.setRenewFlag();
		return visible;
	}

	/**
	 * 今のフレームを描く。流れている間 true
	 */
	public boolean render(Canvas canvas) {
		if (!visible)
			return false;
		int x = avg.tScreenStatus.canvasWidth / 2;
		for (int i = 0; i < lines.size(); i++)
			canvas.drawText(lines.get(i), x, avg.tScreenStatus.canvasHeight + (i + 1) * LineHeight - offset, paint);
		return true;
	}

	public void hide() {
		visible = false;
		avg.tcanvas.setRenewFlag();
	}
}
