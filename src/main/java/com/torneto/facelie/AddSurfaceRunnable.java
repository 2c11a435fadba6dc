/*
 * Attaches the activity's preview SurfaceView to the preview container and keeps it layered as a
 * media overlay.
 */
package com.torneto.facelie;

class AddSurfaceRunnable implements Runnable {
    final CameraActivity.CameraStartTask owner;

    AddSurfaceRunnable(CameraActivity.CameraStartTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // If the view already has a parent, addView throws IllegalStateException. It is ignored so
        // the z-order call still runs.
        try {
            owner.activity.previewContainer.addView(owner.activity.surfaceView);
        } catch (IllegalStateException e) {
        }
        owner.activity.surfaceView.setZOrderMediaOverlay(true);
    }
}
