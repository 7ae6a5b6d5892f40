/*
 * Picture callback for the camera activity: it decodes the captured bytes, mirrors front-camera
 * shots and draws the current overlay bitmap over the photo into a new ARGB bitmap. That bitmap is
 * shown in the after-preview image view, turned to fit the preview, and then a copy rotated by the
 * device roll is saved, with the result stored in saved. It reads and writes several
 * camera-activity fields and uses its recycleBitmap, saveBitmap and backToPreview.
 */
package jp.co.BriviRia.android.app.quick;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

/** Camera.PictureCallback */
class PhotoTakenCallback implements Camera.PictureCallback {

	final ACamera cameraActivity;

	PhotoTakenCallback(ACamera ac) {
		super();
		cameraActivity = ac;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap orgImage = null;
		Bitmap overlayImage = null;
		Bitmap afterPreviewBitmap = null;
		int rotate = 0;
		// Any failure drops the shot and returns to the preview; with null data only capturing is reset.
		try {
			if (data == null) {
				cameraActivity.capturing = false;
			} else {
				cameraActivity.findViewById(R.id.camera_for_sns).setVisibility(View.VISIBLE);
				System.gc();
				// The live preview is stopped so the composed still can take its place on screen.
				cameraActivity.camera.stopPreview();
				orgImage = BitmapFactory.decodeByteArray(data, 0, data.length);
				int width = orgImage.getWidth();
				int height = orgImage.getHeight();
				Matrix matrix;
				if(cameraActivity.sensorManager != null) {
					try {
						// The roll angle kept up to date by SensorOrientationListener is read at
						// shot time; without a sensor manager it counts as 0.
						rotate = (int) Math.floor(Math.toDegrees(cameraActivity.orientationValues[2]));
					} catch (Exception e) {
						rotate = 0;
					}
				} else {
					rotate = 0;
				}
				
				matrix = new Matrix();
				if (cameraActivity.isFrontCamera) {
					// Front-side camera: mirror orgImage horizontally
					matrix.preScale(-1, 1);
					afterPreviewBitmap = orgImage;
					orgImage = Bitmap.createBitmap(afterPreviewBitmap, 0, 0,
						afterPreviewBitmap.getWidth(),
						afterPreviewBitmap.getHeight(), matrix, true);
				}
				// Landscape to Portrait : -90 degree 
				matrix.setRotate(-90);

				overlayImage = OverlayView.overlayBitmap;
				// The overlay is scaled to the photo's size first, so the rotated copy below can
				// use the photo's width and height.
				if (overlayImage.getWidth() != orgImage.getWidth()
					|| overlayImage.getHeight() != orgImage.getHeight()) {
					overlayImage = Bitmap.createScaledBitmap(
							overlayImage, orgImage.getWidth(), orgImage.getHeight(), true);
				}
				// Rotate overlayImage by -90 degrees.
				// The -90 rotation swaps the overlay's width and height, and drawing into rect
				// stretches it back to the photo's size.
				overlayImage = Bitmap.createBitmap(overlayImage, 0, 0, orgImage.getWidth(), 
						orgImage.getHeight(), matrix, true);

				System.gc();
				// The previous result bitmap is recycled before the field is replaced.
				cameraActivity.recycleBitmap(cameraActivity.afterPreviewBitmap);

				// キャンパスを用意
				cameraActivity.afterPreviewBitmap = Bitmap.createBitmap(orgImage.getWidth(), 
					orgImage.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(cameraActivity.afterPreviewBitmap);

				// 撮影画像とオーバーレイを描画
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				Rect rect = new Rect(0, 0, orgImage.getWidth(), orgImage.getHeight());
				c.drawBitmap(orgImage, null, rect, paint);
				c.drawBitmap(overlayImage, null, rect, paint);

				cameraActivity.recycleBitmap(orgImage);
				cameraActivity.recycleBitmap(overlayImage);
				
				System.gc();
				Matrix mat = new Matrix();
				cameraActivity.afterPreviewImage.setScaleType(ImageView.ScaleType.MATRIX);
				// The view matrix centres the bitmap on the origin, turns it 90 degrees, and moves
				// it back using swapped half sizes. It then scales it to the preview: a 1920x1080
				// bitmap shown in a 1080x1920 preview gets a scale of 1 on both axes.
				mat.postTranslate(-cameraActivity.afterPreviewBitmap.getWidth() / 2, -cameraActivity.afterPreviewBitmap.getHeight() / 2);
				mat.postRotate(90);
				mat.postTranslate(cameraActivity.afterPreviewBitmap.getHeight() / 2, cameraActivity.afterPreviewBitmap.getWidth() / 2);
				mat.postScale((float)cameraActivity.previewWidth / (float)cameraActivity.afterPreviewBitmap.getHeight(), 
						(float)cameraActivity.previewHeight / (float)cameraActivity.afterPreviewBitmap.getWidth());
				cameraActivity.afterPreviewImage.setImageMatrix(mat);
				cameraActivity.afterPreviewImage.setImageBitmap(cameraActivity.afterPreviewBitmap);
				cameraActivity.afterPreviewShown = true;

				// Maps the roll to the save rotation, which is sensorMode's value plus 90 wrapped
				// to the range ±180: roll 10 gives 90, 90 gives 180, 170 gives -90, -90 gives 0,
				// and anything else gives 90.
				if (((rotate > -45) && (rotate <= 0)) || ((rotate > 0) && (rotate <= 45))) {
					rotate = 90;
				} else if ((rotate > 45) && (rotate <= 135)) {
					rotate = 180;
				} else if (((rotate > 135) && (rotate <= 180))
					|| ((rotate >= -180) && (rotate <= -135))) {
					rotate = -90;
				} else if ((rotate > -135) && (rotate <= -45)) {
					rotate = 0;
				} else {
					rotate = 90;
				}
				System.gc();
				matrix.preScale(1, 1);
				matrix.setRotate(rotate);
				cameraActivity.saved = cameraActivity.saveBitmap(Bitmap.createBitmap(cameraActivity.afterPreviewBitmap, 0, 0, 
					orgImage.getWidth(), orgImage.getHeight(), matrix, true));
			}
		} catch (Exception | OutOfMemoryError e) {
			// The shot is dropped and the live preview comes back.
			cameraActivity.backToPreview();
		}
	}
}
