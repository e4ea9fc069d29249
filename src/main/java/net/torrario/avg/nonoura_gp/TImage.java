/*
 * Manages one picture layer of the scene: its lasting state (file name or fill color, visibility,
 * position, scale, opacity, zoom center, priority) lives in avg.localdata.image[index], while this
 * object owns the bitmap and its drawable. Loaders and setters write that record, setImageData
 * copies it into private snapshots and ends running animations that a direct set overrides, and
 * render draws from those snapshots. While a move, alpha or zoom action runs, render takes
 * position, opacity or scale from that action instead. Animations either start at once or are
 * queued in the WAIT state and launched together by animeStart, and reloadImage rebuilds the
 * bitmap from the record alone.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

public class TImage {

	/**
	 * Snapshots of the record, taken by setImageData, animeStart and the immediate animation
	 * setters; render reads only these, so a setter that writes just the record shows on the next
	 * setImageData.
	 */
	private int x, y, xcenter, ycenter;
	private int opacity;
	private float scale;
	/**
	 * seta, setz and setm flag a direct set of alpha, scale and position since the last
	 * setImageData; visible is this object's own draw switch, separate from the record's
	 * visibility.
	 */
	private boolean seta, setz, setm, visible;
	private int index;		// イメージＩＤ
	private Avg avg;
	private TAnimeMove movecmd;
	private TAnimeZoom zoomcmd;
    private TAnimeAlpha alphacmd;
	private int color;
	private Bitmap image;	// 画像データ
	private BitmapDrawable drawable;
	public static final int BGIndex = 0;
	public static final int CGIndex = 1;
	
	/**
	 * The context is cast to Avg, so it must be one, and the record at index must already exist
	 * because initialize writes to it.
	 */
	public TImage(Context context, int index) {
	    super();
	    this.index = index;
	    avg = (Avg) context;
	    initialize(index);
	}

	/**
	 * Drops the bitmap references without recycling them, resets the record to no file, hidden,
	 * origin, opacity 0xff and scale 100, and replaces all three animation objects, which discards
	 * anything queued or running.
	 */
	private void initialize(int index) {
        // 初期化
		image = null;
		drawable = null;
		y = x = 0;
		scale = 100;
		opacity = 0xff;
        avg.localdata.image[index].setFileName(null);
        avg.localdata.image[index].setVisible(false);
        avg.localdata.image[index].setXY(x, y);
        avg.localdata.image[index].setAlpha(opacity);
        avg.localdata.image[index].setScale(scale);
		movecmd = new TAnimeMove();
		zoomcmd = new TAnimeZoom();
		alphacmd = new TAnimeAlpha();
		seta = setz = setm = visible = false;
	}

	/*
	 * 外部プロパティ
	 */
	// 可視・不可視
	public void setVisible(boolean visible) {
	    avg.localdata.image[index].setVisible(visible);
	}

	public boolean getVisible() {
	    return avg.localdata.image[index].getVisible();
	}

	/*
	 * データリロード
	 */
	public void reloadImage() {
		// Rebuilds the layer from the record alone. Scale, opacity and zoom center are read before
		// loadImage because it resets them to 100, 0xff and the image middle; they are written
		// back afterwards. With no file name, a nonzero color refills the layer, and a color of 0
		// loads nothing.
		String src;
		
		src = avg.localdata.image[index].getFileName();
		scale = avg.localdata.image[index].getScale();
		opacity = avg.localdata.image[index].getAlpha();
		xcenter = avg.localdata.image[index].getXcenter();
		ycenter = avg.localdata.image[index].getYcenter();
		if (src != null) {
			loadImage(src);
			avg.localdata.image[index].setAlpha(opacity);
			avg.localdata.image[index].setScale(scale);
			avg.localdata.image[index].setXcenter(xcenter);
			avg.localdata.image[index].setYcenter(ycenter);
		} else {
		    int color = avg.localdata.image[index].getColor();
			if (color != 0)
				loadImageColor(color);
		}
	}

	/*
	 * 画像ロード
	 */
	public boolean loadImage(String src) {
		// Always returns true and always marks the layer visible. On success the record gets the
		// file, no fill color, default opacity and scale, and a center at half the size, so 400 by
		// 300 gives 200, 150. On failure the record switches to a black fill with no file, so a
		// later reloadImage takes the loadImageColor path because Color.BLACK is nonzero, while
		// the bitmap held for now is the white one from loadImageSub.
		if (loadImageSub(src)) {
		    avg.localdata.image[index].setFileName(src);
		    avg.localdata.image[index].setColor(0);
		    avg.localdata.image[index].setAlpha(0xff);
		    avg.localdata.image[index].setScale(100);
		    avg.localdata.image[index].setXcenter(image.getWidth()/2);
		    avg.localdata.image[index].setYcenter(image.getHeight()/2);
		} else {
		    // ロードに失敗した場合にはブラックアウトに切り替える
		    avg.localdata.image[index].setFileName(null);
		    avg.localdata.image[index].setColor(Color.BLACK);
		}
        avg.localdata.image[index].setVisible(true);
		return (true);
	}

	/*
	 * 単色画像ロード
	 */
	public boolean loadImageColor(int color) {
	    avg.localdata.image[index].setFileName(null);
	    avg.localdata.image[index].setColor(color);
	    avg.localdata.image[index].setVisible(true);

	    // An existing bitmap is refilled in place only when it has the canvas size and the
	    // ARGB_4444 config; the drawable already built for it is kept.
	    if (null != image &&
	            image.getWidth() == avg.tScreenStatus.canvasWidth && 
	            image.getHeight() == avg.tScreenStatus.canvasHeight && 
	            image.getConfig() == Bitmap.Config.ARGB_4444) {
	        image.eraseColor(color);
	    } else {
	        imageRecycle();
            // If the ARGB_4444 allocation runs out of memory, garbage collection is requested and
            // an RGB_565 bitmap is tried instead; that bitmap never passes the reuse test above,
            // so the next fill allocates again. A second failure is not caught.
            try {
                image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
            } catch (OutOfMemoryError e) {
                System.gc();
                image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.RGB_565);                
            }
	        image.eraseColor(color);
	        drawable = new BitmapDrawable(image);
	    }
		return (true);
	}

	/**
	 * Frees the current bitmap, asks tstorage for the file and wraps the result in a new drawable.
	 * Returns false when storage gave null; a canvas-sized white bitmap is then used, so render
	 * still has something to draw.
	 */
	public boolean loadImageSub(String src) {
	    boolean isLoad = false;
		imageRecycle();
		image = avg.tstorage.loadImage(src);

		if (null == image) {
		    // ロードに失敗した場合には白一色の画像とする
		    image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.RGB_565);
			image.eraseColor(Color.WHITE);
		} else {
			isLoad = true;
		}
		drawable = new BitmapDrawable(image);
		return isLoad;
	}

	/*
	 * データデストロイ
	 */
	public void destroyImage() {
		// Recycling must come first, because initialize drops the references without freeing them.
		imageRecycle();
		initialize(index);
	}

	/*
	 * 座標と表示
	 */
	public void setImageData() {
		// A layer hidden in the record but still holding a bitmap is destroyed here, which also
		// resets its record; the null check then returns before any snapshot is taken, leaving
		// visible false from initialize.
		if (getVisible() == false && image != null)
			destroyImage();
		if (image == null)
			return;

		x = getX();
		y = getY();
		scale = getScale();
		opacity = getAlpha();
		xcenter = getXcenter();
		ycenter = getYcenter();

		// 値が直接設定されていれば実行中のアクションを終了する
		if (movecmd.checkAction() == TAnime.RUN && setm)
			movecmd.actionEnd();
		if (zoomcmd.checkAction() == TAnime.RUN && setz)
			zoomcmd.actionEnd();
		if (alphacmd.checkAction() == TAnime.RUN && seta)
			alphacmd.actionEnd();

		// The flags are cleared only here, so a direct set ends an action only if that action is
		// already running when this method runs.
		seta = setz = setm = false;
		// This is the only place where visible becomes true.
		visible = true;
	}

	/**
	 * Starts from the snapshot position and the image size, then applies each running action's
	 * current value, zoom around the center and the record's centering option. An action that has
	 * no steps left restarts at step 0 if it loops and ends otherwise.
	 */
	public void render(Canvas g, long eventTime) {
        if (visible == false || image == null)
            return;

        int w, h;
        int startx, starty;
        int endx, endy;
        float fzoom;
        w = image.getWidth();
        h = image.getHeight();
        // 予約中の移動アクションは原点に描画する
        startx = 0;
        starty = 0;
        fzoom = scale;
        int alpha = opacity;

        // 移動アクション
        if (movecmd.checkAction() == TAnime.RUN) {
            // While actionStackCheck holds, checktime chooses between the value for eventTime from
            // nextmoveX and nextmoveY and the next stored position; taking the stored position
            // also advances the step count by one.
            if (movecmd.actionStackCheck()) {
                if (movecmd.checktime(eventTime)) {
                    startx = movecmd.nextmoveX(eventTime);
                    starty = movecmd.nextmoveY(eventTime);
                } else {
                    startx = movecmd.nextXpos();
                    starty = movecmd.nextYpos();
                    movecmd.countup(1);
                }
            } else {
                if (movecmd.loop == true) {
                    movecmd.actionRestart(eventTime);
                    startx = movecmd.getXpos(0);
                    starty = movecmd.getYpos(0);
                } else {
                    movecmd.actionEnd();
                    startx = 0;
                    starty = 0;
                }
            }
        }
        // An idle move draws at the snapshot position; alpha and zoom below fall back to their
        // snapshots the same way.
        if (movecmd.checkAction() == TAnime.NONE) {
            startx = x;
            starty = y;
        }
        endx = startx + w;
        endy = starty + h;

        // 透明度アクション
        if (alphacmd.checkAction() == TAnime.RUN) {
            if (alphacmd.actionStackCheck()) {
                if (alphacmd.checktime(eventTime)) {
                    alpha = alphacmd.nextAlpha(eventTime);
                } else {
                    alpha = alphacmd.nextAlpha();
                    alphacmd.countup(1);
                }
            } else {
                if (alphacmd.loop == true) {
                    alphacmd.actionRestart(eventTime);
                    alpha = alphacmd.getAlpha(0);
                } else {
                    alphacmd.actionEnd();
                }
            }
        }
        if (alphacmd.checkAction() == TAnime.NONE) {
            alpha = opacity;
        }

        // 拡大縮小アクション
        if (zoomcmd.checkAction() == TAnime.RUN) {
            if (zoomcmd.actionStackCheck()) {
                if (zoomcmd.checktime(eventTime)) {
                    fzoom = zoomcmd.nextZoom(eventTime);
                } else {
                    fzoom = zoomcmd.nextScale();
                    zoomcmd.countup(1);
                }
            } else {
                if (zoomcmd.loop == true) {
                    zoomcmd.actionRestart(eventTime);
                    fzoom = zoomcmd.getScale(0);
                } else {
                    zoomcmd.actionEnd();
                }
            }
        }
        if (zoomcmd.checkAction() == TAnime.NONE) {
            fzoom = scale;
        }
        // The growth in width and height is split in the ratio of the center to the far edge. For
        // example, w 200, fzoom 150 and xcenter 50 give dzw 100, with 25 pixels added on the left
        // and 75 on the right, so the width becomes 300. The float shifts are truncated when the
        // compound assignments store them in the int bounds.
        if (fzoom != 100.0) {
            int dzw, dzh;
            float deltazw1, deltazw2, deltazh1, deltazh2;
            dzw = (int) (w * fzoom / 100 - w);
            dzh = (int) (h * fzoom / 100 - h);
            deltazw1 = (xcenter / (float) w) * dzw;
            deltazw2 = ((w - xcenter) / (float) w) * dzw;
            deltazh1 = (ycenter / (float) h) * dzh;
            deltazh2 = ((h - ycenter) / (float) h) * dzh;
            startx -= deltazw1;
            endx += deltazw2;
            starty -= deltazh1;
            endy += deltazh2;
        }

        // Centering shifts by half the unscaled width, and only horizontally.
        if (avg.localdata.image[index].getCenter()) {
            startx -= w/2;
            endx -= w/2;
        }

        // A fully transparent layer is not drawn; the bounds and alpha are set again on every draw
        // because the drawable is shared state.
        if (alpha != 0) {
            drawable.setBounds(startx, starty, endx, endy);
            drawable.setAlpha(alpha);
            drawable.draw(g);
        }
    }

    // 座標セット・アクセス
    public void setXY(int setx, int sety) {
        avg.localdata.image[index].setXY(setx, sety);
        setm = true;
    }

    public void setX(int setx) {
        avg.localdata.image[index].setX(setx);
    }

    public void setY(int sety) {
        avg.localdata.image[index].setY(sety);
    }

    public void addXY(int setx, int sety) {
        avg.localdata.image[index].addXY(setx, sety);
    }

    public void addX(int setx) {
        avg.localdata.image[index].addX(setx);
    }

    public void addY(int sety) {
        avg.localdata.image[index].addY(sety);
    }

    public int getX() {
        return (avg.localdata.image[index].getX());
    }

    public int getY() {
        return (avg.localdata.image[index].getY());
    }

    public void setCenter(boolean center) {
        avg.localdata.image[index].setCenter(center);
    }

    /**
     * Dereferences the bitmap, so this and getHeight throw NullPointerException when nothing is
     * loaded.
     */
    public int getWidth() {
        return (image.getWidth());
    }

    public int getHeight() {
        return (image.getHeight());
    }

    public void setScale(float setz) {
        avg.localdata.image[index].setScale(setz);
        this.setz = true;
    }

    public float getScale() {
        return (avg.localdata.image[index].getScale());
    }

    public void setAlpha(int alpha) {
        avg.localdata.image[index].setAlpha(alpha);
        seta = true;
    }

    public int getAlpha() {
        return (avg.localdata.image[index].getAlpha());
    }

    public void setXcenter(int setc) {
        avg.localdata.image[index].setXcenter(setc);
    }

    public void setYcenter(int setc) {
        avg.localdata.image[index].setYcenter(setc);
    }

    public int getXcenter() {
        return (avg.localdata.image[index].getXcenter());
    }

    public int getYcenter() {
        return (avg.localdata.image[index].getYcenter());
    }

    public void setPriority(int priority) {
        avg.localdata.image[index].setPriority(priority);
    }

    public int getPriority() {
        return (avg.localdata.image[index].getPriority());
    }

    // 移動アニメーションセット
	public void setMove(int setx, int sety, int tim, boolean reserve) {
		if (reserve) {
			if (movecmd.checkAction() == TAnime.RUN)
				movecmd.actionEnd();
			if (movecmd.checkAction() == TAnime.NONE)
				movecmd.moveCommandSet(getX(), getY(), 0);
			movecmd.moveCommandSet(setx, sety, tim);
			setX(setx);
			setY(sety);
		} else {
			movecmd.moveCommandSet(getX(), getY(), 0);
			movecmd.moveCommandSet(setx, sety, tim);
			movecmd.actionStart(SystemClock.uptimeMillis());
			setX(setx);
			setY(sety);
			x = setx;
			y = sety;
		}
	}

	/**
	 * Moves and fades over the same time, in the same reserve mode.
	 */
	public void setMove(int setx, int sety, int tim, int alpha, boolean reserve) {
		setMove(setx, sety, tim, reserve);
		setAlpha(alpha, tim, reserve);
	}

	public void setZoom(float set, int tim, boolean reserve) {
		// set is a factor converted to percent, so 1.5 becomes 150.
		float setz = set * 100;
		if (reserve) {
		    if (zoomcmd.checkAction() == TAnime.RUN) {
		        zoomcmd.actionEnd();
		    }
		    if (zoomcmd.checkAction() == TAnime.NONE) {
		        zoomcmd.zoomCommandSet(getScale(), 0);
		    }
		    zoomcmd.zoomCommandSet(setz, tim);
			setScale(setz);
		} else {
		    zoomcmd.zoomCommandSet(getScale(), 0);
		    zoomcmd.zoomCommandSet(setz, tim);
		    zoomcmd.actionStart(SystemClock.uptimeMillis());
			// Not setScale, whose direct-set flag would make setImageData end this zoom.
			avg.localdata.image[index].setScale(setz);
			scale = setz;
		}
	}

    /* 効果とともに中心位置を設定 */
    public void setZoom(float set, int tim, int setcx, int setcy,
            boolean reserve) {
        setZoom(set, tim, reserve);
        setXcenter(setcx);
        setYcenter(setcy);
        // A reserved zoom takes its center snapshot in animeStart, so only the immediate case
        // copies the center here.
        if (!reserve) {
            xcenter = setcx;
            ycenter = setcy;
        }
    }

	public void setAlpha(int set, int tim, boolean reserve) {
		// The value is clamped to 0..0xff; for example, 300 becomes 0xff and -5 becomes 0.
		int setalpha = set;
		if (setalpha < 0)
			setalpha = 0;
		else if (setalpha > 0xff)
			setalpha = 0xff;
		if (reserve) {
		    if (alphacmd.checkAction() == TAnime.RUN) {
		        alphacmd.actionEnd();
		    }
		    if (alphacmd.checkAction() == TAnime.NONE) {
		        alphacmd.alphaCommandSet(getAlpha(), 0);
		    }
		    alphacmd.alphaCommandSet(setalpha, tim);
			// Unlike the immediate path, this raises seta, and setImageData ends the fade if it is
			// running when it sees that flag.
			setAlpha(setalpha);
		} else {
		    alphacmd.alphaCommandSet(getAlpha(), 0);
		    alphacmd.alphaCommandSet(setalpha, tim);
		    alphacmd.actionStart(SystemClock.uptimeMillis());
			// Not setAlpha, whose direct-set flag would make setImageData end this fade.
			avg.localdata.image[index].setAlpha(setalpha);
			opacity = setalpha;
		}
	}

    public void stopMove() {
        movecmd.actionEnd();
    }
    
    public void stopZoom() {
        zoomcmd.actionEnd();
    }
    
    public void stopAlpha() {
        alphacmd.actionEnd();
    }
    
    public boolean isMove() {
        return (movecmd.checkAction() == TAnime.RUN);
    }
    
    public boolean isZoom() {
        return (zoomcmd.checkAction() == TAnime.RUN);
    }
    
    public boolean isAlpha() {
        return (alphacmd.checkAction() == TAnime.RUN);
    }
    
    /**
     * True while any of the three actions runs; queued ones do not count.
     */
    public boolean isAnime() {
        return (movecmd.checkAction() == TAnime.RUN ||
                zoomcmd.checkAction() == TAnime.RUN ||
                alphacmd.checkAction() == TAnime.RUN);
    }

    public void animeStart(long time, boolean repeat) {
        // Only actions in the queued state, WAIT, are started. The snapshots are refreshed
        // first, so render falls back to these values once each action ends.
        if (movecmd.checkAction() == TAnime.WAIT) {
            x = getX();
            y = getY();
            movecmd.loopSet(repeat);
            movecmd.actionStart(time);
        }
        if (alphacmd.checkAction() == TAnime.WAIT) {
            opacity = getAlpha();
            alphacmd.loopSet(repeat);
            alphacmd.actionStart(time);
        }
        if (zoomcmd.checkAction() == TAnime.WAIT) {
            scale = getScale();
            xcenter = getXcenter();
            ycenter = getYcenter();
            zoomcmd.loopSet(repeat);
            zoomcmd.actionStart(time);
        }
    }
    
    public void stopAnime() {
        movecmd.actionEnd();
        alphacmd.actionEnd();
        zoomcmd.actionEnd();
    }

    /**
     * Puts the move back into WAIT, where render draws it at the origin and animeStart can start
     * it again.
     */
    public void isMoveStop() {
        movecmd.setFlag(TAnime.WAIT);
    }
    
    /**
     * Puts the zoom back into WAIT; while it waits, render uses the snapshot scale.
     */
    public void isZoomStop() {
        zoomcmd.setFlag(TAnime.WAIT);
    }
    
    /**
     * Puts the fade back into WAIT; while it waits, render uses the snapshot opacity.
     */
    public void isAlphaStop() {
        alphacmd.setFlag(TAnime.WAIT);
    }

    /**
     * Discards queued actions that were never started, leaves running ones alone and shows the
     * layer in the record.
     */
    public void animeReserve() {
        if (movecmd.checkAction() == TAnime.WAIT)
            movecmd.actionEnd();
        if (zoomcmd.checkAction() == TAnime.WAIT)
            zoomcmd.actionEnd();
        if (alphacmd.checkAction() == TAnime.WAIT)
            alphacmd.actionEnd();
        avg.localdata.image[index].setVisible(true);
    }

    /**
     * The bitmap stays in memory until the next setImageData sees the hidden record and destroys
     * the layer.
     */
    public void clearImage() {
        avg.localdata.image[index].setFileName(null);
        setVisible(false);
    }

    /**
     * Recycles both the bitmap and the drawable's bitmap and clears both references, which the
     * null checks in render and setImageData rely on.
     */
    private void imageRecycle() {
        if (image != null) {
            image.recycle();
            image = null;
        }
        if (drawable != null) {
            drawable.getBitmap().recycle();
            drawable = null;
        }
    }

}
