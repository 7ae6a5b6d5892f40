package jp.co.BriviRia.android.app.quick;

import android.content.DialogInterface;

/** OpenMarketListener */
class OpenMarketListener implements DialogInterface.OnClickListener {

	final ATop	top;

	private final String	p;

	/**
	 * p is the package id placed into the market URL.
	 */
	OpenMarketListener(ATop top , String p) {
		super();
		this.top = top;
		this.p = p;
	}

	/** onClick */
	@Override
	public void onClick(DialogInterface dialog, int n) {
		// マーケットサイトにジャンプ
		top.openGooglePlay(p);
	}
}
