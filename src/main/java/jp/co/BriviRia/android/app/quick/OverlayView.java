/*
 * Draws one overlay image, picked by index from the overlay_img resource array and stretched over
 * a transparent view of fixed size. The decoded bitmap is held in a static field, so every
 * instance shares it, and setOverlay or release on one instance changes what all of them draw.
 */
package jp.co.BriviRia.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

public class OverlayView extends View {

	private RectF overlayRect;
	private Paint paint;
	private Context context;
	private static int[] overlayIds;
	static Bitmap overlayBitmap;
	// *****コンストラクタ******//
	public OverlayView(Context currentContext, int viewWidth, int viewHeight,int overId) {
		super(currentContext);

		this.context = currentContext;
		init(viewWidth, viewHeight,overId);
	}
	/**
	 * 初期化
	 */
	private void init(int viewWidth, int viewHeight,int overId) {

		// overId must be a valid index into this array, or the decode below throws.
		overlayIds = BitmapUtils.getResourceIdsFromTypedArray(context.getResources(), R.array.overlay_img);

		paint = new Paint();
		paint.setFilterBitmap(true);
		// オーバーレイ作成
		overlayRect = new RectF(0, 0, viewWidth, viewHeight);

		// 合成画像
		overlayBitmap = BitmapFactory.decodeResource(context.getResources(), overlayIds[overId]);
		//レイアウト設定
		this.setFocusable(true);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
		this.setLayoutParams(layoutParams);
	}

	private void recycleBitmap(Bitmap bitmap) {

		try {

			if (bitmap != null && !bitmap.isRecycled()) {

				bitmap.recycle();
			}
		} catch (Exception ignored) {
		}
	}
	public void release() {

		recycleBitmap(overlayBitmap);
		// Once context is null, setOverlay can no longer be called.
		context = null;
		System.gc();
	}


	/**
	 * オーバーレイをセット
	 * 
	 * @param overId
	 */
	public void setOverlay(int overId) {

		// The old bitmap is recycled before the new one is decoded, so the two are never held at
		// once.
		recycleBitmap(overlayBitmap);

		System.gc();

		overlayBitmap = BitmapFactory.decodeResource(context.getResources(), overlayIds[overId]);

	}

	public Bitmap getOverImg() {

		return overlayBitmap;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		if (overlayBitmap != null) {
			// オーバーレイ画像の追加
			canvas.drawBitmap(overlayBitmap, null, overlayRect, paint);
		}
	}
}
