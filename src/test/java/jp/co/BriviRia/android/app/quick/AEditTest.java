/*
 * Drives the photo editor under Robolectric. A photo arrives either by a share intent or by a pick
 * result, and the tests read back what the editor view draws through a recording Canvas to check
 * the photo's placement, turn and brightness filter. Photos are temp JPEGs written with ImageIO,
 * with an EXIF orientation tag when asked. save() expects exactly one file in QuickFramePhoto,
 * reads its size and deletes it, and leaving asks first and logs whether anything was saved. The
 * last two tests call ScaledBitmapLoader and BitmapUtils directly.
 */
package jp.co.BriviRia.android.app.quick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The top screen stores a 360 x 480 view on this display: 674 - (48 + 96 + 50) = 480 high. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h674dp-mdpi")
public class AEditTest {

	/** The device's media store: a photo that can't be read throws, as on the device. */
	@Implements(MediaStore.Images.Media.class)
	public static class DeviceMedia {
		/**
		 * This decodes whatever the resolver streams and closes the stream afterwards; a missing
		 * file fails in openInputStream, which the replaced method lets escape.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	private ActivityController<AEdit> controller;
	private AEdit edit;

	/** A w x h JPEG file, with an EXIF orientation tag when one is given. */
	private Uri photo(int w, int h, int orientation) throws Exception {
		// ImageIO writes a black RGB JPEG. EXIF is written into the same file only for a nonzero
		// orientation, so 0 means no tag at all.
		File file = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
			exif.saveAttributes();
		}
		return Uri.fromFile(file);
	}

	private AEdit open(Intent intent) {
		// The top screen is built first so that the view size it stores is there when the editor
		// sets up.
		Robolectric.buildActivity(ATop.class).setup();
		controller = Robolectric.buildActivity(AEdit.class, intent).setup();
		edit = controller.get();
		return edit;
	}

	private AEdit share(Uri uri) {
		return open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
	}

