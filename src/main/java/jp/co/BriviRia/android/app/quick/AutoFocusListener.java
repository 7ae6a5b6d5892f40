/*
 * Autofocus callback bound to a camera activity; it ignores the focus result and does nothing.
 */
package jp.co.BriviRia.android.app.quick;

import android.hardware.Camera;

/** AutoFocus */
class AutoFocusListener implements Camera.AutoFocusCallback {

	final ACamera cameraActivity;

	AutoFocusListener(ACamera ac) {
		super();
		cameraActivity = ac;
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera arg1) {
		
	}
	
}
