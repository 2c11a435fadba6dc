/*
 * Runs the camera screen: a camera preview plus a microphone level read from a MediaRecorder.
 * onResume shows the loading views and starts CameraStartTask in the background. Holding
 * recorderLock, the task starts the recorder, opens the selected camera and sets its display
 * orientation. Then it either measures the preview and posts SetupViewsRunnable, posts
 * AddSurfaceRunnable, or attaches the preview directly when switching cameras. onPause sets paused
 * under the same lock before releasing the camera, removing the surface view and stopping the
 * recorder. A failed start shows camera_busy and finishes the activity.
 */
package com.torneto.facelie;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torneto.facelie.promo.AdManager;
import com.torneto.facelie.promo.OtherGamesPromo;

import java.io.IOException;

public class CameraActivity  extends Activity implements SurfaceHolder.Callback{


	/**
	 * Reference width and height of the top bar, scaled by screenWidth / 800 in fitPreviewHeight.
	 */
	private static final int[] TOP_BAR_SIZE = {800, 91};
	private static final int[] CENTER_BAR_SIZE = {800, 342};
	public int cameraOrientation = 90;
	/**
	 * Set in onCreate when the device reports more than one camera; it decides whether openCamera
	 * passes a camera id.
	 */
	boolean hasFrontCamera = false;
	/**
	 * Lets the info dialog show at most once per activity instance.
	 */
	boolean infoPending = true;
	/**
	 * Guards mediaRecorder, camera and paused between the background start task, onPause and
	 * getMicLevel.
	 */
	private Object recorderLock = new Object();
	/**
	 * Written under recorderLock in onPause and read under it in doInBackground, so a start task
	 * that runs after onPause opens nothing.
	 */
	boolean paused;


	/**
	 * Takes two Boolean arguments, start (measure the preview) and toggle (camera switch). A false
	 * result makes onPostExecute show an error and finish.
	 */
	class CameraStartTask extends AsyncTask<Boolean, Void, Boolean>{

		final CameraActivity activity = CameraActivity.this;

		private CameraStartTask() {}

		// gives the helper runnables access to the enclosing activity
		CameraActivity getActivity() {
			return CameraActivity.this;
		}

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		private boolean openCamera(int cameraID){
			try {
				releaseCamera();

				if (hasFrontCamera){//only camera has front camera open, other will get error
					camera = Camera.open(cameraID);
				}else {
					// With one camera there is no id to pick, so the default Camera.open() is
					// used.
					camera = Camera.open();
				}

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					setCameraOrientation(CameraActivity.this, cameraID, camera);
				}

				return  camera != null;
			}catch (Exception e){
				return false;
			}
		}



		@Override
		protected Boolean doInBackground(Boolean... args) {
			// Callers must pass exactly these two values; a shorter array throws here.
			boolean start = args[0];
			boolean toggle = args[1];

			// onPause waits for this block. A task that runs after onPause opens nothing, and a
			// skipped first start is measured on the next resume.
			synchronized (recorderLock) {
				if (paused) {
					// Keeps the measure request so the next onResume passes it again. Returning
					// true avoids the error toast for a skipped start.
					pendingStart |= start;
					return true;
				}

				// The recorder survives camera switches; it is rebuilt only after onPause cleared
				// it or an earlier start failed.
				if (mediaRecorder == null){
					startRecorder();
				}

				if (openCamera(cameraId)){

					// On a switch the surface is already in place, so the preview is attached to
					// it directly. The loading views are then hidden without the promo dialogs.
					if (toggle){
						try {
							camera.setPreviewDisplay(surfaceHolder);
							camera.startPreview();
							runOnUiThread(new HideLoadingRunnable(this));
						}catch (IOException e){//corner case: at start, the other app working with camera stops it - error, shown by onPostExecute
							return false;
						}

					}else {
						//measure preview height
						if (start){
							// Only the first resume after onCreate that gets this far measures;
							// later resumes reattach the preview.
							measurePreview();

						}else {
							runOnUiThread(new AddSurfaceRunnable(this));
						}

					}

					return true;
				}else {
					return false;
				}
			}
		}


