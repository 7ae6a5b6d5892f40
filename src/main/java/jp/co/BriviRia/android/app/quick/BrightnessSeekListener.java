/*
 * Seek bar listener that turns bar progress into a brightness value for the edit screen's editor
 * view; start and stop of tracking are ignored.
 */
package jp.co.BriviRia.android.app.quick;

import android.widget.SeekBar;

/** SeekBar.OnSeekBarChangeListener */
class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
	final AEdit edit;

	BrightnessSeekListener(AEdit edit) {
		super();
		this.edit = edit;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Nothing to do.
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Nothing to do.
	}

	@Override
	public void onProgressChanged(
			SeekBar seekBar, int progress, boolean byUserGesture) {
		if (edit.editorView != null) {
			float brightness;
			// Progress is centred on 10 and divided by 20: progress 0 gives -0.5 and 20 gives 0.5,
			// while 10 becomes 0.01, giving 0.0005 rather than zero.
			float value = progress - 10f;
			if (value == 0f) {
				value = 0.01f;
			}
			if (value != 0f) {
				brightness = value / 20f;
			} else {
				brightness = value;
			}
			edit.editorView.setBrightPaint(brightness);
		}
	}
}
