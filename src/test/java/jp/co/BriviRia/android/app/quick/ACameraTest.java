/*
 * Drives the camera screen under Robolectric, with shadows standing in for the camera and the
 * preview surface. open() registers cameras from flattened parameter strings and adds sensors
 * before building the activity. surfaceChanged() fires the holder callbacks, which is when the
 * screen picks its sizes, and shoot() feeds a generated JPEG to the shutter and reads back the one
 * saved file. The tests cover control visibility, size choice, flash and effect cycling, camera
 * switching, pinch zoom, tilt-driven turns of the saved shot, share intents, failure dialogs and
 * leaving to the top screen. DeviceCamera's static busy flag is reset in open(), but jpeg is not,
 * so every test that shoots sets it first.
 */
package jp.co.BriviRia.android.app.quick;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The mdpi qualifier makes one dp one pixel, so the 360 x 674 display gives the pixel sizes traced
 * in the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h674dp-mdpi",
		shadows = {ACameraTest.DeviceCamera.class, ACameraTest.DeviceSurfaceView.class})
public class ACameraTest {

	/** Back camera: the largest 4:3 picture under 6 MP is 2592x1944; its preview is 640x480. */
	static final String BACK = "picture-size-values=4000x3000,1920x1080,3264x1836,640x480,2592x1944;"
			+ "preview-size-values=1920x1080,320x240,640x480,1280x720;flash-mode-values=off,on,auto;"
			+ "flash-mode=off;effect-values=none,negative,mono,sepia;effect=none;zoom-supported=true;"
			+ "max-zoom=2;zoom=0;focus-mode=auto";
	// The front camera has one size of each kind and fixed focus, and offers no flash or effect
	// values.
	static final String FRONT = "picture-size-values=640x480;preview-size-values=640x480;focus-mode=fixed";

	/**
	 * The device's camera: a camera that is not there fails to open; the shutter gives the JPEG,
	 * or nothing yet while it is null.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * These bytes go to the JPEG callback on each shutter press. The field is static, so it is
		 * shared across instances and keeps its value until a test sets it again.
		 */
		static byte[] jpeg;
		/** A camera that another app holds, or -1. */
		static int busy = -1;
		/**
		 * This is the real Camera behind this shadow; it is passed back to the JPEG callback as
		 * the camera that took the picture.
		 */
		@RealObject Camera real;

		@Implementation
		protected static Camera open(int id) {
			// An id past the registered cameras, or the one marked busy, throws as the platform's
			// open does. With no cameras registered, even id 0 fails.
			if (id >= Camera.getNumberOfCameras() || id == busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(id);
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpegCallback) {
			// While jpeg is null the callback never runs, so the screen stays mid-capture;
			// backDuringACaptureDoesNothing relies on this.
			if (jpeg != null) {
				jpegCallback.onPictureTaken(jpeg, real);
			}
		}
	}

	/** The device's surface: a preview's holder has a surface once it is created. */
	@Implements(SurfaceView.class)
	public static class DeviceSurfaceView extends ShadowSurfaceView {
		/**
		 * One holder per view, so the callbacks the preview adds through getHolder() are the same
		 * ones surfaceChanged() later fires.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				// Each call gives a fresh Surface, so code that asks the holder for its surface
				// never gets null.
				return new Surface();
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		/**
		 * This returns the same holder as getHolder(), so the test reaches the callbacks the
		 * screen registered.
		 */
		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	private ActivityController<ACamera> controller;
	private ACamera screen;

	// Cameras are registered in argument order. open() loads each one's parameters by opening it,
	// unflattening the string and releasing it, then adds the two sensors and runs the activity
	// through setup. Called with no arguments, it registers no camera at all.
	private ACamera open(String... cameras) {
		// busy is static, so a value set by an earlier test is cleared here before any camera is
		// opened.
		DeviceCamera.busy = -1;
		ShadowCamera.clearCameraInfo();
		for (int i = 0; i < cameras.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// The first camera faces back and any later ones face front, which decides what the
			// switch button cycles through.
			info.facing = i == 0 ? CAMERA_FACING_BACK : CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(i, info);
			Camera c = Camera.open(i);
			c.getParameters().unflatten(cameras[i]);
			// The camera is released so that its id is free when the screen opens it.
			c.release();
		}
		SensorManager sm = sensors();
		// Both sensor types are registered so that tilt() has sensors to take its events from.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		controller = Robolectric.buildActivity(ACamera.class).setup();
		screen = controller.get();
		return screen;
	}