		private void measurePreview(){
			// Scales screenWidth by the preview's width-to-height ratio. For example, a 640x480
			// preview on a 480-pixel-wide screen gives previewHeight 640, before fitPreviewHeight
			// trims it.
			Camera.Parameters parameters = camera.getParameters();
			float ratio = (float)parameters.getPreviewSize().width / parameters.getPreviewSize().height;

			previewHeight = (int)(screenWidth * ratio);
			DebugLog.log("Camera =" + screenWidth +"x" + previewHeight + " oryginall=" + parameters.getPreviewSize().width +"x" + parameters.getPreviewSize().height);

			previewHeight = fitPreviewHeight(previewHeight);


			runOnUiThread(new SetupViewsRunnable(this));
		}

		private int fitPreviewHeight(int previewHeight){

			float topBarRatio = (float)screenWidth / TOP_BAR_SIZE[0];
			// Also sets the topOffset field as a side effect. For example, screenWidth 1080 gives
			// a ratio of 1.35 and topOffset (int)(91 * 1.35) = 122.
			topOffset = (int)(TOP_BAR_SIZE[1] * topBarRatio);

			float centerBarRatio = (float)screenWidth / CENTER_BAR_SIZE[0];
			int centerBarH =  (int)(CENTER_BAR_SIZE[1] * centerBarRatio);

			// Runs on the background thread; getHeight() is 0 if the button has not been laid out
			// yet.
			int buttonH =  (int)(startButton.getHeight() + resources.getDimension(R.dimen.button_start_margin_bottom));


			int spaceLeft = screenHeight  - (topOffset + centerBarH + previewHeight + buttonH);
			DebugLog.log("Space left="+ spaceLeft + " mScreenH="+screenHeight+" adsH="+DimensionUtil.dpToPx(50.0F, appContext)+" top="+topOffset+" cameraH="+previewHeight+" centerBarH="+centerBarH+" buttonH="+buttonH);


			// Takes one pixel per step until everything fits, which caps previewHeight at
			// screenHeight minus the other parts. For example, with screenHeight 1920, topOffset
			// 122, centerBarH 461 and buttonH 200, a 1440 preview becomes 1137.
			while (spaceLeft < 0){
				previewHeight = previewHeight - 1;
				spaceLeft = screenHeight  - (topOffset + centerBarH + previewHeight + buttonH);
			}



			return previewHeight;
		}



		@Override
		protected void onPostExecute(Boolean aBoolean) {

			if (!aBoolean){
				showErrorAndFinish(R.string.camera_busy);
			}
		}



