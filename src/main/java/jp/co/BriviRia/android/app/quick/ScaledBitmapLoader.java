package jp.co.BriviRia.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class helps loading a bitmap from a Uri, subsampled to about the
 * given size and, when the decoded bitmap is still large, scaled down again.
 */
public class ScaledBitmapLoader {

    private Context context;

    public ScaledBitmapLoader(Context context) {

        this.context = context;
    }

    /**
     * Returns the largest power of two not above the smaller source/target ratio, so neither
     * decoded side drops below its target. Example: 4000x3000 into 1000x1000 gives ratios 4 and 3;
     * the minimum is 3, so the result is 2 and the decode is 2000x1500.
     */
    static int calculateInSampleSize(int srcWidth, int srcHeight,
            int dstWidth, int dstHeight) {

        double ratio = Math.min(
                (double) srcWidth / dstWidth, (double) srcHeight / dstHeight);

        // Although BitmapFactory.Options.inSampleSize is an int, but it
        // highly suggests using power of 2 values. Otherwise, a floor()-ed
        // size will be used.
        float powerOfTwoSampleSize = 1;
        while (powerOfTwoSampleSize * 2 <= ratio) {
            powerOfTwoSampleSize *= 2;
        }
        return (int) powerOfTwoSampleSize;
    }

    /**
     * Returns the target size along the first axis and is called again with the axes swapped for
     * the other one. It keeps the original aspect ratio. With both constraints set, the result
     * covers the box rather than fitting inside it: 4000x3000 into 1000x1000 yields 1333 here and
     * 1000 for the height.
     */
    private int computeTargetDimension(
            int widthC, int heightC, int widthO, int heightO) {

        // With no constraint, the original size is kept.
        if ((widthC == 0) && (heightC == 0)) {

            return widthO;
        } else if (widthC == 0) {

            return (int) ((double) heightC / heightO * widthO);
        } else if (heightC == 0) {

            return widthC;
        } else {

            // both widthC and heightC have values.
            double ratio = (double) heightO / widthO;
            return (int) ((widthC * ratio < heightC) ? heightC / ratio : widthC);
        }
    }




    /**
     * Load a scaled bitmap from the given Uri. If a constraint is 0, then it
     * is not used in calculation.
     *
     * If this method return a non-null Bitmap object, the caller should
     * call Bitmap.recycle() after the bitmap is no longer needed.
     *
     * @param uri the given Uri
     * @param maxWidth the maximum width of the result bitmap
     * @param maxHeight the maximum height of the result bitmap
     * @return the loaded bitmap
     * @throws IOException
     */
    public Bitmap loadScaledBitmap(
            Uri uri, int maxWidth, int maxHeight) throws IOException {

        // First pass, get the original bitmap's dimension.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(uri);
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. The stream is consumed, so it is opened again for the second pass.
        BitmapFactory.decodeStream(is, null, opts);
        is.close();

        // Compute the target bitmap's dimension.
        int width = opts.outWidth;
        int height = opts.outHeight;

        int targetWidth = computeTargetDimension(
                maxWidth, maxHeight, width, height);
        int targetHeight = computeTargetDimension(
                maxHeight, maxWidth, height, width);

        // Second pass, decode the stream to a scaled bitmap.
        opts.inJustDecodeBounds = false;

        int sampleSize = calculateInSampleSize(width, height, targetWidth, targetHeight);
        // An image whose long side is under 3400 is never subsampled by more than 2. For example,
        // 3200x2400 into 800x600 decodes at 1600x1200 rather than 800x600.
        if ((Math.max(width, height) < 3400) && (sampleSize >= 4)) {

            // If the original image is not large enough, use smaller
            // sampleSize in case the resize operation won't take too much time.
            sampleSize = 2;
        }
        opts.inSampleSize = sampleSize;

        is = context.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
        is.close();

        // The thresholds below are pixel counts. Up to 1,587,600, the decoded bitmap is kept even
        // if it is larger than the target. Above that, a target over 1,440,000 gets an exact
        // resize. A decoded bitmap over 6,000,000 is scaled so the target's short side becomes
        // 1200, or its long side when the aspect exceeds 2:1. Anything else is returned as
        // decoded.
        if ((bmp != null)
                && ((bmp.getWidth() > targetWidth)
                        || (bmp.getHeight() > targetHeight))) {

            // If loaded bitmap is larger than targets, try to resize it
            // again when it is quite large.
            Bitmap bmp2 = bmp;

            // If the decoded bitmap is quite large,
            // we do an extra sampling.

            if( bmp.getHeight() * bmp.getWidth() <= 1587600 ) {
                // we do not need extra sampling of this image
                return bmp;
            }else if( targetWidth * targetHeight > 1440000 ) {
                // we do not need any extra sampling
                bmp2 = Bitmap.createScaledBitmap(
                        bmp, targetWidth, targetHeight, true);
                // The decoded bitmap is recycled once a scaled copy exists, so the caller owns
                // only the returned one.
                bmp.recycle();
                return bmp2;
            }else if( bmp.getWidth() * bmp.getHeight() > 6000000 ) {
                float longLength = 1200;
                float scale;
                // Example: a 1333x1000 target gives scale 1.2 and 1600x1200. A 3000x1000 target
                // exceeds 2:1 and gives 1200x400.
                if( targetWidth > targetHeight ) {
                    // The target is Landscape
                    scale = longLength / targetHeight;
                    if( (float)targetWidth / (float)targetHeight > 2 ) {
                        scale = longLength / targetWidth;
                    }

                }else{
                    // The target is Portrait
                    scale = longLength / targetWidth;
                    if( (float)targetHeight / (float)targetWidth > 2 ) {
                        scale = longLength / targetHeight;
                    }
                }

                bmp2 = Bitmap.createScaledBitmap(
                        bmp, (int) (targetWidth * scale),  (int) (targetHeight * scale), true);
                bmp.recycle();
                return bmp2;
            }

            return bmp2;
        }

        return bmp;
    }

}
