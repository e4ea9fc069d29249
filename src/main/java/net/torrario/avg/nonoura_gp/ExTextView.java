/*
 * A TextView that shows markup converted by ExUtils.convertTag as HTML. Each inline image source
 * is resolved as a drawable resource name in the app's package and drawn at 1.25 times its
 * intrinsic size.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExTextView extends TextView {
	private Context context;
	
	private Html.ImageGetter exGetter = new Html.ImageGetter()
	{

		public Drawable getDrawable(String source)
		{
		    int id;
		    id = getResources().getIdentifier(source, "drawable", context.getPackageName());
			Drawable d = ExTextView.this.getResources().getDrawable(id);
			// A 32x32 drawable gets bounds of 40x40; the int cast truncates, so 30 becomes 37.
			double rate = 1.25;
			d.setBounds(0,0,(int)(d.getIntrinsicWidth()*rate),(int)(d.getIntrinsicHeight()*rate));
			return d;
		}
		
	};

	public ExTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		this.context=context;
	}
	
	public ExTextView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		this.context=context;
	}
	
	public ExTextView(Context context) {
		super(context);
		this.context=context;
	}
	
	public void setExText(String text)
	{
		setText(Html.fromHtml(ExUtils.convertTag(text), exGetter,null));
	}

}
