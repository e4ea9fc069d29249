/*
 * Plays a movie file from storage in a SurfaceView placed over the game surface, advanced by
 * tick() calls from the caller. play() adds the .dat extension; if storage lacks the file, it asks
 * THttp for it, and tick() retries play once the HTTP client is no longer busy. Otherwise a new
 * TMovieView is attached. Its surfaceCreated sets StatusCreated, and the next tick starts the
 * MediaPlayer. Completion, an I/O error or stop() releases the player into StatusPlayEnd, tick
 * then marks the view StatusToRemove, and the next call detaches it.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

public class TMovie
{
	private static final String MovieExt = ".dat";

	private Context context;
	private FrameLayout layout;
	private TScreenStatus tScreenStatus;
	private TMovieView view;
	/**
	 * Set while a download requested by play is pending; cleared by tick's retry or by stop.
	 */
	private boolean isHttp;
	/**
	 * Holds the extension, so "op" is stored as "op.dat".
	 */
	private String filename;	//HTTP ダウンロード時のファイル名

	public TMovie(Context context, FrameLayout layout, TScreenStatus tScreenStatus)
	{
		this.context = context;
		this.layout = layout;
		this.tScreenStatus = tScreenStatus;
		isHttp = false;
	}

	public void destroy()
	{
		stop();
	}

	/**
	 * Takes the name without its extension.
	 */
	public void play(String file)
	{
		filename = file + MovieExt;
		if(!((Avg)context).tstorage.checkFile(filename)){
			LogUtil.log("TMovie#play file not found:" + file);
			((Avg)context).tHttp.execute(filename, "direct");
			isHttp = true;
			return;
		}

		stop();
		// A view that play replaces is detached here, since tick() no longer holds it.
		if(view != null)
			layout.removeView(view);

		view = new TMovieView(context);

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		frameParams.leftMargin = tScreenStatus.left;
		frameParams.topMargin = tScreenStatus.top;
		view.setLayoutParams(frameParams);

		layout.addView(view);
	}

	/**
	 * Does nothing when there is no view. Otherwise the view ends in StatusToRemove and stays
	 * attached until tick or the next play removes it.
	 */
	public void stop()
	{
		if(view != null){
			view.stop();
			view.destroy();
			view.setToRemoveStatus();
			isHttp = false;
		}
	}

	public boolean tick()
	{
		// When the pending download is over and the file is still missing, it gives up and returns
		// false. Otherwise it cuts the extension off again, so "op.dat" goes back to play as "op".
		if(!((Avg)context).tHttp.isBusy() && isHttp){
			LogUtil.log("TMovie#tick:http retry");
			isHttp = false;

			if(!((Avg)context).tstorage.checkFile(filename))
				return false;
			play(filename.substring(0, filename.lastIndexOf('.')));
			return true;
		}

		// Returns false once nothing is left to show, which is the call after the view was
		// detached.
		if(view == null) return false;

		switch(view.getStatus()){
		case TMovieView.StatusNone:
			break;
		case TMovieView.StatusCreated:
			view.play(filename);
			break;
		case TMovieView.StatusPlayStart:
			break;
		case TMovieView.StatusPlayEnd:
			stop();
			break;
		case TMovieView.StatusToRemove:
			layout.removeView(view);
			view = null;
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Any state before StatusPlayEnd counts as playing, even before the player starts. From then
	 * on it asks the view, which is false once its player has been released.
	 */
	public boolean isPlaying()
	{
		if(view != null){
			if(view.getStatus() < TMovieView.StatusPlayEnd)
				return true;	//再生終了前
			else
				return view.isPlaying();
		}
		return false;
	}

	/**
	 * Its status moves from None to Created (surface ready), PlayStart (player made), PlayEnd
	 * (player released) and ToRemove (set by TMovie.stop).
	 */
	public class TMovieView extends SurfaceView implements MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
			MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
	{
		private int videoWidth;
		private int videoHeight;
		private MediaPlayer mediaPlayer;
		private SurfaceHolder holder;
		/**
		 * Playback starts only when both the prepared and size-known flags are set, since either
		 * callback may come first.
		 */
		private boolean isVideoSizeKnown = false;
		private boolean isVideoReadyToBePlayed = false;

		private int status;
		public static final int StatusNone = 0;
		public static final int StatusCreated = 1;
		public static final int StatusPlayStart = 2;
		public static final int StatusPlayEnd = 3;
		public static final int StatusToRemove = 4;

		private Context context;

		public TMovieView(Context context)
		{
			super(context);
			this.context = context;
			status = StatusNone;
			holder = getHolder();
			holder.addCallback(this);
			// The push-buffers type is what video needs on older Android versions;
			// releaseMediaPlayer returns the surface to the normal type.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void destroy()
		{
			releaseMediaPlayer();
		}

		public void setToRemoveStatus()
		{
			status = StatusToRemove;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			LogUtil.log("TSurfaceView#surfaceCreated");

			// A surface made again while the movie runs (back from the background) is handed to
			// the player, and the movie goes on instead of starting over.
			if(status == StatusNone)
				status = StatusCreated;
			else if(mediaPlayer != null)
				mediaPlayer.setDisplay(holder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			LogUtil.log("TSurfaceView#surfaceChanged");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			LogUtil.log("TSurfaceView#surfaceDestroyed");
		}

		public int getStatus()
		{
			return status;
		}

		public boolean isPlaying()
		{
			if(mediaPlayer != null)
				return mediaPlayer.isPlaying();
			return false;
		}

		/**
		 * Any earlier player is released first. An I/O error releases the new one too, which
		 * leaves the view in StatusPlayEnd.
		 */
		public void play(String file)
		{
			LogUtil.log("TSurfaceView#playVideo");
			releaseMediaPlayer();
			status = StatusPlayStart;

			try{
				String path = ((Avg)context).tstorage.storagePath + file;
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				mediaPlayer = new MediaPlayer();

				mediaPlayer.setDataSource(path);
				mediaPlayer.setDisplay(holder);
				mediaPlayer.prepare();
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				float volume = ((Avg)context).globaldata.environment.getBGMVolume();
				// The BGM volume is scaled by 1/100, so 80 gives 0.8 on both channels.
				mediaPlayer.setVolume(volume / 100.0f, volume / 100.0f);
			}
			catch(IOException e){
				e.printStackTrace();
				// Ends the movie, so that the script goes on.
				releaseMediaPlayer();
			}
		}

		public void stop()
		{
			releaseMediaPlayer();
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
		{
			LogUtil.log("TSurfaceView#onVideoSizeChanged");
			// Zero sizes are ignored and leave isVideoSizeKnown unset.
			if(width == 0 || height == 0){
				LogUtil.log("invalid video width(" + width + ") or height(" + height + ")");
				return;
			}
			isVideoSizeKnown = true;
			videoWidth = width;
			videoHeight = height;

			LogUtil.log("width:" + width + " height:" + height);

			if(isVideoReadyToBePlayed && isVideoSizeKnown){
				startVideoPlayback();
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			LogUtil.log("TSurfaceView#onPrepared");
			isVideoReadyToBePlayed = true;
			if(isVideoReadyToBePlayed && isVideoSizeKnown){
				startVideoPlayback();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			LogUtil.log("TSurfaceView#onCompletion");
			releaseMediaPlayer();
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			LogUtil.log("TSurfaceView#onBufferingUpdate");
		}

		/**
		 * Always ends in StatusPlayEnd, even with no player. doCleanUp clears the flags, so the
		 * next play waits for fresh size and prepared callbacks.
		 */
		private void releaseMediaPlayer()
		{
			LogUtil.log("TSurfaceView#releaseMediaPlayer");
			doCleanUp();
			if(mediaPlayer != null){
				LogUtil.log("TSurfaceView#releaseMediaPlayer isplay");
				if(mediaPlayer.isPlaying()){
					LogUtil.log("TSurfaceView#releaseMediaPlayer stop");
					mediaPlayer.stop();
				}

				mediaPlayer.release();
				mediaPlayer = null;
			}
			holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			status = StatusPlayEnd;
		}

		private void doCleanUp()
		{
			LogUtil.log("TSurfaceView#doCleanUp");
			videoWidth = 0;
			videoHeight = 0;
			isVideoReadyToBePlayed = false;
			isVideoSizeKnown = false;
		}

		private void startVideoPlayback()
		{
			LogUtil.log("TSurfaceView#startVideoPlayback");
			// Sizes the surface buffer to the video before starting.
			holder.setFixedSize(videoWidth, videoHeight);
			mediaPlayer.start();
		}


	}
}
