/*
 * Dialog button listener that, whichever button fired, opens the top screen from the edit activity
 * and finishes the edit activity.
 */
package jp.co.BriviRia.android.app.quick;

import android.content.DialogInterface;
import android.content.Intent;

/** EditToTopListener */
class EditToTopListener implements DialogInterface.OnClickListener {

	final AEdit edit;

	EditToTopListener(AEdit edit) {
		super();
		this.edit = edit;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		Intent intent = new Intent(edit, ATop.class);
		edit.startActivity(intent);
		edit.finish();
	}
}
