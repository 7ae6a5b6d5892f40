/*
 * Static image and resource helpers. loadRotatedBitmap decodes a content Uri at a bounded size
 * through ScaledBitmapLoader. It then copies the same Uri into an app-private file so
 * readExifRotation can read the EXIF orientation from a path, and turns the bitmap with
 * rotateBitmap. The other methods open the resource URL in a viewer and turn string or typed
 * resource arrays into int id arrays.
 */
package jp.co.BriviRia.android.app.quick;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * Maps the EXIF orientation tag to degrees. An unreadable file, a missing tag, or any value
	 * other than normal, 90, 180 or 270 (the mirrored ones, for example) yields 0.
	 */
	public static int readExifRotation(String fileName) {
		ExifInterface exif = null;

		try {
			exif = new ExifInterface(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int rotation = 0;
		if (exif != null) {
			int rotateType = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					-1);

			if (rotateType != -1) {
				if (rotateType == ExifInterface.ORIENTATION_NORMAL) {
					rotation = 0;
				}else if (rotateType == ExifInterface.ORIENTATION_ROTATE_90) {
					rotation = 90;
				}else if (rotateType == ExifInterface.ORIENTATION_ROTATE_180) {
					rotation = 180;
				}else if (rotateType == ExifInterface.ORIENTATION_ROTATE_270) {
					rotation = 270;
				}
			}
		}
		return rotation;
	}
	
	/**
	 * On OutOfMemoryError the method calls itself at 70% of the size, so 1000 becomes 700, then
	 * 490. Any other exception leaves bmp null, and null is returned.
	 */
	public static Bitmap loadRotatedBitmap(
			Context context, Uri imageUri, float size) {
		Bitmap bmp = null;
		try {
			Bitmap loaded = new ScaledBitmapLoader(context).loadScaledBitmap(                    
					imageUri, (int) size, (int) size);

			// The copy is always written under the fixed name "selected.image", so each call
			// overwrites the previous one.
			String imagePath = copyUriToInternalFile(
					context, imageUri, "selected.image");
			int rotate = readExifRotation(imagePath);

			// If any rotation is required, rotate it.
			bmp = rotateBitmap(loaded, rotate);                
		} catch (Exception e) {
		}catch (OutOfMemoryError ox) {
			ox.printStackTrace();
			if(bmp!=null && !bmp.isRecycled()) bmp.recycle();
			bmp = null;

			return loadRotatedBitmap(context, imageUri, (int)(0.7f * size));
		}
		
		return bmp;
	}


	/**
	 * Rotate a bitmap, recycling the original when a new bitmap is created.
	 * If the rotation degree is 0, then the original bitmap is returned
	 * directly. If there is no enough memory to create a new bitmap, the
	 * original bitmap is returned.
	 */
	public static Bitmap rotateBitmap(Bitmap original, int exifRotateDegree) {

		if( (exifRotateDegree == 0) || (original == null) ) {

			return original;
		}

		Matrix matrix = new Matrix();
		matrix.setRotate(exifRotateDegree,
				(float) original.getWidth() / 2, (float) original.getHeight() / 2);

		try {

			Bitmap rotatedBitmap = Bitmap.createBitmap(
					original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

			// createBitmap can return the same instance, which must not be recycled because it is
			// also the result.
			if (original != rotatedBitmap) {

				original.recycle();
				return rotatedBitmap;
			}

			return original;

		} catch (OutOfMemoryError ex) {

			return original;
		}
	}

	public static String copyUriToInternalFile(
			Context context, Uri uri, String filename) {
		String resultPath = null;

		try {

			// If opening, copying or closing fails, resultPath stays null and null is returned.
			InputStream is = context.getContentResolver().openInputStream(uri);
			FileOutputStream fos = context.openFileOutput(
					filename, Context.MODE_PRIVATE);

			byte[] buffer = new byte[4096];
			int len;
			while (true) {

				len = is.read(buffer);
				if (len == -1) {
					break;
				}
				fos.write(buffer, 0, len);
			}

			is.close();
			fos.flush();
			fos.close();
			resultPath = context.getFileStreamPath(filename).getAbsolutePath();

		} catch (Exception ex) {
		}
		return resultPath;
	}
	
	public static void openAddQuickUrl(Context context){
		final Uri quickPageUri = Uri.parse(context.getString(R.string.addquick_url));
		final Intent i = new Intent(Intent.ACTION_VIEW, quickPageUri);
		context.startActivity(i);
	}
	
	/**
	 * Each string is looked up as a view id name in the app's package. A name that does not
	 * resolve gives 0 in that slot.
	 */
	public static int[] getViewIdsFromArray(Context con, Resources res, int idArray) {
		String[] idArr = res.getStringArray(idArray);
		int id[] = null;
		try {
			id = new int[idArr.length];
			for (int i=0; i < idArr.length; i++) {    
				id[i] = res.getIdentifier(idArr[i], "id", con.getPackageName());
			}
		} finally {
		}

		return id;
	}

	public static int[] getResourceIdsFromTypedArray(Resources res, int idTypedArray) {
		final TypedArray ta = res.obtainTypedArray(idTypedArray);
		int[] resIds = null;

		try {
			resIds = new int[ta.length()];

			for (int i = 0; i < resIds.length; i++) {
				// Entries that are not resource references become 0.
				resIds[i] = ta.getResourceId(i, 0);
			}
		} finally {
			ta.recycle();
		}
		return resIds;
	}
}
