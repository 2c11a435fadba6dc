/*
 * On a CameraStartTask's behalf, builds the camera screen. It adds a CameraOverlayView and a
 * preview SurfaceView to the activity's preview container, registers the activity for surface
 * callbacks, then rescales and centers the face oval over the preview and shows it.
 */
package com.torneto.facelie;

import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

class SetupViewsRunnable implements Runnable {
    final CameraActivity.CameraStartTask owner;

    SetupViewsRunnable(CameraActivity.CameraStartTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The overlay puts its center strip previewHeight below its top bar.
        owner.activity.recordingController = new CameraOverlayView(owner.activity.appContext,owner.activity.previewHeight, owner.activity.hasFrontCamera, owner.activity);
        // The overlay goes in at index 0 and the preview at index 1, so the preview sits above it
        // in the container's child order.
        owner.activity.previewContainer.addView(owner.activity.recordingController, 0);

        owner.activity.surfaceView = new SurfaceView(owner.activity.appContext);
        owner.activity.surfaceHolder = owner.activity.surfaceView.getHolder();
        // The activity receives this surface's lifecycle callbacks.
        owner.activity.surfaceHolder.addCallback(owner.activity);
        owner.activity.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        owner.activity.surfaceView.setZOrderMediaOverlay(true);
        // The preview is screen width by previewHeight, offset topOffset from the container's top.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(owner.activity.screenWidth, owner.activity.previewHeight);
        layoutParams.topMargin = owner.activity.topOffset;
        layoutParams.gravity = Gravity.TOP;
        owner.activity.previewContainer.addView(owner.activity.surfaceView,1,layoutParams);

        // scale the face oval to 80% of the preview height and center it over the preview
        int maxHeight = (int) (owner.activity.previewHeight *0.8f);

        RelativeLayout.LayoutParams faceOvalLayoutParams = (RelativeLayout.LayoutParams)owner.activity.faceOval.getLayoutParams();
        // The width is scaled by the same factor to keep the oval's proportions. For example,
        // previewHeight 1000 gives maxHeight 800, and a 400x500 oval scales by 1.6 to 640x800,
        // with topMargin set to topOffset + 100.
        float scale = ((float)maxHeight)/faceOvalLayoutParams.height;
        float maxWidth = faceOvalLayoutParams.width*scale;
        faceOvalLayoutParams.topMargin = owner.activity.topOffset+(owner.activity.previewHeight-maxHeight)/2;
        faceOvalLayoutParams.height = maxHeight;
        faceOvalLayoutParams.width = (int)(maxWidth);

        // Centers the oval horizontally across the screen width.
        faceOvalLayoutParams.leftMargin = (owner.activity.screenWidth - faceOvalLayoutParams.width)/2;
        owner.activity.faceOval.setLayoutParams(faceOvalLayoutParams);

        owner.activity.faceOval.invalidate();
        owner.activity.faceOval.setVisibility(View.VISIBLE);
    }

}
