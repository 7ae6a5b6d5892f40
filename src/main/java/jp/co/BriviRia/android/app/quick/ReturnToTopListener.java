package jp.co.BriviRia.android.app.quick;

import android.content.DialogInterface;
import android.content.Intent;

/** ReturnToTopListener */
class ReturnToTopListener implements DialogInterface.OnClickListener {

	final ACamera camera;

	ReturnToTopListener(ACamera ac) {
		super();
		camera = ac;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// This opens the top screen and finishes the camera screen, whichever button was pressed.
		Intent intent3 = new Intent(camera.getBaseContext(), ATop.class);
		camera.startActivity(intent3);
		camera.finish();
	}
}
