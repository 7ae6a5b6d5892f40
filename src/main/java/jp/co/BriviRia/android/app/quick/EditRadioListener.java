/*
 * Radio group listener that maps the checked id to its position in valueIds and sets that overlay
 * on the edit screen's editor view.
 */
package jp.co.BriviRia.android.app.quick;

import android.widget.RadioGroup;

/** RadioGroup.OnCheckedChanged */
class EditRadioListener implements RadioGroup.OnCheckedChangeListener {
	final AEdit edit;
	private final int[] valueIds;

	EditRadioListener(AEdit edit, int[] values) {
		super();
		this.edit = edit;
		valueIds = values;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int id) {
		// Ids not found in valueIds select index 0.
		int index = 0;
		for (int i = 0; i < valueIds.length; i++) {
			if (id == valueIds[i]) {
				index = i;
				break;
			}
		}
		edit.overlayIndex = index;
		if ((edit.editorView != null) && (edit.overlayIndex >= 0)) {
			edit.editorView.setOverlay(edit.overlayIndex);
			edit.editorView.invalidate();
		}
	}
}
