/*
 * Plays sound on six channels, each holding at most one MediaPlayer in players[ch]. Channel 0 is
 * the BGM, 1 to 4 are SE, and 5 is voice. play() always releases the channel's old player first,
 * then opens the file from a raw resource, from downloaded storage or from assets. Volumes are
 * stored in the global environment settings: setVolume writes the setting and also applies it to
 * any live player. The fading stop() schedules its steps on a Handler and checks each time that
 * the channel still holds the same player.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

/**
 * 6 チャンネルのサウンド再生。0: BGM, 1-4: SE, 5: ボイス
 */
public class TMediaPlayer {
	private static final int ChannelCount = 6, ChannelVoice = 5;
	private static final int FadeSteps = 10;

	private Avg avg;
	MediaPlayer[] players = new MediaPlayer[ChannelCount];
	private int[] counts = new int[ChannelCount];
	private Handler handler = new Handler();

	TMediaPlayer(Context context) {
		avg = (Avg)context;
	}

	/**
	 * file を再生する。loop が true か count が 0 なら繰り返し、それ以外は count 回再生する
	 */
	public void play(final int ch, String file, boolean loop, int count) {
		// Releasing first means play(ch, null, ...) works as a plain stop-and-release of the
		// channel.
		stop(ch, true);
		if (file == null)
			return;
		MediaPlayer player = new MediaPlayer();
		try {
			// A ".resogg" name is looked up as a raw resource named without the suffix. Otherwise
			// a downloaded file under storagePath is preferred over the asset of the same path.
			if (file.endsWith(".resogg")) {
				String name = file.substring(0, file.length() - ".resogg".length());
				int id = avg.getResources().getIdentifier(name, "raw", avg.getPackageName());
				setDataSource(player, avg.getResources().openRawResourceFd(id));
			} else if (new File(avg.tstorage.storagePath + file).isFile()) {
				player.setDataSource(avg.tstorage.storagePath + file);
			} else {
				setDataSource(player, avg.getAssets().openFd(file));
			}
			counts[ch] = count;
			// The completion listener only runs when looping is off. With count 3, completions
			// lower the count to 2 and then 1, restarting each time, and at 0 playback stops,
			// giving three plays in all.
			player.setLooping(loop || count == 0);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (--counts[ch] > 0)
						mp.start();
				}
			});
			player.prepare();
			players[ch] = player;
			// This runs after players[ch] is assigned, because setPlayerVolume only touches the
			// player stored in the array.
			setPlayerVolume(ch, getVolume(ch));
			player.start();
		} catch (IOException | RuntimeException e) {
			LogUtil.log("TMediaPlayer#play " + file + ":" + e);
			player.release();
			players[ch] = null;
		}
	}

	/**
	 * The descriptor is closed after setDataSource has taken it.
	 */
	private void setDataSource(MediaPlayer player, AssetFileDescriptor afd) throws IOException {
		player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
	}

	/**
	 * ダウンロード済みのファイルを再生する
	 */
	public void play2(int ch, String file, boolean loop, int count) {
		play(ch, file, loop, count);
	}

	public void stop(int ch, boolean release) {
		MediaPlayer player = players[ch];
		if (player == null)
			return;
		if (player.isPlaying())
			player.stop();
		if (release) {
			player.release();
			players[ch] = null;
		}
	}

	/**
	 * fadeMs かけて音量を下げてから止める
	 */
	public void stop(final int ch, int fadeMs) {
		// The volume is read once here, so volume changes made during the fade do not apply to it.
		final MediaPlayer player = players[ch];
		if (player == null)
			return;
		final float volume = getVolume(ch) / 100.0f;
		for (int i = 1; i <= FadeSteps; i++) {
			final int step = i;
			handler.postDelayed(new Runnable() {
				public void run() {
					// If play() or another stop has replaced or cleared the channel since the fade
					// began, the remaining steps do nothing.
					if (players[ch] != player)
						return;
					if (step < FadeSteps) {
						// Example: with fadeMs 1000 and volume 80, step 1 at 100 ms sets 0.72 and
						// step 9 at 900 ms sets 0.08. Step 10 at 1000 ms stops and releases the
						// player.
						float v = volume * (FadeSteps - step) / FadeSteps;
						player.setVolume(v, v);
					} else {
						stop(ch, true);
					}
				}
			}, (long)fadeMs * i / FadeSteps);
		}
	}

	public void stopall(boolean release) {
		for (int i = 0; i < ChannelCount; i++)
			stop(i, release);
	}

	public boolean isPlaying(int ch) {
		return players[ch] != null && players[ch].isPlaying();
	}

	public void playVoice(String name) {
		play(ChannelVoice, TScript.VoicePath + "/" + name + TScript.VoiceExt, false, 1);
	}

	public boolean isPlayingVoice() {
		return isPlaying(ChannelVoice);
	}

	public void stopVoice(boolean release) {
		stop(ChannelVoice, release);
	}

	/**
	 * 音量 (0-100) を設定して環境設定に記録する
	 */
	public void setVolume(int ch, int vol) {
		// All four SE channels share one SE volume setting, so setting channel 3 also changes the
		// volume that channels 1, 2 and 4 will get on their next play.
		if (ch == 0)
			avg.globaldata.environment.setBGMVolume(vol);
		else if (ch == ChannelVoice)
			avg.globaldata.environment.setVoiceVolume(vol);
		else
			avg.globaldata.environment.setSEVolume(vol);
		setPlayerVolume(ch, vol);
	}

	private int getVolume(int ch) {
		if (ch == 0)
			return avg.globaldata.environment.getBGMVolume();
		if (ch == ChannelVoice)
			return avg.globaldata.environment.getVoiceVolume();
		return avg.globaldata.environment.getSEVolume();
	}

	private void setPlayerVolume(int ch, int vol) {
		if (players[ch] != null)
			players[ch].setVolume(vol / 100.0f, vol / 100.0f);
	}
}