	/** What the editor draws: the photo with its matrix and paint, and the frame. */
	static class Screen extends Canvas {
		Bitmap photo;
		Bitmap frame;
		final Matrix matrix = new Matrix();
		Paint paint;

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix m, Paint p) {
			photo = bitmap;
			// The matrix is copied because the caller may go on changing its own.
			matrix.set(m);
			paint = p;
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint p) {
			frame = bitmap;
		}
	}

	private Screen screen() {
		Screen screen = new Screen();
		// Drawing the editor onto a fresh recorder captures its current state.
		edit.editorView.draw(screen);
		return screen;
	}

	/** Where the photo lies on the view: left, top, right, bottom, and its turn in degrees. */
	private float[] placed() {
		Screen s = screen();
		RectF r = new RectF(0, 0, s.photo.getWidth(), s.photo.getHeight());
		s.matrix.mapRect(r);
		float[] v = new float[9];
		s.matrix.getValues(v);
		float turn = (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
		return new float[] {Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom),
				Math.round(turn)};
	}

	/** Fingers at the given x, y pairs. */
	private void touch(int action, float... xy) {
		// Each x, y pair becomes one pointer, with ids from 0 in pair order; every event is at
		// time 0.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		edit.editorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Two fingers 100 apart around (200, 200) at the given angle. */
	private void fingers(int action, double degrees) {
		// At 0 degrees the fingers sit at (150, 200) and (250, 200); at 90 degrees they sit at
		// (200, 150) and (200, 250).
		float dx = (float) (50 * Math.cos(Math.toRadians(degrees)));
		float dy = (float) (50 * Math.sin(Math.toRadians(degrees)));
		touch(action, 200 - dx, 200 - dy, 200 + dx, 200 + dy);
	}

	private void tap(int id) {
		edit.findViewById(id).performClick();
	}

	private boolean panelShown() {
		return edit.findViewById(R.id.edit_for_sns).getVisibility() == View.VISIBLE;
	}

	/** Saves, and answers the saved JPEG's size; the file is removed. */
	private String save(int id) throws Exception {
		tap(id);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "QuickFramePhoto").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("QuickFramePhoto_\\w+\\.png"));
		BufferedImage image = ImageIO.read(saved[0]);
		assertTrue(saved[0].delete());
		return image.getWidth() + "x" + image.getHeight();
	}

	@Test
	public void aSharedPhotoLoadsAtOnceUnderTheFrame() throws Exception {
		share(photo(600, 800, 0));
		assertSame(edit.editorView, ((ViewGroup) edit.findViewById(R.id.edit_edit_layout)).getChildAt(0));
		Screen s = screen();
		assertEquals(600, s.photo.getWidth());
		assertEquals(R.drawable.frame_00, shadowOf(s.frame).getCreatedFromResId());
		// A 600 x 800 portrait photo covers the 360 x 480 view at scale 0.6, with no turn.
		assertArrayEquals(new float[] {0, 0, 360, 480, 0}, placed(), 0);
		// A shared photo starts no picker.
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void aPlainStartPicksAPhotoAndACancelWithNothingLoadedGoesToTop() throws Exception {
		// A plain intent makes the editor ask for an image with ACTION_PICK.
		open(new Intent());
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri content = Uri.parse("content://media/external/images/media/7");
		// The content URI is served from the bytes of an 800 x 600 JPEG through the resolver
		// shadow.
		byte[] jpeg = Files.readAllBytes(new File(photo(800, 600, 0).getPath()).toPath());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(content, () -> new ByteArrayInputStream(jpeg));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content));
		// landscape: turned 90 and scaled by max(480 / 800, 360 / 600) to cover the view, centred
		assertArrayEquals(new float[] {0, 0, 360, 480, 90}, placed(), 0);
		// Cancelling once a photo is loaded keeps the editor open.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertFalse(edit.isFinishing());

		// Cancelling a fresh editor with nothing loaded goes to the top screen.
		open(new Intent());
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void aPhotoTheLoaderCannotReadLeavesTheFrameAlone() {
		// the host's media store answers any URI, so only the editor's own loader fails here
		share(Uri.fromFile(new File("/no/such/photo.jpg")));
		Screen s = screen();
		// Nothing is drawn with a matrix, so the photo stays null while the frame still draws.
		assertNull(s.photo);
		assertEquals(R.drawable.frame_00, shadowOf(s.frame).getCreatedFromResId());
	}

	@Test
	@Config(shadows = DeviceMedia.class)
	public void withNoPhotoLoadedTheEditButtonsDoNothing() throws Exception {
		open(new Intent());
		// Under DeviceMedia the missing file throws, so no editor view is made.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such/photo.jpg"))));
		assertNull(edit.editorView);
		tap(R.id.edit_img_angle);
		tap(R.id.edit_img_save);
		assertFalse(panelShown());
		// Even with nothing loaded, back still brings the leave dialog.
		askToLeave(true);
	}

	@Test
	public void anExifTurnedPhotoComesUpright() throws Exception {
		// The ROTATE_90 tag turns the 800 x 600 file so it is 600 wide, and it then fits like a
		// portrait photo with no turn.
		share(photo(800, 600, ExifInterface.ORIENTATION_ROTATE_90));
		assertEquals(600, screen().photo.getWidth());
		assertArrayEquals(new float[] {0, 0, 360, 480, 0}, placed(), 0);
	}

	@Test
	public void oneFingerDragsAndTwoFingersZoomAboutThemAndTurn() throws Exception {
		share(photo(600, 800, 0));
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 130, 140);
		touch(MotionEvent.ACTION_UP, 130, 140);
		// A one-finger drag by (30, 40) shifts the fitted 0, 0, 360, 480 by the same amount.
		assertArrayEquals(new float[] {30, 40, 390, 520, 0}, placed(), 0);

		// spread from 100 to 200 apart about (200, 200): the point under the fingers stays there
		touch(MotionEvent.ACTION_DOWN, 150, 200);
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0);
		touch(MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
		// Doubling about (200, 200) sends 30 to 200 + (30 - 200) × 2 = -140, 40 to -120, 390 to
		// 580 and 520 to 840.
		assertArrayEquals(new float[] {-140, -120, 580, 840, 0}, placed(), 0);

		fingers(MotionEvent.ACTION_MOVE, 10);
		fingers(MotionEvent.ACTION_MOVE, 40);
		// The expected turn is 30, the step from 10 to 40 degrees.
		assertEquals(30, placed()[4], 0);
		// across the seam of the angle: 170 to -170 is a turn of 20, not -340
		fingers(MotionEvent.ACTION_MOVE, 170);
		fingers(MotionEvent.ACTION_MOVE, -170);
		// Going from 40 to 170 adds 130 for 160, and crossing to -170 adds 20 more for 180.
		assertEquals(180, placed()[4], 0);
	}

	@Test
	public void angleTurnsOrSnapsAndRematrixSnapsAndRefits() throws Exception {
		share(photo(600, 800, 0));
		// The angle button turns the unturned photo to 90.
		tap(R.id.edit_img_angle);
		assertEquals(90, placed()[4], 0);
		// rematrix refits the turned photo to cover the view: scale max(480 / 600, 360 / 800)
		tap(R.id.edit_img_rematrix);
		// Turned, the photo is 800 x 600; at scale 0.8 it becomes 640 x 480, centred at (360 -
		// 640) / 2 = -140 to 500.
		assertArrayEquals(new float[] {-140, 0, 500, 480, 90}, placed(), 0);

		touch(MotionEvent.ACTION_DOWN, 150, 200);
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10);
		fingers(MotionEvent.ACTION_MOVE, 20);
		fingers(MotionEvent.ACTION_MOVE, 50);
		assertEquals(120, placed()[4], 0);
		tap(R.id.edit_img_angle);
		// From 120, the angle button snaps back to 90.
		assertEquals(90, placed()[4], 0);

		fingers(MotionEvent.ACTION_MOVE, 110);
		// Moving from 50 to 110 degrees adds 60 to the 90.
		assertEquals(150, placed()[4], 0);
		tap(R.id.edit_txt_rematrix);
		// Snapped to 180, the photo is upright in size again and refits at 0.6 to exactly 360 x
		// 480.
		assertArrayEquals(new float[] {0, 0, 360, 480, 180}, placed(), 0);
	}

	private float brightness() {
		// The filter is read from the paint the photo was drawn with.
		ColorMatrix m = new ColorMatrix();
		((ColorMatrixColorFilter) screen().paint.getColorFilter()).getColorMatrix(m);
		return m.getArray()[3]; // red, green and blue each gain this times alpha
	}

	@Test
	public void seekBarSetsBrightnessAndRadioSetsTheFrame() throws Exception {
		share(photo(600, 800, 0));
		SeekBar bar = (SeekBar) edit.findViewById(R.id.edito_seekbar);
		// Progress 0 and 20, the ends of the bar, give -0.5 and 0.5.
		float[] expected = {-0.5f, 0.5f, 0.0005f};
		int[] progress = {0, 20, 10};
		for (int i = 0; i < progress.length; i++) {
			bar.setProgress(progress[i]);
			// Idling the main looper lets any work queued by the change run before the draw is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(expected[i], brightness(), 1e-6);
		}
		((RadioButton) edit.findViewById(R.id.over_11)).setChecked(true);
		assertEquals(R.drawable.frame_11, shadowOf(screen().frame).getCreatedFromResId());
	}

	@Test
	public void zoomAndMarginScaleAboutTheCentre() throws Exception {
		share(photo(600, 800, 0));
		edit.editorView.setMoveZoom(2);
		// Zoom 2 about the centre (180, 240) sends 0 to 360 to -180 to 540, and 0 to 480 to -240
		// to 720.
		assertArrayEquals(new float[] {-180, -240, 540, 720, 0}, placed(), 0);
		edit.editorView.setMoveMarign(0.5f);
		// Margin 0.5 leaves 180 x 240 about the same centre, which is half the fitted size rather
		// than half the zoomed one.
		assertArrayEquals(new float[] {90, 120, 270, 360, 0}, placed(), 0);
	}

	@Test
	public void saveWritesThePlacedPhotoWithTheFrameAndThePanelHoldsTheEdits() throws Exception {
		share(photo(600, 800, 0));
		// 360 x 480 / fit scale 0.6, turned -90 for a portrait frame
		assertEquals("800x600", save(R.id.edit_img_save));
		// the brightness filter is drawn once, on the photo: the turned copy adds none
		String drawn = shadowOf(edit.editorView.getSaveImg()).getDescription();
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count less one counts
		// every occurrence.
		assertEquals(1, drawn.split("ColorMatrixColorFilter", -1).length - 1);
		assertEquals(edit.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		assertTrue(panelShown());
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 130, 140);
		tap(R.id.edit_img_angle);
		// While the panel is shown, drags and the angle button leave the placement as it was.
		assertArrayEquals(new float[] {0, 0, 360, 480, 0}, placed(), 0);

		tap(R.id.save_back);
		assertFalse(panelShown());
		((RadioButton) edit.findViewById(R.id.over_11)).setChecked(true);
		// With frame 11 the save is expected upright at 600 x 800.
		assertEquals("600x800", save(R.id.edit_txt_save));
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(panelShown());
		// Back with the panel open only closes it; no leave dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anUnmovedSmallPhotoIsSavedFromTheViewSnapshot() throws Exception {
		// the heap allows 450 px, so a square photo stays under the view's 480: the view is saved, doubled
		share(photo(100, 100, 0));
		// 360 x 480 doubled is 720 x 960.
		assertEquals("720x960", save(R.id.edit_img_save));
	}

	@Test
	public void sisterAppGetsTheImageWhenInstalledElseItsMarketPage() throws Exception {
		share(photo(600, 800, 0));
		save(R.id.edit_img_save);
		tap(R.id.s_roundphoto);
		// Without the sister package installed, the tap opens its market page.
		Intent market = shadowOf(edit).getNextStartedActivity();
		assertEquals("market://details?id=jp.co.BriviRia.android.app.roundphoto", market.getDataString());

		PackageInfo info = new PackageInfo();
		info.packageName = "jp.co.BriviRia.android.app.roundphoto";
		shadowOf(edit.getPackageManager()).installPackage(info);
		tap(R.id.s_roundphoto);
		Intent sent = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Once the package is installed, the image goes to the component named by the
		// app_cn_roundphoto string inside it.
		assertEquals(info.packageName + "/" + edit.getString(R.string.app_cn_roundphoto),
				sent.getComponent().flattenToString());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stream.toString().matches("file:///.*/QuickFramePhoto/QuickFramePhoto_\\w+\\.png"));
	}

	private AlertDialog askToLeave(boolean byKey) {
		// Back and the top button are expected to bring the same confirm dialog.
		if (byKey) {
			edit.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else {
			tap(R.id.edit_to_top);
		}
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.really_tfinish), shadowOf(dialog).getMessage());
		return dialog;
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingAsksFirstAndReportsWhetherItSaved() throws Exception {
		share(photo(600, 800, 0));
		// The negative button keeps the editor open, and the positive one goes to the top screen.
		press(askToLeave(false), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertFalse(edit.isFinishing());
		press(askToLeave(true), AlertDialog.BUTTON_POSITIVE);
		assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		assertTrue(edit.isFinishing());
		controller.pause().stop().destroy();
		// Closing without a save logs open close; after a save, the same teardown logs success
		// saved.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(1).msg.endsWith(" : AEdit open close"));

		share(photo(600, 800, 0));
		save(R.id.edit_img_save);
		controller.pause().stop().destroy();
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(3).msg.endsWith(" : AEdit success saved"));
	}

	private String loaded(int w, int h, int maxWidth, int maxHeight) throws Exception {
		// The result's size is reported for a temp JPEG loaded within the given box.
		Bitmap b = new ScaledBitmapLoader(RuntimeEnvironment.getApplication()).loadScaledBitmap(
				photo(w, h, 0), maxWidth, maxHeight);
		return b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void loaderSamplesByPowersOfTwoAndResizesOnlyLargeTargets() throws Exception {
		assertEquals(2, ScaledBitmapLoader.calculateInSampleSize(4000, 3000, 1000, 1000));
		assertEquals(1, ScaledBitmapLoader.calculateInSampleSize(600, 800, 740, 986));
		assertEquals(8, ScaledBitmapLoader.calculateInSampleSize(4000, 4000, 500, 500));
		// sample 4 is cut to 2 under 3400 px, and 1600 x 1200 is kept for an 800 x 600 target
		assertEquals("1600x1200", loaded(3200, 2400, 800, 600));
		// the 2250 x 1500 cover of a 1500 box is over 1,440,000 px: resized exactly
		assertEquals("2250x1500", loaded(3000, 2000, 1500, 1500));
	}

	@Test
	public void exifTagsMapToClockwiseTurns() throws Exception {
		int[][] tags = {{ExifInterface.ORIENTATION_NORMAL, 0}, {ExifInterface.ORIENTATION_ROTATE_180, 180},
				{ExifInterface.ORIENTATION_ROTATE_270, 270}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0}};
		for (int[] tag : tags) {
			assertEquals(tag[1], BitmapUtils.readExifRotation(photo(8, 6, tag[0]).getPath()));
		}
		assertEquals(0, BitmapUtils.readExifRotation(photo(8, 6, 0).getPath()));
		assertEquals(0, BitmapUtils.readExifRotation("/no/such/file.jpg"));

		Bitmap original = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// A zero turn returns the same bitmap. A 270 turn swaps 8 x 6 to 6 wide and recycles the
		// source, so the original can't be drawn afterwards.
		assertSame(original, BitmapUtils.rotateBitmap(original, 0));
		Bitmap turned = BitmapUtils.rotateBitmap(original, 270);
		assertEquals(6, turned.getWidth());
		assertTrue(original.isRecycled());
	}
}
