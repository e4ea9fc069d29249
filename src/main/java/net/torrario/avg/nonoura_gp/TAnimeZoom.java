/*
 * Scales along the TAnime timeline, storing one float scale per keyframe.
 */
package net.torrario.avg.nonoura_gp;

public class TAnimeZoom extends TAnime {
	/**
	 * super() already runs this initialize override, so this call only allocates the arrays again.
	 */
	public TAnimeZoom() {
		initialize();
	}

	float[] scale;

	@Override
	protected void initialize() {
		super.initialize();
		scale = new float[10];
	}

	@Override
	public void actionEnd() {
		initialize();
	}

	public float getScale(int i) {
		return scale[i];
	}

	/**
	 * Float division keeps fractions: scale 1.0 to 2.0 over times 0 and 1000, 250 ms in, gives 1.0
	 * + 1.0*0.25 = 1.25.
	 */
	public float nextZoom(long curtime) {
		float ret = scale[action_cnt];
		float passedtime = curtime - starttime - time[action_cnt];
		ret = ret
				+ ((scale[action_cnt + 1] - scale[action_cnt]) * (passedtime / (time[action_cnt + 1] - time[action_cnt])));
		return ret;
	}

	public void zoomCommandSet(float scale, int t) {
		this.scale[action_end] = scale;
		if (action_end != 0)
			time[action_end] = t + time[action_end - 1];
		else
			time[action_end] = t;
		action_end++;
		actionflg = WAIT; // アニメーションスタック待機状態でセット
	}

	public float nextScale() {
		return getScale(action_cnt + 1);
	}
}
