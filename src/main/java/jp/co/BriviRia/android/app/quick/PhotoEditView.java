/*
 * Lets the user position a photo under a frame overlay and produces the composed image for saving.
 * The transform lives in offsetX, offsetY, scale and rotation. Touches, rotateImage, snapRotation
 * and the zoom methods change it, and updateMatrix turns it into imageMatrix, which onDraw uses
 * before painting the overlay over the whole view. setImage loads and sizes the photo, then
 * fitToView sets the starting transform and records it in the saved fields that hasChanged and
 * getSaveImg compare against.
 */
package jp.co.BriviRia.android.app.quick;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class PhotoEditView extends View implements View.OnTouchListener {
	/**
	 * While true, onTouch ignores every event; set through setSaveTime.
	 */
	private boolean saving;
	private Context context;
	// viewに表示されるbitmap
	private Bitmap photo;
	// スナップショット
	private Bitmap snapshot;
	// オーバーレイ画像
	private Bitmap overlayBitmap;
	private static int[] overlayIds;
	/**
	 * Position in overlayIds; getSaveImg rotates its result when this is 10 or less.
	 */
	private int overlayIndex;
	private Paint imagePaint;
	private Paint overlayPaint;
	// 画像の幅と高さ
	private float imageWidth;
	private float imageHeight;
	private float screenWidth;
	private float screenHeight;
	private float viewWidth;
	private float viewHeight;
	// 輝度係数
	private float lumaRed;
	private float lumaGreen;
	private float lumaBlue;
	// ドロー用オーバーレイレクト
	private RectF overlayRect;

	// 初期配置時の各値
	private float savedOffsetX;
	private float savedOffsetY;
	private float savedScale;
	private float savedRotation;
	// MotionEvent判定時の各値
	private float touchDownX;
	private float touchDownY;
	private float startScale;
	private float startDistance;
	private float startOffsetX;
	private float startOffsetY;
	// ピンチセンター
	private float pinchCenterX;
	private float pinchCenterY;
	// 逆行列でマッピングする座標
	private float[] mapPoint;
	// 逆行列
	private Matrix inverseMatrix;
	// 明るさ調整用
	private ColorMatrix brightMatrix;
	private ColorMatrix colorMatrix;
	private ColorMatrixColorFilter colorFilter;

	// 画像のX位置
	private float offsetX = 0.0f;
	// 画像のY位置
	private float offsetY = 0.0f;
	// 画像の倍の量(拡大、縮小)
	private float scale = 1.0f;
	// 回転判定用
	private float lastAngle;
	// 回転の角度
	private float rotation = 0.0f;
	private Matrix imageMatrix;
	// タッチダウンフラグ
	private boolean dragging = true;
	/**
	 * initPaints must run before setImage, because fitToView calls updateMatrix, which does
	 * nothing while imageMatrix is null.
	 */
	public PhotoEditView(Context context, Uri uri, int overId) {
		super(context);

		this.setOnTouchListener(this);
		this.context = context;

		// View サイズの取得
		Resources resource = context.getResources();
		SharedPreferences pref = context.getSharedPreferences(
				resource.getString(R.string.setting_file), Context.MODE_PRIVATE);
		// Screen and view sizes read the same two preference keys, each defaulting to 300, so both
		// pairs hold equal values.
		screenWidth = pref.getInt(resource.getString(R.string.set_view_width),
				300);
		screenHeight = pref.getInt(resource.getString(R.string.set_view_height),
				300);
		viewWidth = pref.getInt(resource.getString(R.string.set_view_width),
				300);
		viewHeight = pref.getInt(resource.getString(R.string.set_view_height),
				300);

		initPaints();

		// オーバーレイ画像
		overlayIds = BitmapUtils.getResourceIdsFromTypedArray(
				context.getResources(), R.array.overlay_img);
		overlayBitmap = BitmapFactory.decodeResource(context.getResources(),
				overlayIds[overId]);
		overlayIndex = overId;
		overlayRect = new RectF(0, 0, viewWidth, viewHeight);

		setImage(uri);
	}

	/**
	 * Returns the change in angle of the line from pointer 0 to pointer 1 since the last call,
	 * wrapped into -180..180; for example, 170 then -170 gives -340, corrected to +20. A lastAngle
	 * of exactly 0 counts as unset, so the first call after a reset returns 0.
	 */
	private float getRotationDelta(MotionEvent event) {
		float deltaX = event.getX(1) - event.getX(0);
		float deltaY = event.getY(1) - event.getY(0);

		float currentAngle = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));

		if (lastAngle == 0)
			lastAngle = currentAngle;

		float rotationDelta = currentAngle - lastAngle;

		if (rotationDelta < -180)
			rotationDelta += 360;
		else if (rotationDelta > 180)
			rotationDelta -= 360;

		lastAngle = currentAngle;

		return rotationDelta;
	}

	/**
	 * bitmapを安全にrecyclする
	 */
	private void recycleBitmap(Bitmap bitmap) {

		try {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception ignored) {
		}
	}

	private void initPaints() {
		// 画像？の回転用行列
		imageMatrix = new Matrix();
		lastAngle = rotation;

		mapPoint = new float[] { 0, 0 };

		inverseMatrix = new Matrix();

		imagePaint = new Paint(Paint.DITHER_FLAG);
		overlayPaint = new Paint(Paint.DITHER_FLAG);
		imagePaint.setFilterBitmap(true);
		overlayPaint.setFilterBitmap(true);
		// Per-channel luminance weights; with saturation at 1.0 they are multiplied by 0, so the
		// matrix below is the identity.
		lumaRed = 0.212671f;
		lumaGreen = 0.71516f;
		lumaBlue = 0.072169f;
		// 係数の計算
		float saturation = 1.0f;
		float inv = 1.0f - saturation;
		float R = inv * lumaRed;
		float G = inv * lumaGreen;
		float B = inv * lumaBlue;

		// ColorMatrix
		brightMatrix = new ColorMatrix();

		// 色変更用のColorMatrix
		colorMatrix = new ColorMatrix();

		colorMatrix.set(new float[] { R + saturation, G, B, 0, 0, R, G
				+ saturation, B, 0, 0, R, G, B + saturation, 0, 0, 0, 0, 0, 1,
				0 });

		colorFilter = new ColorMatrixColorFilter(colorMatrix);
		imagePaint.setColorFilter(colorFilter);
	}

	/**
	 * 画像が９０度単位で回転しているかどうか判定
	 */
	private boolean isAxisAligned() {
		// The float remainder keeps its sign, so -90 and 270 both count as aligned.
		return rotation % 90.0f == 0.0f;
	}

	/**
	 * 画像が変更されているかどうか判定
	 */
	private boolean hasChanged() {
		return rotation != savedRotation || scale != savedScale
				|| offsetX != savedOffsetX || offsetY != savedOffsetY;
	}

	// 画像のmatrixの更新
	private void updateMatrix() {

		if (imageMatrix != null) {
			// 行列のリセット
			imageMatrix.reset();
			// Applied to a point, the matrix scales, then rotates about the centre of the scaled
			// image, then translates by the offset.
			imageMatrix.preRotate(rotation, imageWidth * scale / 2.0F,
					imageHeight * scale / 2.0F);
			imageMatrix.preScale(scale, scale);
			imageMatrix.postTranslate(offsetX, offsetY);
		}
	}

	/**
	 * Viewのスナップショット画像を取得
	 */
	private Bitmap getViewSS() {
		System.gc();
		// 何もない時
		Bitmap ret = null;
		setDrawingCacheEnabled(true);
		Bitmap temp = getDrawingCache();

		// Widths under 980 are doubled, e.g. 720x960 becomes 1440x1920, and wider captures are
		// copied at the same size. temp is recycled only when the copy is a different object.
		if (temp != null) {
			// スナップ画像の解放
			recycleBitmap(snapshot);

			// スナップショットのbitmap
			if (temp.getWidth() < 980) {

				snapshot = Bitmap.createScaledBitmap(temp,
						temp.getWidth() * 2, temp.getHeight() * 2, true);
			} else {
				snapshot = Bitmap.createScaledBitmap(temp, temp.getWidth(),
						temp.getHeight(), true);
			}
			setDrawingCacheEnabled(false);
			if (temp.hashCode() != snapshot.hashCode()) {
				recycleBitmap(temp);
			}
			ret = snapshot;
		}
		return ret;
	}
	private void resetTransform() {
		scale = 1.0f;
		rotation = 0.0f;
		offsetX = 0;
		offsetY = 0;
	}
	/**
	 * Landscape photos are turned 90 degrees, and scale is the larger ratio so the photo covers
	 * the view. Example: a 1000x750 photo in a 600x800 view gives scale 0.8 and offsets -100 and
	 * 100; rotating about (400, 300) then centres it at (300, 400).
	 */
	private void fitToView() {


		imageWidth = photo.getWidth();
		imageHeight = photo.getHeight();

		if (imageWidth > imageHeight) {
			rotation = 90;
			scale = Math.max(viewHeight / imageWidth, viewWidth
					/ imageHeight);
		} else {
			rotation = 0;
			scale = Math.max(viewWidth / imageWidth, viewHeight
					/ imageHeight);
		}
		offsetX = (viewWidth - imageWidth * scale) / 2.0f;
		offsetY = (viewHeight - imageHeight * scale) / 2.0f;

		savedRotation = rotation;
		savedScale = scale;
		savedOffsetX = offsetX;
		savedOffsetY = offsetY;

		updateMatrix();
		invalidate();
	}

	/**
	 * イメージのセット
	 * 
	 * @param newUri
	 */
	private void setImage(Uri newUri) {
		float specSize;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			specSize = 2400.0f;
		} else {
			specSize = 3000.0f;
		}
		// 使用可能ヒープの40%に収まるまでサイズを縮める
		float heapSize;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		int heapmax = activityManager.getMemoryClass();
		// heapmax is the memory class in megabytes, and the integer arithmetic yields 40 percent
		// of it in bytes, so 64 gives 26,843,520. The loop cuts specSize by 10 percent until its
		// square times 32 fits, so 3000 falls to about 847 after twelve steps.
		heapSize = heapmax * 1024 * 1024 / 100 * 40;
		while (specSize * specSize * 4 * 8 > heapSize) {

			specSize *= 0.9f;
		}

		// 既存のbitmapを解放
		recycleBitmap(photo);
		lastAngle = rotation;

		mapPoint = new float[] { 0, 0 };

		inverseMatrix = new Matrix();

		// 回転判定をして回転した状態でbitmapを取得

		photo = BitmapUtils.loadRotatedBitmap(context,
				newUri, specSize);

		// 指定サイズを下回る場合は拡大する
		if (photo != null) {
			imageWidth = photo.getWidth();
			imageHeight = photo.getHeight();
			// The upscale target is capped at 640 or 740 and never exceeds the heap-limited
			// specSize.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (specSize > 640.0f) {
					specSize = 640.0f;
				}
			} else {
				if (specSize > 740.0f) {
					specSize = 740.0f;
				}
			}
			// The larger ratio is the short side's, so the short side reaches specSize; 400x300
			// with 740 gives about 986x740.
			if (Math.max(imageWidth, imageHeight) < specSize) {
				float maxLen = specSize
						/ Math.max(imageWidth, imageHeight);
				float minLen = specSize
						/ Math.min(imageWidth, imageHeight);
				maxLen = Math.max(maxLen, minLen);
				Bitmap decoded = photo;
				photo = Bitmap.createScaledBitmap(photo,
						(int) (imageWidth * maxLen),
						(int) (imageHeight * maxLen), true);
				recycleBitmap(decoded);
			}
			// When loading returns null, fitToView is skipped and the transform stays as it was.
			fitToView();
		}
	}

	/**
	 * 移動の初期化化するときの縦と横の判定
	 * 
	 * @param isHorizontal
	 */
	private void setMoveDefType(boolean isHorizontal) {
		// isHorizontal means rotation is a multiple of 180, so the photo's width lies along the
		// view width; otherwise width and height swap in the cover ratio.
		if (isHorizontal) {
			scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
			offsetX = (viewWidth - imageWidth * scale) / 2.0f;
			offsetY = (viewHeight - imageHeight * scale) / 2.0f;
		} else {
			scale = Math.max(viewHeight / imageWidth, viewWidth / imageHeight);
			offsetX = (viewWidth - imageWidth * scale) / 2.0f;
			offsetY = (viewHeight - imageHeight * scale) / 2.0f;
		}
	}

	/**
	 * 画像を回転（約90度）
	 */
	public void rotateImage() {
		// Whole turns reset to 0. An aligned angle advances by 90, and any other snaps to a
		// multiple of 90, with remainders up to 45 going down: 130 becomes 90 and 140 becomes 180.
		// A negative remainder is subtracted too, so -60 becomes 0.
		if (rotation % 360.0f == 0.0f)
			rotation = 0.0f;

		if (isAxisAligned()) {
			rotation += 90.0f;
		} else {
			float angle = rotation % 90.0f;
			if (angle > 45.0f) {
				rotation += 90.0f - angle;
			} else {
				rotation -= angle;
			}
		}
		updateMatrix();
		invalidate();
	}

	/**
	 * オーバーレイをセット
	 * 
	 * @param overId
	 */
	public void setOverlay(int overId) {
		recycleBitmap(overlayBitmap);
		System.gc();
		overlayBitmap = BitmapFactory.decodeResource(context.getResources(),
				overlayIds[overId]);
		overlayIndex = overId;
	}

	/**
	 * Imageを置き換え
	 * 
	 * @param newUri
	 */
	public void replaceImage(Uri newUri) {
		recycleBitmap(photo);
		System.gc();
		resetTransform();
		setImage(newUri);
		invalidate();
	}

	/**
	 * 回転スナップ(90度ごと)
	 */
	public void snapRotation() {
		if (!isAxisAligned()) {
			float angle = rotation % 90.0f;

			if (angle > 45.0f) {
				rotation += 90.0f - angle;
			} else {
				rotation -= angle;
			}
		}

		// After snapping, a cover scale and centred offsets are recomputed for the new
		// orientation, discarding any drag or zoom.
		boolean isHorizontal = rotation % 180.0f == 0.0f;
		setMoveDefType(isHorizontal);

		updateMatrix();

		invalidate();
	}

	/**
	 * 解放処理
	 */
	public void release() {
		recycleBitmap(photo);
		recycleBitmap(snapshot);
		recycleBitmap(overlayBitmap);
		context = null;
		mapPoint = null;
		imageMatrix = null;
		inverseMatrix = null;
	}

	/**
	 * 保存用処理
	 */
	public Bitmap getSaveImg() {
		Bitmap ret;
		// An OutOfMemoryError anywhere in the full render falls back to a view snapshot.
		try {
			// An untouched photo smaller than the view is saved as a snapshot of the view instead
			// of a re-render.
			if (!hasChanged() && Math.max(imageWidth, imageHeight) < Math.max(viewWidth, viewHeight)) {

				ret = getViewSS();
				return ret;
			} else {
				Log.e("GraffitiView", "GraffitiView get createBitmap mImage");
				// Output is the view size divided by savedScale, so a 600x800 view with savedScale
				// 0.8 gives 750x1000. The screen transform is replayed in that space, with ratio
				// scale over savedScale and offsets divided by savedScale.
				ret = Bitmap.createBitmap(Math.round(viewWidth / savedScale), Math.round(viewHeight / savedScale),
						Bitmap.Config.ARGB_8888);

				// Bitmap焼き付け用のCanvas作成
				Canvas c = new Canvas(ret);
				// matrixの作成
				Matrix drawM = new Matrix();
				float ratio = scale / savedScale;
				drawM.preRotate(rotation,(imageWidth*ratio/2.0f),(imageHeight*ratio/2.0f ));
				drawM.preScale(ratio, ratio);
				drawM.postTranslate(offsetX / savedScale, offsetY / savedScale);
				c.drawBitmap(photo, drawM, imagePaint);

				float left = 0;
				float top = 0;
				float right = ret.getWidth();
				float bottom = ret.getHeight();
				RectF ovr = new RectF(left, top, right, bottom);
				c.drawBitmap(overlayBitmap, null, ovr, overlayPaint);

				// オーバーレイを作成した画像を取得
				// 縦フレーム(インデックス10まで)の時は-90度回転
				if (overlayIndex <= 10) {
					try {
						 // preRotate(-90) sends (x, y) to (y, -x), and translating by the old
						 // width W gives (y, W - x), swapping width and height. If memory runs out
						 // here, the unrotated image is returned.
						 Bitmap rotatedImage = Bitmap.createBitmap(ret.getHeight(), ret.getWidth(), Bitmap.Config.ARGB_8888);
						 Matrix saveMatrix = new Matrix();
						 saveMatrix.reset();
						 saveMatrix.preRotate(-90);
						 saveMatrix.postTranslate(0, rotatedImage.getHeight());
						 c = new Canvas(rotatedImage);
						 c.drawBitmap(ret, saveMatrix, overlayPaint);
						 ret.recycle();
						 ret = rotatedImage;
						} catch(OutOfMemoryError e)
						{
						}
				}
			}
		} catch (OutOfMemoryError e) {
			// メモリ不足時にsnapshotを撮影処理(データ容量が軽くなる)を使用
			ret = getViewSS();
		}
		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		if (photo != null) {
		canvas.drawBitmap(photo, imageMatrix, imagePaint);
		}
		if (overlayBitmap != null) {
			// オーバーレイ画像の追加
			canvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension((int) viewWidth, (int) viewHeight);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouch(View view, MotionEvent me) {
		if (saving == false) {
			final int action = me.getActionMasked();
			float x;
			float y;
			// the number of pointers on the screen
			final int count = me.getPointerCount();
			float deltaX;
			float deltaY;
			float dist;

			final int index = me.getActionIndex();

			float xPinch;
			float yPinch;

			if (count == 1) {
				x = me.getX();
				y = me.getY();
			} else {
				x = 0;
				y = 0;
			}

			if (count == 1) {

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					dragging = true;
					touchDownX = me.getX();
					touchDownY = me.getY();
					// Offset is kept relative to the finger: offset 100 touched at 300 gives -200,
					// and a move to 350 puts the photo at 150.
					startOffsetX = offsetX - touchDownX;
					startOffsetY = offsetY - touchDownY;
					invalidate();
					break;

				case MotionEvent.ACTION_MOVE:
					// ドラッグ移動
					if (dragging) {
						offsetX = touchDownX - (touchDownX - x) + startOffsetX;
						offsetY = touchDownY - (touchDownY - y) + startOffsetY;

						updateMatrix();
						invalidate();
					}
					break;

				case MotionEvent.ACTION_UP:
					invalidate();
					break;
				}
			}

			// ピンチズーム
			if (count == 2) {
				// Two fingers end dragging, so the finger left after a lift moves nothing until a
				// new ACTION_DOWN.
				dragging = false;
				deltaX = me.getX(0) - me.getX(1);
				deltaY = me.getY(0) - me.getY(1);
				dist = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				pinchCenterX = (me.getX(0) + me.getX(1)) / 2.0f;
				pinchCenterY = (me.getY(0) + me.getY(1)) / 2.0f;

				switch (action) {

				case MotionEvent.ACTION_POINTER_DOWN:
					touchDownX = (me.getX(0) + me.getX(1)) / 2.0f;
					touchDownY = (me.getY(0) + me.getY(1)) / 2.0f;
					startScale = scale;
					startDistance = dist;
					startOffsetX = offsetX - touchDownX;
					startOffsetY = offsetY - touchDownY;
					invalidate();
					break;

				case MotionEvent.ACTION_MOVE:

					if (dist > 0f && startDistance > 0f) {
						float result = dist / startDistance;
						scale = startScale * result;
						// xPinch reduces to the current midpoint, so the photo point under the
						// starting midpoint follows it while scaling; startOffsetX -200 with the
						// distance doubled and the midpoint at 300 gives offsetX -100.
						xPinch = touchDownX - (touchDownX - pinchCenterX);
						yPinch = touchDownY - (touchDownY - pinchCenterY);
						offsetX = xPinch + startOffsetX * result;
						offsetY = yPinch + startOffsetY * result;
					}
					// Rotation follows the finger angle even when the distance test above fails.
					rotation += getRotationDelta(me);
					updateMatrix();
					invalidate();
					break;

				case MotionEvent.ACTION_POINTER_UP: {
					// 1 - index picks the pointer still down, and resetting lastAngle makes the
					// next two-finger move start with a zero rotation delta.
					touchDownX = me.getX(1 - index) - offsetX;
					touchDownY = me.getY(1 - index) - offsetY;
					lastAngle = 0;
					imageMatrix.invert(inverseMatrix);
					inverseMatrix.mapPoints(mapPoint);
					invalidate();
				}
					break;

				}
			}
		}
		return true;
	}

	/**
	 * bright sits in each colour row's alpha column, so each channel gains bright times the
	 * pixel's alpha; for an opaque pixel, 0.2 adds 51. This filter replaces the one from
	 * initPaints.
	 */
	public void setBrightPaint(float bright) {
		// 係数の計算
		float saturation = 1.0f;
		float inv = 1.0f - saturation;
		float R = inv * lumaRed;
		float G = inv * lumaGreen;
		float B = inv * lumaBlue;

		brightMatrix.reset();

		brightMatrix.set(new float[] { R + saturation, G, B, bright, 0, R, G
				+ saturation, B, bright, 0, R, G, B + saturation, bright, 0, 0,
				0, 0, 1, 0 });

		colorFilter = new ColorMatrixColorFilter(brightMatrix);
		imagePaint.setColorFilter(colorFilter);
		invalidate();
	}
	/**
	 * フレームぴったりにセットする
	 * 
	 * @param rate
	 */
	public void setMoveMarign(float rate) {
		if (!isAxisAligned()) {
			rotation = savedRotation;
		}
		// Fits the whole photo inside the screen size with the smaller ratio and centres it. It
		// then multiplies the scale by rate and shifts the offsets by half the growth, which keeps
		// the centre fixed.
		scale = Math.min(screenWidth / imageWidth, screenHeight / imageHeight);

		offsetX = (viewWidth - imageWidth * scale) / 2.0f;
		offsetY = (viewHeight - imageHeight * scale) / 2.0f;

		float w = imageWidth * scale;
		float h = imageHeight * scale;

		scale *= rate;
		offsetX -= (imageWidth * scale - w) / 2.0f;
		offsetY -= (imageHeight * scale - h) / 2.0f;

		updateMatrix();

		invalidate();
	}
	/**
	 * 拡大・縮小(スライダー用)
	 * 
	 * @param rate
	 */
	public void setMoveZoom(float rate) {
		// Keeps the centre fixed while scaling: width 1000 at scale 0.8 with rate 1.25 grows from
		// 800 to 1000, so offsetX drops by 100. Repeated calls compound.
		float w = imageWidth * scale;
		float h = imageHeight * scale;

		scale *= rate;
		offsetX -= (imageWidth * scale - w) / 2.0f;
		offsetY -= (imageHeight * scale - h) / 2.0f;

		updateMatrix();

		invalidate();

	}
	public void setSaveTime(boolean flg) {
		saving = flg;
	}
}
