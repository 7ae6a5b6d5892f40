package jp.co.BriviRia.android.app.quick;

import android.content.DialogInterface;

/** LaunchAppListener */
class LaunchAppListener implements DialogInterface.OnClickListener {

	final ATop	top;

	private final String	packageName;
	private final String	className;

	/**
	 * packageName and className are handed to launchApp unchanged, and the button index is ignored.
	 */
	LaunchAppListener(ATop top, String packageName, String className) {
		super();
		this.top = top;
		this.packageName = packageName;
		this.className = className;
	}

	/** onClick */
	@Override
	public void onClick(DialogInterface dialog, int n) {
		// 別アプリLaunch
		top.launchApp(packageName, className);
	}
}
