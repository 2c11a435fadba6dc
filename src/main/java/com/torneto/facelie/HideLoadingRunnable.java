/*
 * Posted by CameraStartTask after a camera switch, it hides the loading views without starting the
 * promo dialogs.
 */
package com.torneto.facelie;

class HideLoadingRunnable implements Runnable{

	final CameraActivity.CameraStartTask owner;

	HideLoadingRunnable(CameraActivity.CameraStartTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.getActivity().finishLoading(false);
	}
}
