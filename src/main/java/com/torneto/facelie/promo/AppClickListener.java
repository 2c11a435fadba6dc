package com.torneto.facelie.promo;

import android.app.Activity;
import android.view.View;

//Click listener of our promo items 
final class AppClickListener implements View.OnClickListener
{
	final Activity activity;
	final AppItem item;
	
	/**
	 * Holds the activity and item so onClick can open the item's app later.
	 */
	AppClickListener(Activity activity, AppItem item)
	{
		this.activity = activity;
		this.item = item; 
	}
	/**
	 * Package names are looked up at click time from item.index; checker is set only by
	 * OtherGamesPromo.init.
	 */
	@Override
	public void onClick(View v)
	{ 
		//Open the clicked app using its primary and alternate package names 
		OtherGamesPromo.checker.openApp(activity, 
				OtherGamesPromo.getPrimaryPackage(item.index), 
				OtherGamesPromo.getAlternatePackage(item.index));
	}
}
