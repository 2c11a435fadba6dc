/*
 * Tests the promo slots on the main menu and the store links behind them. Packages are installed
 * through the shadow PackageManager to hide apps from the slots. The rotation time is written
 * straight into shared preferences to fake the passing of time, and the activity is paused and
 * resumed so the slots are rebuilt. Icons are identified by the drawable resource each slot was
 * created from.
 */
package com.torneto.facelie.promo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.torneto.facelie.MainMenuActivity;
import com.torneto.facelie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OtherGamesPromoTest {

	final ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class);

	/**
	 * Registering only a PackageInfo makes the package count as installed. It gives the package no
	 * launch intent.
	 */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Slot positions follow the order of MainMenuActivity.OTHER_APP_IDS.
	 */
	ImageView slot(int i) {
		return controller.get().findViewById(MainMenuActivity.OTHER_APP_IDS[i]);
	}

	int icon(int i) {
		return shadowOf(slot(i).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void slotsSkipInstalledAppsAndTheirAlternates() {
		install("com.torneto.butterflyinphone");   // items[0], index 12
		install("com.sam.firephonescreen");         // items[2], index 6, by its alternate
		controller.setup();

		// The installed items drop out, and the rest fill the five slots.
		assertEquals(R.drawable.apps_11, icon(0));
		assertEquals(R.drawable.apps_0, icon(1));
		assertEquals(R.drawable.apps_10, icon(2));
		assertEquals(R.drawable.apps_1, icon(3));
		assertEquals(R.drawable.apps_4, icon(4));
	}

	@Test
	public void slotsLeftOverStayHidden() {
		for (AppItem item : OtherGamesPromo.items) {
			// Every item except indexes 3 and 22 is installed, so only two icons remain.
			if (item.index != 3 && item.index != 22) {
				install(OtherGamesPromo.getPrimaryPackage(item.index));
			}
		}
		controller.setup();

		assertEquals(R.drawable.apps_22, icon(0));
		assertEquals(R.drawable.apps_3, icon(1));
		// Slots with no app left to show are gone, not just invisible, so they take no space.
		assertEquals(View.GONE, slot(2).getVisibility());
		assertEquals(View.GONE, slot(4).getVisibility());
	}

	void lastRotationSecondsAgo(int seconds) {
		// commit() writes synchronously, so the next resume reads the backdated time.
		controller.get().getSharedPreferences("cemeralie.shared.name", 0).edit()
				.putLong("cemeralie.othergamesrotationtime", System.currentTimeMillis() - seconds * 1000L).commit();
	}

	@Test
	public void pageRotatesAfterTwoMinutesAndWrapsPastTheEnd() {
		controller.setup();
		assertEquals(R.drawable.apps_12, icon(0));

		// 119 s is under the two-minute threshold, so the first slot keeps its icon.
		lastRotationSecondsAgo(119);
		controller.pause().resume();
		assertEquals(R.drawable.apps_12, icon(0));

		lastRotationSecondsAgo(121);
		controller.pause().resume();
		// Past 121 s the stored index moves to 4, and the icons shift with it.
		assertEquals(4, OtherGamesPromo.getRotationIndex(controller.get()));
		assertEquals(R.drawable.apps_10, icon(0));
		assertEquals(R.drawable.apps_22, icon(4));

		// Setting index 8 with a recent time avoids a rotation, so the page starts at 8. It runs
		// past the end of the list and wraps, showing apps_12 again in slot 3.
		OtherGamesPromo.saveRotationIndex(controller.get(), 8);
		lastRotationSecondsAgo(10);
		controller.pause().resume();
		assertEquals(R.drawable.apps_3, icon(2));
		assertEquals(R.drawable.apps_12, icon(3));

		lastRotationSecondsAgo(600);
		controller.pause().resume();
		// After a long wait the index wraps back to 0.
		assertEquals(0, OtherGamesPromo.getRotationIndex(controller.get()));
	}

	@Test
	public void iconTapOpensTheStoreListingOrTheInstalledApp() {
		MainMenuActivity activity = controller.setup().get();

		// Nothing in slot 0 is installed and no store app resolves the market link, so the web
		// listing starts.
		slot(0).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.torneto.butterflyinphone",
				shadowOf(activity).getNextStartedActivity().getDataString());

		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.sam.lizardinphone";
		launcher.activityInfo.name = "com.sam.lizardinphone.Main";
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.sam.lizardinphone");
		// Both the resolve info and the install are needed: the first gives the package a launch
		// intent and the second makes isInstalled true.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, launcher);
		install("com.sam.lizardinphone");

		slot(1).performClick();
		assertEquals("com.sam.lizardinphone", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void listingOpensInTheStoreAppForTheAlternateWhenOnlyItIsInstalled() {
		MainMenuActivity activity = controller.setup().get();
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "com.example.store.Details";
		Intent details = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sam.mouseonscreen"));
		// Only the alternate's market link resolves to a store activity.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, store);

		AdManager.getInstance(activity).openStoreListing(activity, "com.torneto.mouseonscreen", "com.sam.mouseonscreen");
		// With neither package installed the primary's listing is chosen, and its market link does
		// not resolve, so the web link starts.
		assertEquals("https://play.google.com/store/apps/details?id=com.torneto.mouseonscreen",
				shadowOf(activity).getNextStartedActivity().getDataString());

		install("com.sam.mouseonscreen");
		AdManager.getInstance(activity).openStoreListing(activity, "com.torneto.mouseonscreen", "com.sam.mouseonscreen");
		// With only the alternate installed its market link is chosen, and because it resolves,
		// the store app intent is kept.
		assertEquals(details.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}
}
