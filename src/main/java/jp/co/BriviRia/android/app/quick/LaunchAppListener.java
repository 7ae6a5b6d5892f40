package jp.co.BriviRia.android.app.quick;

import android.content.DialogInterface;

/** LaunchAppListener */
class LaunchAppListener implements DialogInterface.OnClickListener {

	final ATop	top;

	private final String	t;
	private final String	p;

	/**
	 * t and p are handed to launchApp unchanged, and the button index is ignored.
	 */
	LaunchAppListener(ATop top, String t, String p) {
		super();
		this.top = top;
		this.t = t;
		this.p = p;
	}

	/** onClick */
	@Override
	public void onClick(DialogInterface dialog, int n) {
		// 別アプリLaunch
		top.launchApp(t, p);
	}
}
