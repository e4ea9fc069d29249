/*
 * Loads bitmaps from drawables looked up by resource name, optionally scaled by one factor on both
 * axes, and from raw images in the assets' image folder. A loader returns null rather than
 * throwing when the image cannot be found or read.
 */
package net.torrario.avg.framework;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class Drawable
{
	Context context;

	public Drawable(Context context) {
		this.context=context;
	}
	
	// nomal
	public Bitmap getDrawableImage(String resourceName) {
		Resources resource = context.getResources();
		// getIdentifier returns 0 for an unknown name, so a missing drawable gives null rather
		// than an exception.
		int resourceId = resource.getIdentifier(resourceName, "drawable", context.getPackageName());
		Bitmap image = null;
		if(resourceId != 0) {
			image = BitmapFactory.decodeResource(resource, resourceId);
		}
		return image;
	}
	
	// scaled
	public Bitmap getDrawableImage(String resourceName, float rate) {
		Matrix mtx = new Matrix();
		mtx.postScale(rate, rate);
		Bitmap image = null;
		
		try {
			image = getDrawableImage(resourceName);
			if (image != null)
				image = Bitmap.createBitmap(image,0,0,image.getWidth(),image.getHeight(),mtx,true);
		} catch (OutOfMemoryError e) {
			Log.v("outofmemory", resourceName);
			System.gc();
		}
		
		return image;
		
	}
	
	/**
	 * An IOException from opening or reading the asset leaves the result null.
	 */
	public Bitmap getFileImageRect(String fileName, Rect rect) {
		Log.v("check", "getfileimage");
		InputStream source = null;
		Bitmap bitmap = null;
		
		try {
			source = context.getResources().getAssets().open("image/"+fileName);
			Log.v("check", "bitmapfactory");
			bitmap = BitmapFactory.decodeStream(source);
			source.close();
		} catch (IOException e) {
		}
		
		Log.v("check", "return bitmap");
		return bitmap;
	}

	private BitmapFactory.Options loadBitmapOption() { 
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true; 
				options.inPreferredConfig = Bitmap.Config.RGB_565; 
				return options; 
	}
}
