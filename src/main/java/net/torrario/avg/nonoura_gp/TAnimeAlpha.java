/*
 * Fades alpha along the TAnime timeline, storing one alpha value per keyframe.
 */
package net.torrario.avg.nonoura_gp;

public class TAnimeAlpha extends TAnime {
	public TAnimeAlpha() {
		initialize();
	}

	int[] alpha;

	@Override
	protected void initialize() {
		super.initialize();
		alpha = new int[10];
	}

	@Override
	public void actionEnd() {
		initialize();
	}

	public int getAlpha(int count) {
		return alpha[count];
	}

	/**
	 * Linear integer interpolation inside segment action_cnt: alpha 0 to 255 over times 0 and
	 * 1000, 500 ms after start, gives 255*500/1000 = 127.
	 */
	public int nextAlpha(long curtime) {
		int ret = alpha[action_cnt];
		long passedtime = curtime - starttime - time[action_cnt];
		ret = (int) (ret + ((alpha[action_cnt + 1] - alpha[action_cnt])
				* passedtime / (time[action_cnt + 1] - time[action_cnt])));
		return ret;
	}

	public void alphaCommandSet(int i, int t) {
		alpha[action_end] = i;
		if (action_end != 0)
			time[action_end] = t + time[action_end - 1];
		else
			time[action_end] = t;
		action_end++;
		actionflg = WAIT; // アニメーションスタック待機状態でセット
	}

	public int nextAlpha() {
		return getAlpha(action_cnt + 1);
	}
}
