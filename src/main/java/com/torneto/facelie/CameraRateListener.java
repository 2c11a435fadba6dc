/*
 * Positive-button handler of CameraActivity's rate dialog (id 4).
 */
package com.torneto.facelie;

import android.content.DialogInterface;

import com.torneto.facelie.promo.OtherGamesPromo;

class CameraRateListener implements DialogInterface.OnClickListener {

	final CameraActivity mCameraActivity;

	CameraRateListener(CameraActivity cameraActivity) {

		mCameraActivity = cameraActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Marks the app rated before opening the store listing for OtherGamesPromo's two packages,
		// so the rate dialog stops appearing.
		AppPrefs.markAppRated(mCameraActivity);
		mCameraActivity.adManager.openStoreListing(mCameraActivity, OtherGamesPromo.getPrimaryPackage(24), OtherGamesPromo.getAlternatePackage(24));
	}
}
