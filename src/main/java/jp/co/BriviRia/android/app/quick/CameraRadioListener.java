package jp.co.BriviRia.android.app.quick;

import android.widget.RadioGroup;

/** RadioGroup.OnCheckedChanged */
class CameraRadioListener implements RadioGroup.OnCheckedChangeListener {
	final ACamera camera;
	private final int[] valueIds;

	CameraRadioListener(ACamera ac, int[] values) {
		super();
		camera = ac;
		valueIds = values;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unknown id falls back to index 0, so overlayIndex is never negative here.
		int index = 0;
		for (int i = 0; i < valueIds.length; i++) {
			if (checkedId == valueIds[i]) {
				index = i;
				break;
			}
		}
		camera.overlayIndex = index;
		if ((camera.overlayView != null) && (camera.overlayIndex >= 0)) {
			camera.overlayView.setOverlay(camera.overlayIndex);
			camera.overlayView.invalidate();
		}
	}
}
