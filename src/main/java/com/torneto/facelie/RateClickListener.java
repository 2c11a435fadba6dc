/*
 * A dialog click listener that sends a click on any button to the owner's onRateIt, passing a null
 * argument.
 */
package com.torneto.facelie;

import android.content.DialogInterface;

class RateClickListener implements DialogInterface.OnClickListener {

    final MainMenuActivity owner;

    RateClickListener(MainMenuActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.onRateIt(null);
    }
}
