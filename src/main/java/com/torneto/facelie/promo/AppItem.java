package com.torneto.facelie.promo;

import android.content.Context;

//A Class to store application status details 
public class AppItem
{
	//Whether or not this app is already installed 
	boolean installed;
	//This holds the id of the slot where this icon is shown 
	int slotId;
	//Id of the app 
	int index;
	
	public AppItem(int index)
	{
		this.index = index;
	}
	//Returns the drawable resource id for icon image
	public int getIconResource(Context context)
	{ 
		// Looks up the drawable named "apps_" plus the index, e.g. index 12 gives apps_12; returns
		// 0 if no such drawable exists.
		return context.getResources().getIdentifier(
				"apps_"+ index,"drawable", context.getPackageName()); 
	}
}
