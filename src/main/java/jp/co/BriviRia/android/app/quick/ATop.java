/*
 * Top menu activity: onCreate lays out activity_atop, routes every tappable view to onClick, adds
 * a banner ad and sends an analytics screen view. It then measures the display, saves the preview
 * sizes derived from it to shared preferences, and sizes the RoundPhoto row. onClick shares the
 * app as text, moves to the camera or gallery activity, or opens a dialog about the RoundPhoto
 * app; that dialog's listener classes call back into launchApp or openGooglePlay, depending on
 * whether the package is installed. screenWidth and screenHeight are shared state: measureScreen
 * fills them and the two later layout steps read them.
 */
package jp.co.BriviRia.android.app.quick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Atop（機能選択）
 * 
 * ・各機能の選択が出来ます
 * ・RoundPhotoのリンクを持ちます
 * ・起動時のユーザーの端末サイズを確認とその保存をします
 * 
 * <pre>
 * ・画面遷移
 * ・AD広告
 * ・Googleアナリティクス
 * ・onClick処理
 * ・スクリーンの長さの測定処理
 * ・画面サイズの保存処理
 * ・別アプリのStart処理
 * </pre>
 *
 */
public class ATop extends Activity implements View.OnClickListener {

	/** ディスプレイサイズ(幅) */
	private float screenWidth;
	/** ディスプレイサイズ(高さ) */
	private float screenHeight;

	/** ads */
	private boolean adsEnabled = true;
	/** tracker */
	private boolean trackingEnabled = true;
	/** ADMOB */
	private AdView adView;
	/** AdMob広告ユニットID */
	private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	/*
	 * ■ 別アプリへ遷移処理
	 */

	/**
	 * promptForApp
	 */
	private void promptForApp(int packageNameId, int classNameId) {
		// Both arguments are string resource ids, resolved here to the other app's package and
		// activity class names; mode 1 offers to launch the app, mode 2 offers its store page.
		Resources r = getResources();
		String className = r.getString(classNameId);
		String packageName = r.getString(packageNameId);
		if (isPackageInstalled(packageName)) { // インストールされていれば
			showLaunchDialog(1, packageName, className);
		} else { // インストールされていなければ
			showLaunchDialog(2, packageName, className);
		}
	}

	/**
	 * ダイアログ表示
	 */
	private void showLaunchDialog(int mode, final String packageName, final String className) {
		// promptForApp passes only modes 1 and 2; a No button with a null listener just closes the
		// dialog, and each Yes listener holds this activity to call back into it.
		AlertDialog.Builder builder = new AlertDialog.Builder(ATop.this);
		switch (mode) {
		case 1:
			builder.setMessage(getString(R.string.start_app));
			builder.setPositiveButton(getString(R.string.yes),
					new LaunchAppListener(this, packageName, className));
			builder.setNegativeButton(getString(R.string.no), null);
			break;
		case 2:
			builder.setMessage(getString(R.string.start_google));
			builder.setPositiveButton(getString(R.string.yes),
					new OpenMarketListener(this, packageName));
			builder.setNegativeButton(getString(R.string.no), null);
			break;
		}
		builder.create();
		builder.show();
	}

	/**
	 * Launch A Application
	 */
	void launchApp(String packageName, String className) {
		// Package-private so LaunchAppListener can reach it; the analytics hit goes out before the
		// other app starts, with a screen name such as "<app name> : ATop to RoundPhoto App".
		trackScreenView(" to RoundPhoto App");
		// No type or extras are set on this ACTION_SEND intent, so only the explicit component
		// decides which activity opens.
		Intent i = new Intent(Intent.ACTION_SEND);
		// This is an explicit component: the class is looked up within the package.
		i.setClassName(packageName, className);
		startActivity(i);
	}

	/**
	 * TextViewの幅を設定
	 */
	private void setTextViewWidth(int resId, int value) {
		// The width is in pixels, and the view must exist in activity_atop or the call fails.
		ViewGroup.LayoutParams layoutParams = findViewById(resId)
				.getLayoutParams();
		// Setting the params back on the view makes the changed width take effect in the next
		// layout pass.
		layoutParams.width = value;
		findViewById(resId).setLayoutParams(layoutParams);
	}

