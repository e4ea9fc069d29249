/*
 * Moves a point along the TAnime timeline, storing x and y per keyframe and interpolating both
 * linearly within the current segment.
 */
package net.torrario.avg.nonoura_gp;

public class TAnimeMove extends TAnime {
	public TAnimeMove() {
		initialize();
	}

	int[] xpos;
	int[] ypos;

	@Override
	protected void initialize() {
		super.initialize();
		xpos = new int[10];
		ypos = new int[10];
	}

	@Override
	public void actionEnd() {
		initialize();
	}

	public int getXpos(int count) {
		return xpos[count];
	}

	public int getYpos(int count) {
		return ypos[count];
	}

	/**
	 * Integer interpolation: x 0 to 100 over times 0 and 400, 100 ms after start, gives
	 * 100*100/400 = 25; equal segment times divide by zero.
	 */
	public int nextmoveX(long curtime) {
		int ret;
		ret = xpos[action_cnt];
		long passedtime = curtime - starttime - time[action_cnt];
		ret = (int) (ret + ((xpos[action_cnt + 1] - xpos[action_cnt])
				* passedtime / (time[action_cnt + 1] - time[action_cnt])));
		return ret;
	}

	public int nextmoveY(long curtime) {
		int ret;
		ret = ypos[action_cnt];
		long passedtime = curtime - starttime - time[action_cnt];
		ret = (int) (ret + ((ypos[action_cnt + 1] - ypos[action_cnt])
				* passedtime / (time[action_cnt + 1] - time[action_cnt])));
		return ret;
	}

	@Override
	public void moveCommandSet(int x, int y, int t) {
		xpos[action_end] = x;
		ypos[action_end] = y;
		if (action_end != 0)
			time[action_end] = t + time[action_end - 1];
		else
			time[action_end] = t;
		action_end++;
		actionflg = WAIT; // アニメーションスタック待機状態でセット
	}

	public int nextXpos() {
		return getXpos(action_cnt + 1);
	}

	public int nextYpos() {
		return getYpos(action_cnt + 1);
	}
}
