/*
 * Tests the main menu: its buttons and promo slots, the camera permission flow, the info dialog
 * and the rate button. Each test class instance builds its own controller, and open() brings the
 * activity to resumed. Buttons are found by their displayed text among the touchable views.
 * Permission answers are fed straight into onRequestPermissionsResult, and started intents are
 * read off the activity's shadow, which consumes them one at a time.
 */
package com.torneto.facelie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	/**
	 * Both permissions are granted or answered together, matching the two the start button
	 * requests.
	 */
	static final String[] CAMERA_AND_MIC = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh controller.
	 */
	final ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class);

	MainMenuActivity open() {
		return controller.setup().get();
	}

	/**
	 * Matches on the text resolved from the string resource and fails the test when no touchable
	 * button carries it.
	 */
	Button button(MainMenuActivity activity, int text) {
		for (View view : activity.getWindow().getDecorView().getTouchables()) {
			if (view instanceof Button && ((Button) view).getText().equals(activity.getString(text))) {
				return (Button) view;
			}
		}
		throw new AssertionError("no button " + activity.getString(text));
	}

	@Test
	public void menuShowsItsButtonsAndFivePromoSlots() {
		MainMenuActivity activity = open();

		button(activity, R.string.start);
		button(activity, R.string.info);
		assertEquals(activity.getString(R.string.rateit), activity.rateButton.getText());
		// All five slots are visible because nothing is installed, so every slot finds an app to
		// show.
		for (int id : MainMenuActivity.OTHER_APP_IDS) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void startWithPermissionsOpensTheCamera() {
		shadowOf(app).grantPermissions(CAMERA_AND_MIC);
		MainMenuActivity activity = open();

		button(activity, R.string.start).performClick();

		assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusalShowsThePermissionDialogWhoseButtonAsksAgain() {
		MainMenuActivity activity = open();

		button(activity, R.string.start).performClick();
		// Without granted permissions the start button requests both permissions with code 435.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(435, request.requestCode);
		assertEquals(2, request.requestedPermissions.length);
		// Robolectric records the permission request as a started activity. Consuming it here lets
		// the later null check see only new starts.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

		// A single denial is enough to keep the camera closed and show dialog id 5.
		activity.onRequestPermissionsResult(435, CAMERA_AND_MIC,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(5, (int) shadowOf(activity).getLastShownDialogId());

		shadowOf(app).grantPermissions(CAMERA_AND_MIC);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive click is delivered through a handler message. Once the looper idles, the
		// listener rechecks the now granted permissions and opens the camera.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void grantedAnswerOpensTheCameraAndOtherRequestCodesAreIgnored() {
		MainMenuActivity activity = open();

		// A result under any other request code is ignored, even when everything is granted.
		activity.onRequestPermissionsResult(1, CAMERA_AND_MIC, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.onRequestPermissionsResult(435, CAMERA_AND_MIC, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void infoButtonShowsTheInfoDialog() {
		MainMenuActivity activity = open();

		button(activity, R.string.info).performClick();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(4, (int) shadowOf(activity).getLastShownDialogId());
		assertEquals(activity.getString(R.string.info_title), shadowOf(dialog).getTitle());
	}

	@Test
	public void rateItOpensTheListingOnceThenTheDeveloperPage() {
		MainMenuActivity activity = open();

		activity.rateButton.performClick();
		// The first click marks the app rated and switches the button text in place.
		assertTrue(AppPrefs.isAppRated(app));
		assertEquals(activity.getString(R.string.moreApps), activity.rateButton.getText());
		Intent listing = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, listing.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.torneto.facelie", listing.getDataString());

		activity.rateButton.performClick();
		// After rating, the same button opens the developer search, with the space in the name
		// escaped.
		assertEquals("https://play.google.com/store/search?q=pub:Example%20Studio", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void ratedAppStartsWithMoreApps() {
		AppPrefs.markAppRated(app);

		assertEquals(app.getString(R.string.moreApps), open().rateButton.getText());
	}

	@Test
	public void ratePromptComesOnResumeAfterInfoUntilRated() {
		// One info showing is enough for the rate prompt, dialog id 3, to appear when the menu
		// resumes.
		AppPrefs.incrementInfoShowCount(app);
		MainMenuActivity activity = open();
		assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());

		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's click runs only after the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppPrefs.isAppRated(app));
		assertEquals("https://play.google.com/store/apps/details?id=com.torneto.facelie", shadowOf(activity).getNextStartedActivity().getDataString());

		ShadowDialog.reset();
		controller.pause().resume();
		// Once rated, resuming shows no prompt again.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
