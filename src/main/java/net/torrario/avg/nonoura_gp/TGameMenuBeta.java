/*
 * Builds a centered column of buttons over the game. Each button hides the menu and then runs its
 * action, which opens save/load, config or the flowchart, sets auto or skip, hides the message
 * window, or goes back to the title. Avg opens it from tickPhase on back or menu while
 * gameMenuEnabled is true.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * ゲーム中のメニュー。スクリプト実行中に戻るキー（メニューキー）で開き、
 * セーブ・ロード・オート・スキップ・ウィンドウ消去・フローチャート・設定・タイトルへ進む
 */
public class TGameMenuBeta extends TOverlay {
	private static final int ButtonWidth = 240, ButtonHeight = 44;
	/**
	 * Both Save and Load open the save/load screen with this number of slots.
	 */
	private static final int SaveSlotCount = 6;

	TGameMenuBeta(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		super(context, frameLayout, tss);
		layout.setGravity(Gravity.CENTER);
		// タップ（クリック）を下に通さない
		layout.setClickable(true);

		addButton("Save", new Runnable() {
			public void run() {
				avg.tSaveLoad.showSave(SaveSlotCount);
			}
		});
		addButton("Load", new Runnable() {
			public void run() {
				avg.tSaveLoad.showLoad(SaveSlotCount);
			}
		});
		addButton("Auto", new Runnable() {
			public void run() {
				avg.setAutoFlag(true);
				avg.tcanvas.setIconMode(2);
			}
		});
		addButton("Skip", new Runnable() {
			public void run() {
				avg.setSkipFlag(true);
				avg.tcanvas.setIconMode(1);
			}
		});
		addButton("Window off", new Runnable() {
			public void run() {
				avg.setMesOffFlag(true);
			}
		});
		addButton("Flowchart", new Runnable() {
			public void run() {
				String scene = avg.localdata.script.getStatus().getName();
				avg.tFlowChard.showFrowChard(scene);
				avg.tFlowChard.scrollview(scene);
			}
		});
		addButton("Config", new Runnable() {
			public void run() {
				avg.tconfig.show();
			}
		});
		addButton("Title", new Runnable() {
			public void run() {
				avg.cleanScript();
				// Clears the running game first, then the next tick restarts the title menu.
				avg.setPhase(Avg.PhaseTitleStart);
			}
		});
		// No action: the click only hides the menu.
		addButton("Close", null);
	}

	private void addButton(String caption, final Runnable action) {
		Button button = new Button(avg);
		button.setText(caption);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The menu is hidden before the action runs, so a screen the action opens is not
				// covered by the menu.
				hide();
				if (action != null)
					action.run();
			}
		});
		layout.addView(button, new LinearLayout.LayoutParams(ButtonWidth, ButtonHeight));
	}

	public void show() {
		showLayout();
	}

	/**
	 * メニューか、メニューから開いた画面が出ている間 true
	 */
	public boolean isBusy() {
		// The menu and the screens it opens all count, so callers can treat the game as paused
		// while any of them is shown.
		return getVisible() || avg.tSaveLoad.getVisible() || avg.tconfig.getVisible() || avg.tFlowChard.getVisible();
	}
}
