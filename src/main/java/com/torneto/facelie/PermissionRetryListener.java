/*
 * Handles a dialog click by asking the owning menu activity to recheck permissions, and opens the
 * camera only when that check passes.
 */
package com.torneto.facelie;

import android.content.DialogInterface;

class PermissionRetryListener implements DialogInterface.OnClickListener {

    final MainMenuActivity owner;

    PermissionRetryListener(MainMenuActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button of the dialog leads here, because which is ignored.
        if(owner.checkPermissions()) {
            owner.launchCamera();
        }
    }
}