	/**
	 * 指定したパッケージがインストールされているかチェック
	 */
	private boolean isPackageInstalled(String packageName) {
		boolean isInstalled;
		PackageManager p = getPackageManager();
		try {
			// Only the exception matters: getPackageInfo throws it when the package is not
			// installed, which this method reports as false.
			p.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * Google分析（共通関数化）
	 */
	private void trackScreenView(String value) {
		// The screen name is the app name, " : ", the simple class name and then value as given,
		// so value carries its own leading space; the cast requires the application class to be
		// AnalyticsSampleApp.
		if (trackingEnabled) {
			Tracker tracker = ((AnalyticsSampleApp) getApplication())
					.getTracker(TrackerType.APP_TRACKER);

			String screenName = getResources().getString(R.string.app_name_to_send)
					+ " : "	+ this.getClass().getSimpleName()
					+ value;
			tracker.setScreenName(screenName);
			tracker.enableAdvertisingIdCollection(true);
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	/*
	 * ■
	 * setClickListeners()
	 */

	/**
	 * ClickListener Settings
	 */
	private void setClickListeners() {
		// Each of these ids must exist in activity_atop, because the result of findViewById is
		// used directly.
		findViewById(R.id.top_img_toshare).setOnClickListener(this);
		findViewById(R.id.top_img_tomore).setOnClickListener(this);
		findViewById(R.id.top_img_tocamera).setOnClickListener(this);
		findViewById(R.id.top_img_togallery).setOnClickListener(this);
		findViewById(R.id.top_txt_tocamera).setOnClickListener(this);
		findViewById(R.id.top_txt_togallery).setOnClickListener(this);
		findViewById(R.id.top_to_addquick).setOnClickListener(this);
		findViewById(R.id.addapp_roundphoto).setOnClickListener(this);
		findViewById(R.id.addapp_roundphoto_start).setOnClickListener(this);
		findViewById(R.id.addapp_name_roundphoto).setOnClickListener(this);
		findViewById(R.id.addapp_txt_roundphoto).setOnClickListener(this);
	}

	/*
	 * ■ アドネットワーク
	 */

	/**
	 * 広告呼び出し
	 */
	private void loadAdBanner() {
		// The banner is built in code and added to the frame before loading; with ads disabled
		// adView stays null, which is why the lifecycle methods check for null.
		FrameLayout ad_frame = (FrameLayout) findViewById(R.id.top_affi_layout);
		if (adsEnabled) {
			adView = new AdView(this);
			adView.setAdUnitId(adUnitId);
			adView.setAdSize(AdSize.BANNER);
			ad_frame.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	/**
	 * App Share
	 */
	private void shareApp() {
		// シェアしたい文字列
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		String value = getString(R.string.app_name_to_send) + " (Android App)"
				+ "\n"
				+ getString(R.string.app_google_url);
		intent.putExtra(Intent.EXTRA_TEXT, value);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// startActivity throws when, for example, no app accepts text/plain; the user then gets a
		// toast instead of a crash.
		try { // 送信に予期せぬexceptionあり
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.sendError),
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * ■ measureScreen()
	 */

	/**
	 * Measure Screen
	 */
	@SuppressLint("NewApi")
	private void measureScreen() {
		// Fills screenWidth and screenHeight in pixels: up to API 13 it uses the older Display
		// getters, and later ones use getSize, falling back to the older getters if getSize
		// throws.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display disp = getWindowManager().getDefaultDisplay();
			screenWidth = disp.getWidth();
			screenHeight = disp.getHeight();
		} else {
			try {
				Display disp = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			} catch (Exception e) {
				Display disp = getWindowManager().getDefaultDisplay();
				screenWidth = disp.getWidth();
				screenHeight = disp.getHeight();
			}
		}
	}

	/*
	 * ■ saveLayoutSettings()
	 */

	/**
	 * Settings:Layout
	 */
	@SuppressLint("NewApi")
	private void saveLayoutSettings() {
		// If the dimension lookup or the arithmetic throws, these 500x600 defaults and a max_h of
		// 0 are what gets saved.
		float view_w = 500f;
		float view_h = 600f;
		float max_h = 0f;
		Resources r = getResources();

		try {
			// max_h is the height left after subtracting the top, bottom and banner dimensions,
			// all in pixels.
			max_h = ATop.this.screenHeight
					- (getResources().getDimension(R.dimen.edit_top)
							+ getResources().getDimension(R.dimen.edit_bottom) + getResources()
								.getDimension(R.dimen.banner_height));

			// Fits the largest 3:4 (width:height) box into screenWidth by max_h. Example: width
			// 1080 and max_h 1200 give view_w 1080 and view_h 1440; 1440 exceeds 1200, so view_h
			// becomes 1200 and view_w 900.
			if (screenWidth < max_h) {
				view_w = screenWidth;
				view_h = view_w / 3f * 4;
				if (view_h > max_h) {
					view_h = (int) max_h;
					view_w = view_h / 4f * 3;
				}
			} else {
				// Wide case: width 1920 and max_h 900 give view_h 900 and view_w 675, which fits,
				// so both stay.
				view_h = max_h;
				view_w = view_h / 4f * 3;
				if (view_w > screenWidth) {
					view_w = screenWidth;
					view_h = view_w / 3f * 4;
				}
			}
		} catch (Exception e) { // nothing to do
		}
		try {
			SharedPreferences.Editor editor;
			// The file and key names come from string resources, all five values are truncated to
			// int, and commit writes synchronously before onCreate goes on.
			editor = getSharedPreferences(r.getString(R.string.setting_file), 
					MODE_PRIVATE).edit();
			editor.putInt(r.getString(R.string.set_disp_width), (int) screenWidth);
			editor.putInt(r.getString(R.string.set_disp_height), (int) screenHeight);
			editor.putInt(r.getString(R.string.set_max_height), (int) max_h);
			editor.putInt(r.getString(R.string.set_view_width), (int) view_w);
			editor.putInt(r.getString(R.string.set_view_height), (int) view_h);
			editor.commit();
		} catch (Exception e) { // nothing to do
		}
	}

	/**
	 * to:APP Markets
	 */
	public void openGooglePlay(String packageName) {
		// Public so OpenMarketListener can call it; if no app handles the market URI, the
		// exception is only printed and nothing opens.
		trackScreenView(" to RoundPhoto GooglePlay");
	    Intent intent = new Intent(Intent.ACTION_VIEW, 
	            Uri.parse("market://details?id=" + packageName));
	    try {
	        startActivity(intent);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/*
	 * ■ レイアウトを確定
	 */

	/**
	 * Layout Determination
	 */
	public void layoutRoundPhotoButtons() {
		Resources r = getResources();

		// adWidth is the width left beside the banner, and half of it plus ten standard units
		// becomes the side margin. Example: a screen of 1080, banner_width 960 and standard 3 give
		// adWidth 120 and margin 60 + 30 = 90; a negative adWidth shrinks the margin.
		int adWidth = (int) (screenWidth - r.getDimension(R.dimen.banner_width));
		float margin_cal;
		float s = r.getDimension(R.dimen.standard);
		if (adWidth == 0) {
			margin_cal = s * 10f;
		} else {
			margin_cal = adWidth / 2f + s * 10f;
		}

		int top = (int) r.getDimension(R.dimen.top_round_padding);

		int text_w;
		// The text width is the screen minus both margins, plus 16 standard units, minus two icon
		// widths: with a 144 icon, 1080 - (180 - 48 + 288) = 660. The right padding is the margin
		// less 16 units, 42 here.
		text_w = (int) (screenWidth - (margin_cal * 2 - 16f * s + r
				.getDimension(R.dimen.top_round_icon) * 2));

		// パディング設定
		findViewById(R.id.round_photho_layout)
				.setPadding((int) margin_cal, top, (int) (margin_cal - s * 16f), top);

		this.setTextViewWidth(R.id.addapp_name_roundphoto, text_w);
		this.setTextViewWidth(R.id.addapp_txt_roundphoto, text_w);

	}
	
	/**
	 * onClick
	 */
	@Override
	public void onClick(View v) {
		// Camera and gallery start their activity and finish this one, every RoundPhoto view goes
		// through the install check, and unknown ids do nothing.
		switch (v.getId()) {
		case R.id.top_img_toshare:
			shareApp(); /** Appshareのメソッドを呼び出す */
			break;
		case R.id.top_img_tocamera: // ボタンを押したら、以下のイベントを発生させる
		case R.id.top_txt_tocamera:
			Intent intent1 = new Intent(this, ACamera.class);
			startActivity(intent1);
			finish();
			break;
		case R.id.top_img_togallery: // ボタンを押したら、以下のイベントを発生させる
		case R.id.top_txt_togallery:
			Intent intent2 = new Intent(this, AEdit.class);
			startActivity(intent2);
			finish();
			break;
		case R.id.addapp_roundphoto: // ボタンを押したら、以下のイベントを発生させる
		case R.id.addapp_name_roundphoto:
		case R.id.addapp_roundphoto_start:
		case R.id.addapp_txt_roundphoto:
			promptForApp(R.string.app_p_roundphoto, R.string.app_cn_roundphoto);
			break;
		case R.id.top_img_tomore: // ボタンを押したら、以下のイベントを発生させる
		case R.id.top_to_addquick:
			System.gc();
			BitmapUtils.openAddQuickUrl(this);
			break;
		default:
			break;
		}
	}
	
	/*
	 * ■ 基本 オーバーライドメソッド
	 */

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		// setContentView must come before setClickListeners and loadAdBanner, since both look up
		// views in this layout.
		super.onCreate(icicle);
		setContentView(R.layout.activity_atop);

		setClickListeners();
		loadAdBanner();
		
		// The same hit as trackScreenView sends, with no suffix, so the screen name ends with the
		// class name.
		if (trackingEnabled) {
			Tracker tracker = ((AnalyticsSampleApp) getApplication())
					.getTracker(TrackerType.APP_TRACKER);
			String screenName = getResources().getString(R.string.app_name_to_send)
					+ " : "
					+ this.getClass().getSimpleName();
			tracker.setScreenName(screenName);
			tracker.enableAdvertisingIdCollection(true);
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}

		/** measureScreen() */
		measureScreen();
		// These run after measureScreen because both read the measured screenWidth and
		// screenHeight.
		saveLayoutSettings();
		layoutRoundPhotoButtons();
	}

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		// The ad view is released before the activity is torn down.
		if (adsEnabled && adView != null) {
			adView.destroy();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * onPause
	 */
	@Override
	protected void onPause() {
		// The ad is paused before the superclass pause, and onResume resumes it only after the
		// superclass resume.
		if (adsEnabled && adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adsEnabled && adView != null) {
			adView.resume();
		}
	}

}
