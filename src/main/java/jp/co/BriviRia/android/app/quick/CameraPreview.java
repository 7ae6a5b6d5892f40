/*
 * Shows a live camera preview on a SurfaceView and, whenever the surface changes, picks a picture
 * size and a matching preview size, then restarts the preview. The surface callbacks drive the
 * flow. surfaceCreated binds the camera to the holder. surfaceChanged stops the preview, runs
 * chooseCaptureSize then choosePreviewSize, applies both sizes, passes the preview size to the
 * hosting ACamera and restarts. surfaceDestroyed drops the camera, activity and holder references.
 */
package jp.co.BriviRia.android.app.quick;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    private Size previewSize;
    private ACamera cameraActivity;
    /**
     * Sorts the list in place with PictureSizeComparator, then takes the first entry whose long
     * side over short side is within 0.05 of 4:3 and whose area is below 6,000,000. For example,
     * 1600x1200 gives 1.333 and 1,920,000 and is taken, while 1920x1080 gives 1.78 and is passed
     * over. With no match the first sorted entry is returned, and an empty list gives null.
     */
    private Size chooseCaptureSize(List<Size> tsizes) {
        Collections.sort(tsizes, new PictureSizeComparator(this));
        Size ret = null;

                for(int count = 0; count < tsizes.size(); count++){
                    float max =  Math.max(tsizes.get(count).width,tsizes.get(count).height);
                    float min =  Math.min(tsizes.get(count).width,tsizes.get(count).height);
                    float ratio = max/min;
                    float actSize = tsizes.get(count).width * tsizes.get(count).height;
                    if(Math.abs(ratio - 1.3333333333f) < 0.05f && actSize < 6000000){
                        if(actSize < 480000){
                            Log.e("test", "tsizes.get(count) est size width : " + tsizes.get(count).width  + "size height : " +  tsizes.get(count).height );
                            ret = tsizes.get(count);
                        }else{
                            Log.e("test", "test size width : " + tsizes.get(count).width  + "size height : " +  tsizes.get(count).height );
                            ret = tsizes.get(count);
                        }
                        break;
                    }
                    ret = tsizes.get(0);
                }
        return ret;
    }
    /**
     * captureRatio is the capture size's width over its height. It is compared with each preview
     * size's long side over its short side. Returns
     * the first match after sorting, otherwise the entry that was first before the sort; a null
     * list gives null.
     */
    private Size choosePreviewSize(List<Size> prevSizes, int captureWidth,
                                   int captureHeight){
        Size ret = null;
        if(prevSizes != null) {
            // prevSizes must hold at least one entry, as get(0) runs before any size check.
            Size best = prevSizes.get(0);

            float captureRatio = (float) captureWidth / captureHeight;

            Collections.sort(prevSizes, new PreviewSizeComparator(this));

            for (int i = 0; i < prevSizes.size(); i++) {

                float previewMax = Math.max((float) prevSizes.get(i).width,
                        (float) prevSizes.get(i).height);
                float previewMin = Math.min((float) prevSizes.get(i).width,
                        (float) prevSizes.get(i).height);
                // Example: a 1600x1200 capture gives 1.333 and a 640x480 preview gives 1.333, a
                // difference of 0, so that preview is accepted.
                float resultRatio = Math.abs((previewMax) / previewMin
                        - captureRatio);

                if (resultRatio < 0.05f) {
                    ret = prevSizes.get(i);

                    break;
                }
                ret = best;
            }

        }
        return ret;


    }

    public CameraPreview(Context context, Camera camera) {
        super(context);

            // The context must be an ACamera, because fitPreview and backToPreview are called on
            // it later; any other context throws ClassCastException here.
            this.cameraActivity = (ACamera) context;

        this.camera = camera;

        holder = getHolder();
        // callback
        holder.addCallback(this);
        // Only versions before Honeycomb need the push-buffers surface type set explicitly for a
        // camera preview.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                // Turns the preview 90 degrees before binding the surface; an IOException from
                // binding is swallowed and leaves no preview attached.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (camera != null) {

            if (this.holder.getSurface() == null) {
                // preview surface dose not exist
                return;
            }
            // stop preview before making changes
            try {
                // Parameters must not change while the preview runs; stopPreview may throw when
                // nothing is running yet, and that is ignored.
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }
            Camera.Parameters parameters = camera.getParameters();
            // cameraのプレビューと写真撮影サイズの取得
            List<Size> supportedCaptureSizes = parameters
                    .getSupportedPictureSizes();
            List<Size> supportedPreviewSizes = parameters
                    .getSupportedPreviewSizes();
            // Sizes change only when both lists exist and are non-empty, so neither chooser sees
            // an empty list; otherwise the current parameters are written back unchanged.
            if (supportedCaptureSizes != null && supportedPreviewSizes != null) {

                if (supportedCaptureSizes.size() > 0
                        && supportedPreviewSizes.size() > 0) {
                    Size optimalSize = chooseCaptureSize(supportedCaptureSizes);
                    previewSize = choosePreviewSize(supportedPreviewSizes,
                            optimalSize.width, optimalSize.height);

                    parameters.setPictureSize(optimalSize.width,
                            optimalSize.height);
                    parameters.setPreviewSize(previewSize.width,
                            previewSize.height);
                    cameraActivity.fitPreview(previewSize);

                }
            }
            camera.setParameters(parameters);
            // start preview with new settings
            try {
                camera.startPreview();
            } catch (Exception e) {
                // A failed restart with the new settings hands control back to the activity
                // instead of propagating the exception.
                cameraActivity.backToPreview();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only references are cleared; with camera null, later surface callbacks on this instance
        // do nothing.
        cameraActivity = null;
        camera = null;
        this.holder = null;
    }

}
