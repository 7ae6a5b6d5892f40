/*
 * Radio group listener that maps the checked button id to its position in valueIds and shows that
 * overlay on the camera activity's overlay view.
 */
package jp.co.BriviRia.android.app.quick;

import android.widget.RadioGroup;

/** RadioGroup.OnCheckedChanged */
class CameraRadioListener implements RadioGroup.OnCheckedChangeListener {
	final ACamera cameraActivity;
	private final int[] valueIds;

	CameraRadioListener(ACamera ac, int[] values) {
		super();
		cameraActivity = ac;
		valueIds = values;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int index = 0;
		// An id not in valueIds, such as -1 when the selection is cleared, falls back to index 0,
		// so overlayIndex never goes negative here.
		for (int i = 0; i < valueIds.length; i++) {
			if (checkedId == valueIds[i]) {
				index = i;
				break;
			}
		}
		cameraActivity.overlayIndex = index;
		if ((cameraActivity.overlayView != null) && (cameraActivity.overlayIndex >= 0)) {
			cameraActivity.overlayView.setOverlay(cameraActivity.overlayIndex);
			cameraActivity.overlayView.invalidate();
		}
	}
}
