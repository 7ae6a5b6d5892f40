/*
 * Adds no comparison of its own; its constructor only passes the preview up.
 */
package jp.co.BriviRia.android.app.quick;

/** Comparator of the camera's preview sizes: as for picture sizes, the most pixels first */
class PreviewSizeComparator extends PictureSizeComparator {

	PreviewSizeComparator(CameraPreview cp) {
		super(cp);
	}
}
