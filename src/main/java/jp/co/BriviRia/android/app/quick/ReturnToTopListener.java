/*
 * Dialog button listener that returns from the camera activity to the top screen, starting ATop
 * and finishing the camera activity whichever button fired.
 */
package jp.co.BriviRia.android.app.quick;

import android.content.DialogInterface;
import android.content.Intent;

/** ReturnToTopListener */
class ReturnToTopListener implements DialogInterface.OnClickListener {

	final ACamera cameraActivity;

	ReturnToTopListener(ACamera ac) {
		super();
		cameraActivity = ac;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		Intent intent = new Intent(cameraActivity.getBaseContext(), ATop.class);
		cameraActivity.startActivity(intent);
		cameraActivity.finish();
	}
}
