package jp.co.BriviRia.android.app.quick;

import android.content.DialogInterface;

/** OpenMarketListener */
class OpenMarketListener implements DialogInterface.OnClickListener {

	final ATop	top;

	private final String	packageName;

	/**
	 * packageName is the package id placed into the market URL.
	 */
	OpenMarketListener(ATop top , String packageName) {
		super();
		this.top = top;
		this.packageName = packageName;
	}

	/** onClick */
	@Override
	public void onClick(DialogInterface dialog, int n) {
		// マーケットサイトにジャンプ
		top.openGooglePlay(packageName);
	}
}
