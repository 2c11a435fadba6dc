/*
 * Runs the main menu, which launches CameraActivity from the start button. From API 23 on, the
 * launch first asks for camera and audio permissions, and onRequestPermissionsResult launches the
 * camera or shows the retry dialog. The menu also shows the info, rate and permission dialogs and
 * refreshes the other-apps promo on each resume. The rate button opens the store listing until the
 * app is marked rated, then opens the developer page.
 */
package com.torneto.facelie;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torneto.facelie.promo.AdManager;
import com.torneto.facelie.promo.OtherGamesPromo;

public class MainMenuActivity extends Activity {

	/**
	 * The view ids OtherGamesPromo fills with its promo entries on every resume.
	 */
	public static final int[] OTHER_APP_IDS = {R.id.other_0, R.id.other_1, R.id.other_2, R.id.other_3, R.id.other_4};
	AdManager adManager;
	Context appContext;
	Button rateButton;



	final void launchCamera(){
		Intent intent = new Intent(this, CameraActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainmenu);

		appContext = getApplicationContext();
		adManager = AdManager.getInstance(this);
		rateButton = (Button)findViewById(R.id.button_rateit);

		// A rated app shows the more-apps label on the rate button instead.
		if (AppPrefs.isAppRated(appContext)){
			rateButton.setText(R.string.moreApps);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id: 3 is rate, 4 is info and 5 is the permission
		// retry. Any other id returns null.
		Dialog dial = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
			case 3: //first rate
				View rateLayout = LayoutInflater.from(this).inflate(R.layout.rate_layout, null);
				builder.setTitle(R.string.rate_title);
				builder.setIcon(R.mipmap.ic_launcher_round);
				builder.setView(rateLayout);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ratenow, new RateClickListener(this));
				builder.setNegativeButton(R.string.ratelater, null);
				dial = builder.create();
				break;
			case 4: //info
				CharSequence infoMsg;
				try {
					// If the HTML string cannot be parsed, the plain-text version is shown.
					infoMsg = Html.fromHtml(getResources().getString(R.string.infoHTML));
				}catch (Exception e){
					infoMsg = getResources().getString(R.string.infoTEXT);
				}
				builder.setTitle(R.string.info_title);
				builder.setCancelable(false);
				builder.setIcon(getResources().getDrawable(R.mipmap.ic_launcher));
				builder.setMessage(infoMsg);
				builder.setPositiveButton(getResources().getString(R.string.ok), null);
				dial = builder.create();
				break;
			case 5: //camera access permission
				builder.setTitle(R.string.permission_title);
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.permission_msg);
				builder.setPositiveButton(R.string.permission_again, new PermissionRetryListener(this));
				builder.setNegativeButton("Cancel", null);
				dial = builder.create();
				break;
		}
		return dial;
	}




	public void onInfo(View v){
		showDialog(4);
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	public void onRateIt(View v){
		if (AppPrefs.isAppRated(this)){
			adManager.openDeveloperPage(this, "Example Studio");
		}else {
			// Marked rated before the listing opens, so the button label and the resume-time rate
			// dialog switch at once.
			AppPrefs.markAppRated(this);

			rateButton.setText(R.string.moreApps);
			adManager.openStoreListing(this, OtherGamesPromo.getPrimaryPackage(24), OtherGamesPromo.getAlternatePackage(24));
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// 435 matches the request code checkPermissions uses; other requests are ignored.
		if (requestCode == 435){

			// A cancelled request delivers no results and counts as denied.
			boolean success = grantResults.length > 0;

			// Any single denied permission fails the whole request.
			for (int grant : grantResults) {
				if (grant == PackageManager.PERMISSION_DENIED) {
					success = false;
					break;
				}
			}

			if (success){
				launchCamera();
			}else {
				// Id 5 is the dialog whose positive button retries the request.
				showDialog(5);
			}

		}
	}


	@Override
	public void onResume() {
		super.onResume();

		OtherGamesPromo.init(this, OTHER_APP_IDS);
		OtherGamesPromo.showPromo(this);

		// The rate dialog shows on every resume once the info dialog has been shown at least once
		// and the app is not yet rated.
		if (AppPrefs.getInfoShowCount(appContext) > 0 && !AppPrefs.isAppRated(appContext)){
			showDialog(3);
		}
	}

	public void onStartClicked(View v){
		// Runtime permissions apply only from API 23; earlier versions go straight to the camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!checkPermissions()){
                return;
            }
		}

		launchCamera();
	}


	/**
	 * Requests both permissions together if either is missing and returns false. The result
	 * arrives later in onRequestPermissionsResult, which launches the camera when both are
	 * granted.
	 */
	public boolean checkPermissions() {

		int cameraPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int audioPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

		if ( cameraPermissionCheck != PackageManager.PERMISSION_GRANTED
				||  audioPermissionCheck != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 435);

			return false;
		}


		return true;
	}

}
