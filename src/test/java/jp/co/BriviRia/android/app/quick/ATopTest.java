/*
 * Robolectric tests for ATop, the app's launcher screen. They cover the layout sizes it stores for
 * several screen qualifiers, its ad banner and analytics hit, and the intents or dialogs its
 * clickable views produce. Every test calls launch first, because launch fills the shared field
 * top that tap, assertSettings and askForSisterApp all read.
 */
package jp.co.BriviRia.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {

	private ATop top;

	/**
	 * Checks that the manifest's launcher entry is ATop, then drives that activity through setup
	 * (create, start, resume) and keeps it in top.
	 */
	private ATop launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jp.co.BriviRia.android.app.quick");
		assertEquals(ATop.class.getName(), launch.getComponent().getClassName());
		top = Robolectric.buildActivity(ATop.class, launch).setup().get();
		return top;
	}

	/**
	 * Returns the next intent recorded as started, or null if the click started none; each call
	 * uses that intent up.
	 */
	private Intent tap(int id) {
		top.findViewById(id).performClick();
		return shadowOf(top).getNextStartedActivity();
	}

	/**
	 * Expected values come in key order: display width, display height, usable height, view width,
	 * view height. The default of -1 makes a key that was never written fail the check.
	 */
	private void assertSettings(int... expected) {
		SharedPreferences p = top.getSharedPreferences(top.getString(R.string.setting_file), 0);
		int[] keys = {R.string.set_disp_width, R.string.set_disp_height, R.string.set_max_height,
				R.string.set_view_width, R.string.set_view_height};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(top.getString(keys[i]), expected[i], p.getInt(top.getString(keys[i]), -1));
		}
	}

	/** Width binds: 400 wide, 800 - (48 + 96 + 50) = 606 usable, so the view is 400 x 533. */
	@Test
	@Config(qualifiers = "w400dp-h800dp-mdpi")
	public void openingStoresLayoutLoadsBannerAndReportsScreen() {
		launch();
		// The banner is the first child of top_affi_layout.
		assertTrue(((FrameLayout) top.findViewById(R.id.top_affi_layout)).getChildAt(0) instanceof AdView);
		assertSettings(400, 800, 606, 400, 533);

		// margin = (400 - 320) / 2 + 10 = 50; text = 400 - (2 * 50 - 16 + 2 * 48) = 220
		View round = top.findViewById(R.id.round_photho_layout);
		assertEquals(50, round.getPaddingLeft());
		assertEquals(8, round.getPaddingTop());
		// 34 is the margin of 50 less 16, the same 16 that the text-width sum gives back.
		assertEquals(34, round.getPaddingRight());
		assertEquals(220, top.findViewById(R.id.addapp_name_roundphoto).getLayoutParams().width);
		assertEquals(220, top.findViewById(R.id.addapp_txt_roundphoto).getLayoutParams().width);

		// The Tracker stub logs one line per hit sent, so opening the screen must send exactly
		// one.
		assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
		// Only the screen name at the end is checked, not the tracking id or the ad-id flag before
		// it.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.endsWith(": Quick Frame Photo : ATop"));
	}

	/** Height binds: 600 - 194 = 406 usable, so the view is 406 * 3 / 4 = 304 x 406. */
	@Test
	@Config(qualifiers = "w400dp-h600dp-mdpi")
	public void layoutFitsTheHeightWhenItBinds() {
		launch();
		// 406 * 3 / 4 = 304.5, and integer division truncates it to 304.
		assertSettings(400, 600, 406, 304, 406);
	}

	/** Wider than the usable height: the height sets the view, 406 x 3 / 4 = 304. */
	@Test
	@Config(qualifiers = "w700dp-h600dp-mdpi")
	public void layoutFitsTheHeightOnAWideScreen() {
		launch();
		// The extra width changes nothing, because the usable height of 406 is the same as on the
		// 600-high screen.
		assertSettings(700, 600, 406, 304, 406);
		// no room beside the banner is left: margin 10 + (700 - 320) / 2 = 200
		assertEquals(200, top.findViewById(R.id.round_photho_layout).getPaddingLeft());
	}

	@Test
	public void shareSendsTheAppNameAndStoreUrl() {
		launch();
		Intent share = tap(R.id.top_img_toshare);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Quick Frame Photo (Android App)\n"
				+ "https://play.google.com/store/apps/details?id=jp.co.BriviRia.android.app.quick",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareWithNoTargetShowsSendError() {
		launch();
		// With activity checking on, starting an intent that nothing resolves throws and records
		// no started activity. The test expects ATop to catch this and show the sendError toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(tap(R.id.top_img_toshare));
		assertEquals(top.getString(R.string.sendError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreAppsOpensTheAddQuickPageFromBothViews() {
		launch();
		// Both views must open the same page.
		for (int id : new int[] {R.id.top_img_tomore, R.id.top_to_addquick}) {
			Intent view = tap(id);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(top.getString(R.string.addquick_url), view.getDataString());
		}
	}

	private AlertDialog askForSisterApp(int id) {
		top.findViewById(id).performClick();
		// Every click shows a new dialog, so the latest one always belongs to this click.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Dialog button clicks reach their listeners through the main looper, so it is run until
		// idle before any result is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sisterAppNotInstalledOffersTheMarket() {
		launch();
		// All four views of the sister-app entry open the same dialog.
		for (int id : new int[] {R.id.addapp_roundphoto, R.id.addapp_roundphoto_start,
				R.id.addapp_name_roundphoto, R.id.addapp_txt_roundphoto}) {
			AlertDialog dialog = askForSisterApp(id);
			assertEquals(top.getString(R.string.start_google), shadowOf(dialog).getMessage());
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			Intent market = shadowOf(top).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=jp.co.BriviRia.android.app.roundphoto",
					market.getDataString());
		}
	}

	@Test
	public void sisterAppInstalledStartsItAndNoStartsNothing() {
		PackageInfo info = new PackageInfo();
		info.packageName = "jp.co.BriviRia.android.app.roundphoto";
		// The package is registered before launch, so the package manager already reports it as
		// installed whenever ATop asks.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		launch();

		AlertDialog dialog = askForSisterApp(R.id.addapp_roundphoto);
		assertEquals(top.getString(R.string.start_app), shadowOf(dialog).getMessage());
		// The negative button only closes the dialog and starts nothing.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(top).getNextStartedActivity());
		assertTrue(!dialog.isShowing());

		press(askForSisterApp(R.id.addapp_roundphoto), AlertDialog.BUTTON_POSITIVE);
		Intent send = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The intent is explicit: its package is the sister app and its class name comes from
		// app_cn_roundphoto.
		assertEquals(info.packageName, send.getComponent().getPackageName());
		assertEquals(top.getString(R.string.app_cn_roundphoto), send.getComponent().getClassName());
	}

	@Test
	public void cameraAndEditorViewsStartTheirScreenAndFinishTop() {
		// Each pair is a view id and the expected screen: 0 for ACamera, 1 for AEdit.
		int[][] views = {{R.id.top_img_tocamera, 0}, {R.id.top_txt_tocamera, 0},
				{R.id.top_img_togallery, 1}, {R.id.top_txt_togallery, 1}};
		for (int[] v : views) {
			// The activity is launched again on each pass, because the previous tap left it
			// finishing.
			launch();
			Intent next = tap(v[0]);
			assertEquals((v[1] == 0 ? ACamera.class : AEdit.class).getName(),
					next.getComponent().getClassName());
			assertTrue(top.isFinishing());
		}
	}
}
