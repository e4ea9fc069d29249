/*
 * Keyframe timeline of up to ten steps: time holds cumulative millisecond offsets from starttime,
 * appended by command setters that leave the state WAIT. actionStart records the start and sets
 * RUN. checktime reports whether the current segment is still running, countup moves to the next
 * segment and actionStackCheck tells whether one remains. actionEnd resets everything.
 */
package net.torrario.avg.nonoura_gp;

public class TAnime {

	int actionflg;
	public static final int NONE = 0;
	public static final int RUN = 1;
	public static final int WAIT = 2;
	long[] time; // 動作開始からの時間[msec]
	int action_cnt; // タイムポインタ
	int action_end;
	boolean loop;

	long starttime;

	public TAnime() {
		initialize();
	}

	protected void initialize() {
		actionflg = NONE;
		time = new long[10]; // アニメーションコマンドは10まで
		action_cnt = 0;
		action_end = 0;
		loop = false;
		starttime = 0;
	}

	// アニメ開始時刻の指定
	public void actionStart(long time) {
		starttime = time;
		setFlag(RUN);
	}

	public void actionRestart(long time) {
		starttime = time;
		action_cnt = 0;
	}

	// アニメーションの動作状態を確認するメソッド
	public int checkAction() {
		return actionflg;
	}

	// アニメの最終動作かどうかを調べる
	public boolean actionStackCheck() {
		if (action_cnt < action_end - 1)
			return true;
		else
			return false;
	}

	public void actionEnd() {
		actionflg = NONE;
		initialize();
	}

	public void loopSet(boolean loop) {
		this.loop = loop;
	}

	public boolean checktime(long curtime) { // 最終時刻より現在時刻のほうが小さい場合は
												// true
		if ((curtime - starttime) < time[action_cnt + 1])
			return true;
		else
			return false;
	}

	/**
	 * Offsets accumulate: durations 100 then 200 give times 100 and 300.
	 */
	public void moveCommandSet(int x, int y, int t) {
		if (action_end != 0)
			time[action_end] = t + time[action_end - 1];
		else
			time[action_end] = t;
		action_end++;
		actionflg = WAIT; // アニメーションスタック待機状態でセット
	}

	public void actionStop() {
		actionflg = NONE;
	}

	/**
	 * Running sum in place: dt 50 over {100, 300, 0} with action_end 2 gives {150, 450, 450}.
	 */
	public void addtime(long dt) {
		for (int i = 0; i <= action_end && i < time.length; i++) {
			dt += time[i];
			time[i] = dt;
		}
	}

	public void countup(int num) {
		action_cnt++;
	}

	public void setFlag(int flg) {
		actionflg = flg;
	}
}
