package jp.co.BriviRia.android.app.quick;

import android.hardware.Camera;

import java.util.Comparator;

/** Comparator of the camera's preview sizes */
class PreviewSizeComparator implements Comparator<Camera.Size> {

	final CameraPreview preview;

	PreviewSizeComparator(CameraPreview cp) {
		super();
		preview = cp;
	}

	/**
	 * The size with the most pixels comes first.
	 */
	@Override
	public int compare(Camera.Size a, Camera.Size b) {
		return Integer.compare(b.width * b.height, a.width * a.height);
	}
}