		/**
		 * Records the microphone to /dev/null only so getMaxAmplitude can be polled. The source,
		 * format, encoder, output file, prepare, start order is the sequence MediaRecorder
		 * requires. The lock is reentrant, so taking it inside doInBackground's block does not
		 * deadlock.
		 */
		private void startRecorder(){
			synchronized (recorderLock) {
				mediaRecorder =new MediaRecorder();
				try {
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.setOutputFile("/dev/null");
					mediaRecorder.prepare();
					mediaRecorder.start();
				}catch (Exception e){
					// On any failure the recorder is released and cleared, so getMicLevel returns
					// Integer.MIN_VALUE and the next start task tries again.
					mediaRecorder.release();
					mediaRecorder = null;
				}
			}
		}
	}


	/**
	 * Stops the preview before releasing the camera. Nulling the field tells surfaceCreated,
	 * onPause and openCamera that no camera is held.
	 */
	private void releaseCamera(){
		if (camera != null){
			camera.stopPreview();
            camera.release();
			camera = null;
		}
	}



	Context appContext;
	Resources resources;
	FrameLayout previewContainer;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	CameraOverlayView recordingController;
	Button startButton;
	ImageView faceOval;
	View loadingView;
	ProgressBar progressBar;
	int previewHeight;
	int topOffset;
	/**
	 * Switched between 0 and 1 by toggleCameraFacing.
	 */
	int cameraId = 0;
	Camera camera;
	/**
	 * True when the next start task should measure the preview: set in onCreate, cleared in
	 * onResume, and set again by a task skipped during a pause.
	 */
	boolean pendingStart;
	AdManager adManager;
	MediaRecorder mediaRecorder;
	int screenWidth;
	private int screenHeight;


	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void readScreenSize(){
		Display display = getWindowManager().getDefaultDisplay();

		// Uses Display.getSize from API 13 on, and the deprecated getWidth and getHeight before
		// that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
	}


	private boolean checkCameraHardware(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}


	private void showLoading(){
		loadingView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Only surfaceCreated passes startPromo true. The info dialog (id 2) shows while the stored
	 * count is below 4 and this instance has not shown it yet. Otherwise the rate dialog (id 4)
	 * shows once the app has been used and not rated.
	 */
	public void finishLoading(boolean startPromo){
		loadingView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);

		if (startPromo){
			 if (AppPrefs.getInfoShowCount(this) < 4 && infoPending){
				infoPending = false;
				AppPrefs.incrementInfoShowCount(this);
				showDialog(2);
			} else if (AppPrefs.getUseCount(this) > 0 && !AppPrefs.isAppRated(this)){
				showDialog(4);
			}
		}


	}


	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Fetched before the hardware check, so it is set even when the activity finishes at once.
		adManager = AdManager.getInstance(this);


		//check camera hardwareManager
		if (checkCameraHardware(this)){
			readScreenSize();

			setContentView(R.layout.activity_camera);

			appContext =  getApplicationContext();
			resources = appContext.getResources();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
				// Before Gingerbread Camera.getNumberOfCameras is not available, so a single
				// camera is assumed.
				hasFrontCamera = (Camera.getNumberOfCameras() > 1);
			}else {
				hasFrontCamera = false;
			}

			loadingView = findViewById(R.id.loading_bck);
			previewContainer = (FrameLayout) findViewById(R.id.layout_cameraSurfaceToDrawView);
			startButton = (Button) findViewById(R.id.button_start);
			progressBar = (ProgressBar)findViewById(R.id.progressBar);
			faceOval = (ImageView)findViewById(R.id.image_faceOval);
			// Makes the first onResume measure the preview.
			pendingStart = true;
		}else {
			showErrorAndFinish(R.string.no_camera);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused. Ids 0 and 1 are the success and
		// failure results, 2 is info and 4 is rate; any other id returns null.
		Dialog dial =null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
			case 0: //start
				dial = new ResultDialog(this, true);
				break;
			case 1: //stop
				dial = new ResultDialog(this, false);
				break;
			case 2: //info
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
				builder.setPositiveButton(R.string.ok, null);
				dial = builder.create();
				break;
			case 4: //first rate
				builder.setMessage(R.string.rate).setTitle(R.string.rate_title).setIcon(R.mipmap.ic_launcher).setCancelable(false)
						.setPositiveButton(R.string.ratenow, new CameraRateListener(this))
						.setNegativeButton(R.string.ratelater, null);
				dial = builder.create();
				break;
		}

		return dial;
	}


	/**
	 * Shows a success or failure image and background. Its first button opens the store listing
	 * and marks the app rated on the first press, and opens the developer page after that.
	 */
	public class ResultDialog extends Dialog implements android.view.View.OnClickListener {

		public Button moreAppsButton;
		public Button closeButton;
		public Activity activity;
		private boolean success;


		public ResultDialog(Activity owner, boolean success) {
			super(owner);
			this.activity = owner;
			this.success = success;
		}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.button_resultfirst:
					if (AppPrefs.isAppRated(CameraActivity.this)){
						adManager.openDeveloperPage(CameraActivity.this, "Example Studio");
					}else {
						// Marked rated before the listing opens, so later dialogs and button
						// labels treat the app as rated.
						AppPrefs.markAppRated(CameraActivity.this);
						adManager.openStoreListing(CameraActivity.this, OtherGamesPromo.getPrimaryPackage(24), OtherGamesPromo.getAlternatePackage(24));

						// This dialog is reused by showDialog, so the new label is what the next
						// result shows.
						moreAppsButton.setText(R.string.moreApps);
					}
					break;
				case R.id.button_resultsecond:
					dismiss();
					break;
				default:
					break;
			}
			// Every click, including the close button, ends by dismissing the dialog.
			dismiss();
		}


		@Override
		protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_result);

			moreAppsButton = (Button) findViewById(R.id.button_resultfirst);
			closeButton = (Button) findViewById(R.id.button_resultsecond);

			moreAppsButton.setOnClickListener(this);
			if (AppPrefs.isAppRated(appContext)){
				moreAppsButton.setText(R.string.moreApps);
			}
			closeButton.setOnClickListener(this);

			ImageView resultImage = (ImageView)findViewById(R.id.iv_result);
			resultImage.setImageResource(success ? R.drawable.imgtrue : R.drawable.imgfalse);

			Animation aniTraslate = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom);
			resultImage.startAnimation(aniTraslate);

			LinearLayout layout = (LinearLayout)findViewById(R.id.layout_result);
			layout.setBackgroundResource(success ? R.drawable.result_bck_true : R.drawable.result_bck_false);

			// The 25dp padding is set after the background, because setting a background drawable
			// can replace the view's padding.
			int padding = (int)DimensionUtil.dpToPx(25.f, CameraActivity.this);
			layout.setPadding(padding, padding, padding, padding);
		}
	}




	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {

		// Waits for a running doInBackground to leave its locked block. After that, any camera or
		// recorder it opened is visible below, and later tasks see paused.
		synchronized (recorderLock) {
			paused = true;
		}

		if (camera != null){
			releaseCamera();
		}

		//removeView need to be called after releasing camera otherwise 'release was not called' errors
		previewContainer.removeView(surfaceView);

		//stop media recorder
		synchronized (recorderLock) {
			// stop() can throw; errors are ignored and the recorder is released and the field
			// cleared regardless, so the next start task builds a new recorder.
			if (mediaRecorder != null) {
				try {
					mediaRecorder.stop();
				} catch (Exception e) {
					//drop
				}
				mediaRecorder.release();
			}
			// Cleared even when there was no recorder, so the next start task always builds a
			// fresh one.
			mediaRecorder = null;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any tasks skipped while paused already folded their request into pendingStart, which is
		// passed here.
		showLoading();
		paused = false;

		// pendingStart is true only on the first resume after onCreate, or after a start task that
		// onPause skipped, so only that run measures the preview.
		new CameraStartTask().execute(pendingStart, false);
		// Cleared after the task is queued; a task that finds the activity paused sets it again.
		pendingStart = false;
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

		DebugLog.log("Camera Surface dimension= ["+width+","+height+"]");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera is null until a start task opens it, so this callback then does nothing.
		if (camera == null){
			return;
		}


		try {

			camera.setPreviewDisplay(holder);
			camera.startPreview();
			finishLoading(true);
		} catch (IOException e) {
			showErrorAndFinish(R.string.camera_busy);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null){
			camera.stopPreview();
		}
	}


	public int getMicLevel(){

		// Integer.MIN_VALUE marks "no reading", whether there is no recorder or the call failed.
		// getMaxAmplitude reports the peak since its previous call.
		if (mediaRecorder != null) {

			synchronized (recorderLock) {
				try {
					return mediaRecorder.getMaxAmplitude();
				} catch (Exception e) {
					//drop
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	public void onClickStartStop(View v) {
		if(recordingController != null){
			if (recordingController.isRecording()){

				// The blink state picks the result dialog: true shows id 0, false shows id 1. The
				// use count it bumps feeds the rate prompt in finishLoading.
				boolean status = recordingController.takeBlinkState();

				startButton.setText(this.getResources().getString(R.string.start));
				AppPrefs.incrementUseCount(this);

				showDialog(status ? 0 : 1);

			}else {
				recordingController.startRecording();
				startButton.setText(this.getResources().getString(R.string.stop));
			}
		}
	}


	public void toggleCameraFacing(){
		//Switch camera if required
		if(cameraId == 1){
			cameraId = 0;
		}
		else{
			cameraId = 1;
		}

		showLoading();

		// pendingStart is passed through so a switch made while paused still keeps a pending
		// measure request.
		new CameraStartTask().execute(pendingStart, true);
	}


	/**
	 * Sets the camera display orientation to match the current screen rotation
	 * */
	public static void setCameraOrientation(Activity activity, int cameraid, Camera camera){
		// For a front camera, for example, sensor orientation 270 with screen rotation 90 gives
		// (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. For a back camera at 90 with rotation 0,
		// (90 - 0 + 360) % 360 = 90.
		Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(cameraid, info);

		int rotaion = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees =0;

		switch (rotaion){
			case Surface.ROTATION_0: degrees= 0;break ;
			case Surface.ROTATION_90: degrees= 90;break;
			case Surface.ROTATION_180:degrees= 180;break;
			case  Surface.ROTATION_270:degrees= 270;break;
		}

		int result;

		if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		}
		else{
			result = (info.orientation - degrees + 360) % 360;
		}

		camera.setDisplayOrientation(result);

	}

	/**
	 * Used for a missing camera, a busy camera and a failed preview.
	 */
	public void showErrorAndFinish(int text){
		Toast.makeText(this, getResources().getString(text), Toast.LENGTH_SHORT).show();
		finish();
	}
}
