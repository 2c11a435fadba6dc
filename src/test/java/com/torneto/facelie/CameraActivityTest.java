/*
 * Robolectric tests that drive the camera screen through its lifecycle using shadowed cameras,
 * recorder, surfaces and dialogs. Each test registers camera infos, then open() builds and resumes
 * the activity and drains the main looper. Because the start task runs inline by default, the
 * camera and recorder exist once open() returns. Preview surfaces never appear on their own, so
 * previewSurfaceCreated fires the holder callbacks by hand to start the preview and show any
 * dialog. Preference counters written by the app carry across openings inside one test and decide
 * which dialogs appear.
 */
package com.torneto.facelie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<CameraActivity> controller;

	@Before
	public void cameraDevice() {
		// the start task runs where it is executed, so each step is done when the call returns
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With the camera feature reported, the activity goes on to open a camera instead of
		// closing at once.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	/**
	 * ShadowCamera keeps infos by id, so calling this again with the same id replaces the earlier
	 * info.
	 */
	static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	static void twoCameras() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible. Idling then delivers work the
	 * start task posted back to the main thread. The controller is kept so tests can pause and
	 * resume the same activity.
	 */
	CameraActivity open() {
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Every registered SurfaceHolder callback is called, so the activity's own callback sees the
	 * creation just as it would on a device.
	 */
	static void previewSurfaceCreated(CameraActivity activity) {
		SurfaceHolder holder = activity.surfaceView.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	@Test
	public void noCameraShowsItsToastAndCloses() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);

		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).create().get();

		assertEquals(app.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraThatCannotOpenShowsBusyAndCloses() {
		CameraActivity activity = open();

		assertEquals(app.getString(R.string.camera_busy), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/** A camera that another app takes between opening and showing the preview. */
	@Implements(Camera.class)
	public static class TakenCamera extends ShadowCamera {
		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// raise lets a checked IOException escape a method that does not declare it, just as a
			// real camera failure would surface.
			CameraActivityTest.<RuntimeException>raise(new IOException("taken"));
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> void raise(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Test
	@Config(shadows = TakenCamera.class)
	public void cameraTakenDuringASwitchShowsBusyAndCloses() {
		twoCameras();
		CameraActivity activity = open();
		// the switch runs on a worker thread without a looper, as it does on a device
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread worker = new Thread(task);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});

		activity.toggleCameraFacing();
		// The failure is reported back on the main thread, so the looper must idle before the
		// toast and finish are visible.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.camera_busy), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openingLaysOutThePreviewAndHidesLoadingOnceItsSurfaceExists() {
		twoCameras();
		CameraActivity activity = open();

		assertTrue(activity.hasFrontCamera);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(activity.mediaRecorder).getState());
		// The back camera reports orientation 90, and at screen rotation 0 the display orientation
		// stays 90.
		assertEquals(90, shadowOf(activity.camera).getDisplayOrientation());
		assertSame(activity.recordingController, activity.previewContainer.getChildAt(0));
		assertSame(activity.surfaceView, activity.previewContainer.getChildAt(1));
		FrameLayout.LayoutParams preview = (FrameLayout.LayoutParams) activity.surfaceView.getLayoutParams();
		assertEquals(activity.previewHeight, preview.height);
		assertEquals(activity.topOffset, preview.topMargin);
		RelativeLayout.LayoutParams oval = (RelativeLayout.LayoutParams) activity.faceOval.getLayoutParams();
		// With a preview height of 426, the oval is (int) 340.8 = 340 tall and sits at topOffset +
		// (426 - 340) / 2 = topOffset + 43.
		assertEquals((int) (activity.previewHeight * 0.8f), oval.height);
		assertEquals(activity.topOffset + (activity.previewHeight - oval.height) / 2, oval.topMargin);
		assertEquals(View.VISIBLE, activity.faceOval.getVisibility());
		assertEquals(View.VISIBLE, activity.loadingView.getVisibility());

		previewSurfaceCreated(activity);

		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertEquals(View.INVISIBLE, activity.loadingView.getVisibility());
		assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
		// Dialog id 2 is shown only once the surface exists, not during open().
		assertEquals(2, (int) shadowOf(activity).getLastShownDialogId());
	}

	@Test
	public void previewShrinksOnlyWhenTheBarsAndButtonLeaveNoRoom() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		// 320 wide: a 640x480 preview is 426 tall, the top bar 36, the center bar 136, the button margin 16
		RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi");
		assertEquals(470 - 36 - 136 - 16, open().previewHeight);
		assertEquals(36, controller.get().topOffset);

		RuntimeEnvironment.setQualifiers("w320dp-h1000dp-mdpi");
		// At 1000 dp tall, 1000 - 36 - 136 - 16 = 812 rows are left, which is more than 426, so
		// the natural height stays.
		assertEquals(426, open().previewHeight);
	}

	@Test
	public void infoDialogShowsOncePerScreenAndFourTimesInAll() {
		twoCameras();
		for (int opening = 1; opening <= 5; opening++) {
			ShadowDialog.reset();
			CameraActivity activity = open();
			previewSurfaceCreated(activity);
			assertEquals(opening <= 4, ShadowDialog.getLatestDialog() != null);

			ShadowDialog.reset();
			// Pausing and resuming the same activity must not show the dialog again, even after a
			// new surface creation.
			controller.pause().resume();
			previewSurfaceCreated(activity);
			assertNull(ShadowDialog.getLatestDialog());
			// Destroying each activity keeps the five openings separate, while the shown count
			// persists in preferences.
			controller.pause().stop().destroy();
		}
		assertEquals(4, AppPrefs.getInfoShowCount(app));
	}

	@Test
	public void startRecordsAndStopShowsTheResultAndCountsAUse() {
		twoCameras();
		CameraActivity activity = open();
		Button start = activity.findViewById(R.id.button_start);

		start.performClick();
		assertTrue(activity.recordingController.isRecording());
		assertEquals(app.getString(R.string.stop), start.getText());

		start.performClick();
		assertFalse(activity.recordingController.isRecording());
		assertEquals(app.getString(R.string.start), start.getText());
		assertEquals(1, (int) shadowOf(activity).getLastShownDialogId());
		assertEquals(1, AppPrefs.getUseCount(app));
	}

	/**
	 * Dialog 0 shows the true result images and dialog 1 the false ones. The first button rates
	 * the app once and afterwards becomes the developer-page link.
	 */
	@Test
	public void resultDialogShowsTheResultAndRatesOnceThenOpensTheDeveloperPage() {
		twoCameras();
		CameraActivity activity = open();

		activity.showDialog(0);
		Dialog result = ShadowDialog.getLatestDialog();
		ImageView image = result.findViewById(R.id.iv_result);
		assertEquals(R.drawable.imgtrue, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.result_bck_true,
				shadowOf(result.findViewById(R.id.layout_result).getBackground()).getCreatedFromResId());

		result.findViewById(R.id.button_resultfirst).performClick();
		assertTrue(AppPrefs.isAppRated(app));
		assertFalse(result.isShowing());
		// No store app resolves the market link under Robolectric, so the web listing is the
		// intent that starts.
		assertEquals("https://play.google.com/store/apps/details?id=com.torneto.facelie",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// The same dialog object is shown again, and its first button's text now reflects the
		// rated state.
		activity.showDialog(0);
		Button first = result.findViewById(R.id.button_resultfirst);
		assertEquals(app.getString(R.string.moreApps), first.getText());
		first.performClick();
		assertEquals("https://play.google.com/store/search?q=pub:Example%20Studio",
				shadowOf(activity).getNextStartedActivity().getDataString());

		activity.showDialog(1);
		Dialog falseResult = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.imgfalse,
				shadowOf(((ImageView) falseResult.findViewById(R.id.iv_result)).getDrawable()).getCreatedFromResId());
		falseResult.findViewById(R.id.button_resultsecond).performClick();
		assertFalse(falseResult.isShowing());
		// getNextStartedActivity consumes each intent it returns, so null here means the second
		// button started nothing new.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void ratePromptFollowsAFinishedTestOnceTheInfoIsNoLongerDue() {
		twoCameras();
		for (int i = 0; i < 4; i++) {
			AppPrefs.incrementInfoShowCount(app);
		}
		previewSurfaceCreated(open());
		assertNull(ShadowDialog.getLatestDialog());

		AppPrefs.incrementUseCount(app);
		CameraActivity activity = open();
		previewSurfaceCreated(activity);
		assertEquals(4, (int) shadowOf(activity).getLastShownDialogId());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog buttons deliver their clicks through a handler message, so the looper must
		// idle before the rating is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppPrefs.isAppRated(app));
		assertEquals("https://play.google.com/store/apps/details?id=com.torneto.facelie",
				shadowOf(activity).getNextStartedActivity().getDataString());

		ShadowDialog.reset();
		// Once the app is rated, a new opening shows no prompt.
		previewSurfaceCreated(open());
		assertNull(ShadowDialog.getLatestDialog());
	}

	static MotionEvent touch(int action, float x, float y) {
		// The down time and event time are equal, and meta state 0 means no modifier keys.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	@Test
	public void cameraIconTapReopensTheOtherCamera() {
		twoCameras();
		CameraActivity activity = open();
		Camera first = activity.camera;
		CameraOverlayView overlay = activity.recordingController;
		// Giving the overlay a 320x470 surface sets the size from which its touch areas are laid
		// out.
		shadowOf(overlay).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);

		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 200));
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 200));
		// A tap at (300, 200) misses the camera icon, so the same camera stays open.
		assertSame(first, activity.camera);

		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		// The icon shows as pressed on down, and the switch happens only on up.
		assertTrue(overlay.pressed);
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));

		assertTrue(shadowOf(first).isReleased());
		// The front camera has id 1. It is opened after the back camera is released and is
		// previewing without the loading view or a dialog.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertEquals(View.INVISIBLE, activity.loadingView.getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void cameraIconIsOffWithoutAFrontCamera() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		CameraActivity activity = open();
		Camera only = activity.camera;
		shadowOf(activity.recordingController).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);

		activity.recordingController.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		activity.recordingController.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));

		assertSame(only, activity.camera);
		assertFalse(shadowOf(only).isReleased());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void overlayThreadDrawsBarsRecIconWaveAndStatusAndItsBlinkGivesTheResult() throws Exception {
		twoCameras();
		CameraActivity activity = open();
		CameraOverlayView overlay = activity.recordingController;
		Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		// Every holder method except lockCanvas returns null, so the drawing thread gets a canvas
		// over frame and unlocking posts nothing.
		overlay.holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(frame) : null);
		overlay.surfaceChanged(overlay.holder, 0, 320, 470);
		// Recording must be started so that the recording icon, its text and the status line are
		// drawn.
		activity.findViewById(R.id.button_start).performClick();

		overlay.surfaceCreated(overlay.holder);
		// The drawing thread gets 300 ms to draw at least one frame before surfaceDestroyed stops
		// it and the pixels are read.
		Thread.sleep(300);
		overlay.surfaceDestroyed(overlay.holder);

		int bar = frame.getPixel(160, overlay.topHeight - 2);
		assertEquals(Color.rgb(40, 40, 48), bar);
		assertEquals(Color.rgb(230, 230, 230), frame.getPixel(overlay.iconPadding + 2, overlay.iconPadding + 2));
		int recIconCenter = 320 - overlay.recIconMargin - overlay.recIcons[0].getWidth() / 2;
		assertEquals(Color.rgb(230, 0, 0), frame.getPixel(recIconCenter, overlay.topHeight / 2));
		// The red text lies between recTextX and the left edge of the recording icon, within the
		// top bar.
		assertTrue(countPixels(frame, overlay.recTextX, 0, recIconCenter - overlay.recIcons[0].getWidth() / 2, overlay.topHeight, Color.RED) > 0);
		assertEquals(Color.WHITE, frame.getPixel(10, overlay.waveBase));
		assertTrue(countPixels(frame, 0, overlay.statusTop, 320, overlay.statusTop + overlay.textAreaHeight, Color.WHITE) > 0);

		activity.findViewById(R.id.button_start).performClick();
		// Stopping after the drawn frames shows dialog id 0.
		assertEquals(0, (int) shadowOf(activity).getLastShownDialogId());
	}

	/**
	 * Counts exact color matches in the half-open rectangle from left to right and top to bottom.
	 * An empty rectangle gives 0.
	 */
	static int countPixels(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
		int count = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				if (bitmap.getPixel(x, y) == color) count++;
			}
		}
		return count;
	}

	@Test
	public void pauseReleasesCameraAndRecorderAndResumePutsThePreviewBack() {
		twoCameras();
		CameraActivity activity = open();
		Camera camera = activity.camera;

		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(activity.camera);
		assertNull(activity.mediaRecorder);
		assertNull(activity.surfaceView.getParent());

		controller.resume();
		assertSame(activity.previewContainer, activity.surfaceView.getParent());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(activity.mediaRecorder).getState());
		previewSurfaceCreated(activity);
		assertTrue(shadowOf(activity.camera).isPreviewing());
	}

	@Test
	public void pauseBeforeTheStartTaskRunsOpensNothingUntilTheNextResume() {
		twoCameras();
		List<Runnable> queued = new ArrayList<>();
		// Tasks are collected without running, so the test decides when each start task runs
		// relative to pause and resume.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		controller = Robolectric.buildActivity(CameraActivity.class).setup().pause();
		CameraActivity activity = controller.get();

		// The first start task runs after the activity has already paused, so it must leave camera
		// and recorder null.
		queued.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.camera);
		assertNull(activity.mediaRecorder);

		controller.resume();
		// Resuming queues a second start task at index 1, and running it opens everything as
		// usual.
		queued.get(1).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.previewContainer, activity.surfaceView.getParent());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(activity.mediaRecorder).getState());
	}

	/** A recorder paused too soon after it started, so that stop fails. */
	@Implements(MediaRecorder.class)
	public static class EarlyStopRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	@Test
	@Config(shadows = EarlyStopRecorder.class)
	public void pauseReleasesARecorderWhoseStopFails() {
		twoCameras();
		CameraActivity activity = open();
		MediaRecorder recorder = activity.mediaRecorder;

		controller.pause();

		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void displayOrientationFollowsFacingAndScreenRotation() {
		twoCameras();
		CameraActivity activity = open();
		Camera camera = activity.camera;

		// At rotation 0 the back camera at 90 gives 90. The front camera at 270 is mirrored,
		// giving (360 - 270) % 360 = 90.
		CameraActivity.setCameraOrientation(activity, 0, camera);
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		CameraActivity.setCameraOrientation(activity, 1, camera);
		assertEquals(90, shadowOf(camera).getDisplayOrientation());

		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		CameraActivity.setCameraOrientation(activity, 0, camera);
		// At rotation 90 the back camera gives (90 - 90 + 360) % 360 = 0. A front camera at 180
		// gives (360 - (180 + 90) % 360) % 360 = 90.
		assertEquals(0, shadowOf(camera).getDisplayOrientation());
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 180);
		CameraActivity.setCameraOrientation(activity, 1, camera);
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
	}
}