	private SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private ViewGroup previewLayout() {
		return (ViewGroup) screen.findViewById(R.id.camera_layout_preview);
	}

	// Iterating a copy keeps the loop valid if a callback changes the holder's list. After the
	// surfaceCreated calls, a 360 x 480 change is reported to match the fitted preview area.
	private void surfaceChanged() {
		// Child 0 of the preview layout is the CameraPreview; its shadow holds the fake holder.
		View preview = previewLayout().getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 360, 480);
	}

	private Camera.Parameters params() {
		// This reads the screen's current camera each time, so after a switch it shows the newly
		// opened camera's parameters.
		return screen.camera.getParameters();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private int iconOf(int id) {
		// The resource id the shown drawable was created from identifies which icon is on screen.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Holds the phone with gravity along the screen's x and y, as the sensors report it. */
	private void tilt(float x, float y, int accuracy) {
		// The magnetic reading is sent first with the earlier timestamp, then gravity. The
		// accuracy goes on both events, so SENSOR_STATUS_UNRELIABLE marks both readings.
		SensorManager sm = sensors();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {0, 20, -40})
				.setAccuracy(accuracy).setTimestamp(1).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 0})
				.setAccuracy(accuracy).setTimestamp(2).build());
	}

	/** Takes a w x h shot and answers the saved file's name and JPEG size; the file is removed. */
	private String[] shoot(int w, int h) throws Exception {
		// ImageIO encodes a black w x h RGB JPEG, which becomes the bytes the shadow shutter hands
		// back.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		DeviceCamera.jpeg = jpeg.toByteArray();
		tap(R.id.camera_img_cam);
		// The folder must hold exactly one file, which is why each shot's file is deleted before
		// returning.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "QuickFramePhoto").listFiles();
		assertEquals(1, saved.length);
		BufferedImage image = ImageIO.read(saved[0]);
		// The size is read back from the saved image, so a shot saved turned shows its width and
		// height swapped.
		String[] shot = {saved[0].getPath(), image.getWidth() + "x" + image.getHeight()};
		assertTrue(saved[0].delete());
		return shot;
	}

	@Test
	public void openingShowsOfferedControlsAndLaysTheFrameOverTheFittedPreview() {
		// With only the back camera, flash and effect are offered, but there is no second camera
		// to switch to.
		open(BACK);
		assertTrue(shown(R.id.camera_img_flash) && shown(R.id.camera_txt_flash));
		assertTrue(shown(R.id.camera_img_effect) && shown(R.id.camera_txt_effect));
		assertFalse(shown(R.id.camera_img_inout));

		surfaceChanged();
		assertEquals("2592x1944", params().get("picture-size"));
		assertEquals("640x480", params().get("preview-size"));
		// 674 - (48 + 96 + 50) = 480 high, 360 wide: scale min(480 / 640, 360 / 480) = 0.75
		assertEquals(2, previewLayout().getChildCount());
		assertTrue(previewLayout().getChildAt(0) instanceof CameraPreview);
		assertTrue(previewLayout().getChildAt(1) instanceof OverlayView);
		// 640 x 480 at scale 0.75 is 480 high and 360 wide, so the preview, the overlay and the
		// after-shot image each take 360 x 480.
		for (View v : new View[] {previewLayout().getChildAt(0), previewLayout().getChildAt(1),
				screen.findViewById(R.id.camera_img_afterPreview)}) {
			assertEquals(360, v.getLayoutParams().width);
			assertEquals(480, v.getLayoutParams().height);
		}

		// Reopening with two cameras brings up the switch control and its label.
		open(BACK, FRONT);
		assertTrue(shown(R.id.camera_img_inout) && shown(R.id.camera_txt_inout));
	}

	@Test
	public void sizesFallBackToTheLargestWhenNoneFitsAndControlsHideWhenNotOffered() {
		// No 4:3 picture size is offered here, so the largest, 4000x3000, is picked. Flash offers
		// off and auto but not on, and the effect list lacks none; the test expects both controls
		// hidden with these lists.
		open("picture-size-values=1280x720,4000x3000,1920x1080;preview-size-values=800x480,1280x720;"
				+ "flash-mode-values=off,auto;effect-values=negative");
		assertFalse(shown(R.id.camera_img_flash));
		assertFalse(shown(R.id.camera_img_effect));
		surfaceChanged();
		assertEquals("4000x3000", params().get("picture-size"));
		assertEquals("800x480", params().get("preview-size"));

		// A camera with no flash or effect values at all also hides both controls.
		open("picture-size-values=640x480;preview-size-values=640x480");
		assertFalse(shown(R.id.camera_img_flash));
		assertFalse(shown(R.id.camera_img_effect));

		// Camera.Size is an inner class, so sizes are built through the screen's camera. compare
		// reads only the sizes, so null is passed for the preview.
		Camera.Size small = screen.camera.new Size(320, 240);
		Camera.Size large = screen.camera.new Size(1600, 1200);
		List<Camera.Size> sizes = new ArrayList<>(Arrays.asList(small, large));
		sizes.sort(new PictureSizeComparator(null));
		assertEquals(Arrays.asList(large, small), sizes);
		sizes = new ArrayList<>(Arrays.asList(small, large));
		sizes.sort(new PreviewSizeComparator(null));
		assertEquals(Arrays.asList(large, small), sizes);
	}

	@Test
	public void noCameraShowsTheErrorAndOkGoesToTop() {
		// No camera is registered, so opening camera 0 throws and the screen shows its camera
		// error dialog.
		open();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.cameraErrorMess), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the OK click queued before the started activity is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ATop.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aChosenFrameBecomesTheOverlay() {
		open(BACK);
		surfaceChanged();
		// The overlay starts with frame 00, read from OverlayView's static bitmap.
		assertEquals(R.drawable.frame_00, shadowOf(OverlayView.overlayBitmap).getCreatedFromResId());
		((RadioButton) screen.findViewById(R.id.over_03)).setChecked(true);
		assertEquals(R.drawable.frame_03, shadowOf(screen.overlayView.getOverImg()).getCreatedFromResId());
	}

	@Test
	public void flashAndEffectTapsSetTheCamera() {
		open(BACK);
		// Flash starts off, and each tap toggles between on and off with the icon following. Auto
		// is offered by the camera but never reached by the toggle.
		assertEquals(R.drawable.btn_noflash, iconOf(R.id.camera_img_flash));
		tap(R.id.camera_img_flash);
		assertEquals("on", params().getFlashMode());
		assertEquals(R.drawable.btn_flash, iconOf(R.id.camera_img_flash));
		tap(R.id.camera_img_flash);
		assertEquals("off", params().getFlashMode());
		assertEquals(R.drawable.btn_noflash, iconOf(R.id.camera_img_flash));

		assertEquals("none", params().getColorEffect());
		// From none, taps step through mono, sepia and back to none, so negative is skipped
		// although the camera offers it. Icon ids are stored as strings so they fit in the same
		// table.
		String[][] cycle = {{"mono", "" + R.drawable.btn_eff_mono}, {"sepia", "" + R.drawable.btn_eff_sepia},
				{"none", "" + R.drawable.btn_eff_none}};
		for (String[] effect : cycle) {
			tap(R.id.camera_img_effect);
			assertEquals(effect[0], params().getColorEffect());
			assertEquals(Integer.parseInt(effect[1]), iconOf(R.id.camera_img_effect));
		}
	}

	@Test
	public void switchCyclesCamerasAndTheFrontOneHasNoFlashNorFocus() {
		open(BACK, FRONT);
		// Flash is turned on before the switch, to show that the front camera still comes up with
		// flash off.
		tap(R.id.camera_img_flash);
		// Tapping the preview of the auto-focus back camera requests a focus.
		previewLayout().getChildAt(0).performClick();
		assertTrue(shadowOf(screen.camera).hasRequestedAutoFocus());

		tap(R.id.camera_img_inout);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(previewLayout().getChildAt(0) instanceof CameraPreview);
		// A camera with no flash values gets a colour filter on the flash control, and tapping it
		// leaves flash off.
		assertNotNull(((ImageView) screen.findViewById(R.id.camera_img_flash)).getColorFilter());
		assertEquals(R.drawable.btn_noflash, iconOf(R.id.camera_img_flash));
		tap(R.id.camera_img_flash);
		assertEquals("off", params().getFlashMode());
		previewLayout().getChildAt(0).performClick();
		// Tapping the preview of the fixed-focus front camera requests no auto focus.
		assertFalse(shadowOf(screen.camera).hasRequestedAutoFocus());

		// Another switch cycles back to camera 0, and the flash control loses its filter.
		tap(R.id.camera_img_inout);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertNull(((ImageView) screen.findViewById(R.id.camera_img_flash)).getColorFilter());
	}

	@Test
	public void aCameraThatWontOpenOnSwitchShowsTheErrorAndTheScreenStillAnswers() {
		open(BACK, FRONT);
		// Marking the front camera as held elsewhere makes the switch's open throw.
		DeviceCamera.busy = 1;
		tap(R.id.camera_img_inout);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.cameraErrorMess), shadowOf(dialog).getMessage());
		// After the failed switch, the screen still answers the top button.
		tap(R.id.camera_to_top);
		assertGoesToTop();
	}

	// Both fingers sit at y 0, with the second placed at 100 plus each entry, so each entry is the
	// span between the fingers. The first entry puts pointer 1 down and the rest are moves, with
	// event times 0, 1, 2 and so on.
	private void pinch(float... distances) {
		for (int i = 0; i < distances.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			props[1].id = 1;
			coords[0].x = 100;
			coords[1].x = 100 + distances[i];
			screen.dispatchTouchEvent(MotionEvent.obtain(0, i, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	// Each pinch goes down 100 apart and moves once wider, for one zoom step per call, held at
	// max-zoom 2 on the third call.
	@Test
	public void pinchZoomsOneStepPerMoveWithinTheRange() {
		open(BACK);
		int[] zooms = new int[3];
		for (int i = 0; i < 3; i++) {
			pinch(100, 150 + i);
			zooms[i] = params().getZoom();
		}
		assertArrayEquals(new int[] {1, 2, 2}, zooms);
		// Three narrowing moves take zoom from 2 down one step each, reaching 0, where the last
		// move is held.
		pinch(100, 50, 40, 30);
		assertEquals(0, params().getZoom());
	}

	@Test
	public void shutterSavesTheFramedShotAndBackReturnsToThePreview() throws Exception {
		open(BACK);
		surfaceChanged();
		// Gravity along +y is the phone held upright.
		tilt(0, 9.8f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		// A 160 x 120 landscape shot held upright is saved turned, as 120 x 160.
		String[] shot = shoot(160, 120);
		// The file is a PNG named after the folder, with a letter-and-digit part and six digits.
		assertTrue(shot[0], shot[0].matches(".*/QuickFramePhoto/QuickFramePhoto_[A-Za-z0-9]+_\\d{6}\\.png"));
		assertEquals("120x160", shot[1]);
		assertEquals(screen.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(R.id.camera_for_sns));
		assertNotNull(((ImageView) screen.findViewById(R.id.camera_img_afterPreview)).getDrawable());
		// The preview stays stopped while the after-shot panel shows the saved picture.
		assertFalse(shadowOf(screen.camera).isPreviewing());

		tap(R.id.save_back);
		assertFalse(shown(R.id.camera_for_sns));
		assertTrue(shadowOf(screen.camera).isPreviewing());

		shoot(160, 120);
		// Back with the panel open only returns to the preview; no activity is started.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(shown(R.id.camera_for_sns));
		assertTrue(shadowOf(screen.camera).isPreviewing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void theRollTurnsTheSavedShot() throws Exception {
		open(BACK);
		surfaceChanged();
		// gravity x, y -> roll -> screen turn, saved size of a 160x120 shot
		float[][] tilts = {{0, 9.8f, 0, 120}, {-9.8f, 0, 90, 160}, {0.5f, -9.8f, 180, 120}, {9.8f, 0, -90, 160}};
		for (float[] t : tilts) {
			tilt(t[0], t[1], SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
			assertEquals((int) t[2], screen.sensorMode);
			// A 160 x 120 shot is saved either as it is or turned, so 280 minus the saved width
			// gives the saved height.
			assertEquals((int) t[3] + "x" + (280 - (int) t[3]), shoot(160, 120)[1]);
			// save_back restarts the preview so the next tilt and shot can follow.
			tap(R.id.save_back);
		}
		// The last reliable tilt gave -90, and an unreliable reading is expected to leave
		// sensorMode there.
		tilt(0, 9.8f, SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertEquals(-90, screen.sensorMode);
	}

	@Test
	public void savedShotGoesToTheAppWhoseClassHoldsTheWordOrToAnyApp() throws Exception {
		open(BACK);
		surfaceChanged();
		String path = shoot(160, 120)[0];
		// With no matching app installed nothing starts, and the toast shows the instorllapp
		// string.
		tap(R.id.save_line);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(R.string.instorllapp), ShadowToast.getTextOfLatestToast());

		// This share target's activity class name holds the word line, which save_line is expected
		// to match.
		ResolveInfo line = new ResolveInfo();
		line.activityInfo = new ActivityInfo();
		line.activityInfo.name = "com.example.line.ShareActivity";
		line.activityInfo.applicationInfo = new ApplicationInfo();
		line.activityInfo.applicationInfo.packageName = "com.example.line";
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/*"), line);
		tap(R.id.save_line);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.line/com.example.line.ShareActivity", sent.getComponent().flattenToString());
		// The saved file goes out as a file URI in EXTRA_STREAM.
		assertEquals(Uri.parse("file://" + path), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// save_more sends the same stream with no component, so the system picks the receiving
		// app.
		tap(R.id.save_more);
		Intent any = shadowOf(screen).getNextStartedActivity();
		assertEquals("image/*", any.getType());
		assertNull(any.getComponent());
		assertEquals(Uri.parse("file://" + path), any.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aShotThatCannotBeDecodedGivesThePreviewBack() {
		open(BACK);
		surfaceChanged();
		// as on the device, bytes that are no image decode to nothing
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		DeviceCamera.jpeg = new byte[] {1, 2, 3};
		tap(R.id.camera_img_cam);
		// A failed decode clears capturing, restarts the preview and writes nothing. listFiles
		// answers null because the folder was never created.
		assertFalse(screen.capturing);
		assertFalse(shown(R.id.camera_for_sns));
		assertTrue(shadowOf(screen.camera).isPreviewing());
		assertNull(new File(Environment.getExternalStorageDirectory(), "QuickFramePhoto").listFiles());
	}

	private void assertGoesToTop() {
		assertEquals(ATop.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingGoesToTopAndReportsWhetherAShotWasSaved() throws Exception {
		open(BACK);
		tap(R.id.camera_to_top);
		assertGoesToTop();
		// Destroying the activity logs the Tracker event: open close when nothing was saved.
		controller.destroy();
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.endsWith(" : ACamera open close"));

		open(BACK);
		surfaceChanged();
		shoot(160, 120);
		tap(R.id.save_back);
		// With the panel already closed, back leaves for the top screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertGoesToTop();
		controller.pause().stop().destroy();
		// Tracker logs build up within the test, so the second screen's event is entry 1.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(1).msg.endsWith(" : ACamera success saved"));
	}

	@Test
	public void backDuringACaptureDoesNothing() {
		open(BACK);
		surfaceChanged();
		// With no JPEG the shutter never calls back, so the capture never finishes.
		DeviceCamera.jpeg = null;
		tap(R.id.camera_img_cam);
		assertTrue(screen.capturing);
		// While capturing, neither back nor the top button leaves the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		tap(R.id.camera_to_top);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}
}
