package com.torneto.facelie;

import android.content.DialogInterface;

import com.torneto.facelie.promo.OtherGamesPromo;

class CameraRateListener implements DialogInterface.OnClickListener {

	final CameraActivity mMainMenuActivity;

	CameraRateListener(CameraActivity mainMenuActivity) {

		mMainMenuActivity = mainMenuActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The app is marked rated before the listing opens, so checks on AppPrefs.isAppRated stop
		// offering the rate prompt.
		AppPrefs.markAppRated(mMainMenuActivity);
		mMainMenuActivity.adManager.openStoreListing(mMainMenuActivity, OtherGamesPromo.getPrimaryPackage(24), OtherGamesPromo.getAlternatePackage(24));
	}
}
