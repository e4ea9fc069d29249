/*
 * Shows album rows as thumbnails with a count of seen pages. Tapping an open row fills pages with
 * that row's seen images and shows them one by one in a full-surface view on the same frame
 * layout. Tapping the view steps forward, and stepping past the last image, pressing back or
 * hiding the list removes the view. A row's open state is worked out from album flags each time it
 * is needed, so it is never cached.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * CG モード。アルバムの行ごとに見た絵のサムネイルを並べ、タップで見た絵を順に全画面で見せる
 */
public class TCGMode extends TListOverlay {
	private static final String MaskPartsFileName = "thum_mask";

	private ImageView pageView;
	private String imagePath = "bg/";
	private String imageExt = ".jpg";
	private List<String> pages = new ArrayList<String>();
	private int page;

	TCGMode(Context context, FrameLayout frameLayout, TScreenStatus tss) {
		super(context, frameLayout, tss);
		setAdapter(new CGAdapter());
		// 画像のフォルダと拡張子は回想モードと同じ
		if (avg.settings.packDataType == 2 || avg.settings.packDataType == 3)
			imagePath = "ev/";
		if (avg.settings.fileExtIsImg)
			imageExt = ".img";

		pageView = new ImageView(context);
		// The page view covers the scaled surface, and FIT_XY stretches each image to fill it.
		pageView.setLayoutParams(surfaceParams(tss));
		pageView.setScaleType(ImageView.ScaleType.FIT_XY);
		pageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextPage();
			}
		});
	}

	void onItemClick(int position) {
		showPages(position);
	}

	/**
	 * 行のどれかのページのアルバムフラグが立っていれば開ける
	 */
	private boolean isOpen(int index) {
		return !getOpenPages(index).isEmpty();
	}

	private List<String> getOpenPages(int index) {
		List<String> list = new ArrayList<String>();
		// Walks the pages of a row until the file name is null, keeping only pages whose global
		// album flag is set.
		for (int p = 0; avg.albumdata.getAlbumFileName(index, p) != null; p++)
			if (avg.globaldata.flags.getAlbumFlag(avg.albumdata.getAlbumGlobalIndex(index, p)))
				list.add(avg.albumdata.getAlbumFileName(index, p));
		return list;
	}

	public void show() {
		showList();
	}

	@Override
	public void hide() {
		closePages();
		super.hide();
	}

	private void showPages(int index) {
		pages = getOpenPages(index);
		// Starting at -1 lets the nextPage call below show page 0.
		page = -1;
		frameLayout.addView(pageView);
		nextPage();
	}

	/**
	 * 次の見た絵へ。最後の次は一覧に戻る
	 */
	private void nextPage() {
		// Example: with 3 seen pages, taps move page to 0, 1 and 2; the next tap makes it 3 >= 3
		// and closes the view.
		if (++page >= pages.size()) {
			closePages();
			return;
		}
		pageView.setImageBitmap(avg.tstorage.loadImage(imagePath + pages.get(page) + imageExt));
	}

	private void closePages() {
		// Checking the parent lets this be called when the view is not shown.
		if (pageView.getParent() != null)
			frameLayout.removeView(pageView);
	}

	/**
	 * 開いている間 true、閉じたら false。戻るキーは絵を見ているときは一覧へ、一覧なら閉じる
	 */
	@Override
	public boolean tick(TKey key) {
		// While an image is shown, back only closes the image and is consumed, so the list stays
		// open.
		if (pageView.getParent() != null && key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			key.clearKeyCode();
			closePages();
		}
		return super.tick(key);
	}

	private class CGAdapter extends RowAdapter {
		public int getCount() {
			return avg.albumdata.getAlbumItemCount();
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows with no seen page cannot be tapped, so showPages always gets at least one page.
			return isOpen(position);
		}

		Bitmap getImage(int position) {
			// Locked rows show the mask image instead of a thumbnail; either image is scaled by
			// the screen magnification.
			Bitmap thumbnail = avg.tstorage.loadImage(isOpen(position)
					? imagePath + avg.albumdata.getThumFileName(position) + imageExt : MaskPartsFileName);
			return TCanvas.scalingBitmap(thumbnail, tScreenStatus.magnification);
		}

		String getText(int position) {
			if (!isOpen(position))
				return "？";
			// Example: the third row with 2 of 5 pages seen reads "CG 3  2/5".
			return "CG " + (position + 1) + "  " + getOpenPages(position).size() + "/"
					+ avg.albumdata.getAlbumPageCount(position);
		}
	}
}
