package com.torneto.facelie.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

//Other games promo helper class
public class OtherGamesPromo
{ 
	//List of currently shown items 
	static ArrayList<AppItem> shownItems;
	//Slot Ids in the application's activity xml file which our promotional items will occupy 
	static int[] slotIds;
	//AdManager object which checks installed status of promoted apps and opens them
	static AdManager checker; 
	
	//Call this method before showPromo and pass a list of slot ids 
	//which will be replaced with your apps' icons
	public static void init(Context context, int[] slotIds)
	{ 
		// showPromo reads slotIds and the click listener uses checker, so this must run before
		// either.
		OtherGamesPromo.slotIds = slotIds;
		//Let's initialize our checker 
		OtherGamesPromo.checker = AdManager.getInstance(context);
	}
	//List of promoted apps
	public final static AppItem[] items = new AppItem[]{
		new AppItem(12),
		new AppItem(11),
		new AppItem(6), 
		new AppItem(0),
		new AppItem(10),
		new AppItem(1),
		new AppItem(4),
		new AppItem(15),
		new AppItem(22),
		new AppItem(18),
		new AppItem(3)
	};

	//Key of First App index in rotation for rotation persistance
	private final static String KEY_ROT_ID = "cemeralie.othergamesrotationindex";
	//Key of Time when last rotation occured 
	private final static String KEY_ROT_TIME = "cemeralie.othergamesrotationtime";
	
 
	//Find last "first index" of promo apps for rotation
	public final static int getRotationIndex(Context context)
	{
		// All rotation state lives in "cemeralie.shared.name"; with no saved index, rotation
		// starts at position 0 of items.
		SharedPreferences prefs = context.getSharedPreferences("cemeralie.shared.name", Context.MODE_PRIVATE);
		return prefs.getInt(KEY_ROT_ID, 0);
	}

	//Save last time of rotation for checking rotation delay
	public final static void saveRotationTime(Context context)
	{
		SharedPreferences.Editor editor = context.
				getSharedPreferences("cemeralie.shared.name", Context.MODE_PRIVATE).edit();
		editor.putLong(KEY_ROT_TIME, System.currentTimeMillis());
		// commit writes before returning, so a later getRotationTime in the same run sees this
		// time.
		editor.commit();
	}
  
	//Helper method to determine number of missing applications 
	private static int countMissingApps(Context context)
	{
		int missingCount = 0;
		//Cycle through all the apps
		for (int i = 0; i < items.length; i++)
		{
			//First check primary app installed status 
			items[i].installed = AdManager.isInstalled(getPrimaryPackage(items[i].index),context);
			// The alternate is checked only when the primary is missing; an item counts as
			// installed if either package is.
			if (!items[i].installed)
			{
				//If not primary app, check for alternate package status 
				items[i].installed = AdManager.isInstalled(getAlternatePackage(items[i].index),context);
			}
			if (!items[i].installed) missingCount++;
		}
		return missingCount;
	}
	
	//This method displays promo icons on calling activity
	public static void showPromo(Activity activity)
	{
		//The rotation and rotation delay logic is implemented here
		long rotationTime = getRotationTime(activity);
		// Long.MIN_VALUE means no time was ever saved; storing now makes the first rotation happen
		// two minutes after the first show.
		if (rotationTime == Long.MIN_VALUE)
		{
			rotationTime = System.currentTimeMillis();
			saveRotationTime(activity);
		}
		//First get the index of first shown app to detect rotation
		int firstIndex = getRotationIndex(activity);
		//Is it time to rotate? If yes, save rotation time and rotation index	
	    boolean rotate = System.currentTimeMillis() - rotationTime > (2 * 60 * 1000);
		// 2 * 60 * 1000 is 120000 ms; any gap longer than that advances the page once, however
		// long the gap was.
		if (rotate) 
		{
			firstIndex+= slotIds.length - 1; //Add page size - 1 to current first index to create next index
			// This wraps to 0 instead of taking a remainder: with 11 items and 4 slots, the saved
			// index goes 0, 3, 6, 9, 12, which becomes 0.
			if (firstIndex > items.length - 1) firstIndex = 0;
			saveRotationIndex(activity,firstIndex);
			saveRotationTime(activity);
		}
		//Next go through apps list and update installed status of each app 
		countMissingApps(activity);
		//Rebuild the shown items list from scratch
		shownItems = new ArrayList<AppItem>();
		//Hide earlier icons first
		for (int i = 0; i < slotIds.length; i++)
		{
			// All slots are hidden first, so slots left unfilled when fewer apps are missing than
			// there are slots stay hidden.
			ImageView iconView = (ImageView) activity.findViewById(slotIds[i]);
			iconView.setVisibility(View.GONE);
		}
		// Slots advance only for apps not installed, and also when the slot view is not found,
		// which leaves that slot empty.
		int shownItemCount = 0; //Keep index of the next slot
		for (int i = 0; i < items.length; i++)
		{
			// Stop as soon as every slot has an app.
			if (shownItemCount >= slotIds.length) break;
			//Get the real index of the item to be shown
			if (firstIndex > items.length - 1) firstIndex = 0;
			// The loop runs at most items.length times, so each item is tried once per call,
			// walking from firstIndex and wrapping to 0 at the end.
			AppItem item = items[firstIndex];
			//Check if item is already installed
			if (!item.installed)
			{ 
				//Get slot (the imageview)
				ImageView iconView = (ImageView) activity.findViewById(slotIds[shownItemCount]);
				//If the slot exists 
				if (iconView != null)
				{ 
					//Add item to shown items list
					shownItems.add(item);
					//Show app's icon
					iconView.setImageResource(item.getIconResource(activity));
					iconView.setVisibility(View.VISIBLE);
					//Set click listener 
					iconView.setOnClickListener(new AppClickListener(activity,item));
					//Remember the slot of this item
					item.slotId = slotIds[shownItemCount];
				}
				//Next slot
				shownItemCount++;
			}
			//Call the next item in the order
			firstIndex++;
		}
	}
	//Returns last time of rotation
	public static final long getRotationTime(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("cemeralie.shared.name", Context.MODE_PRIVATE);
		// Long.MIN_VALUE is returned when no time has been saved; showPromo checks for it.
		return prefs.getLong(KEY_ROT_TIME, Long.MIN_VALUE);
	}

	//Save this index when rotating the records
	public static final void saveRotationIndex(Context context, int firstIndex)
	{
		SharedPreferences.Editor editor = context.
				getSharedPreferences("cemeralie.shared.name", Context.MODE_PRIVATE).edit();
		editor.putInt(KEY_ROT_ID, firstIndex);
		editor.commit();
	}

	//This method returns the primary application package name for the given 
	//application index
	public static final String getPrimaryPackage(int index)
	{
		// Indices without a case return the text "null", not a null reference.
		String aPackage = "null";

		// Each index listed in items needs a case here, and a matching apps_ drawable for its
		// icon.
		switch (index)
		{
		case 0:
			aPackage="com.torneto.mouseonscreen";
			break;
		case 1:
			aPackage="com.torneto.snakeonscreen";
			break;
		case 3:
			aPackage="com.torneto.antsonscreen";
			break;
		case 4:
			aPackage="com.torneto.spiderinphone";
			break;
		case 5:
			aPackage="com.usefullapps.megazoomcamera";
			break;
		case 6:
			aPackage="com.torneto.firephonescreen";
			break;
		case 7:
			aPackage="com.jut4fun.geckoinphone";
			break;
		case 8:
			aPackage="com.torneto.virtualcola";
			break;
		case 9:
			aPackage="com.torneto.simplevoicechanger";
			break;
		case 10:
			aPackage="com.torneto.buginphone";
			break;
		case 11:
			aPackage="com.torneto.lizardinphone";
			break; 
		case 12:
			aPackage="com.torneto.butterflyinphone";
			break;
		case 14:
			aPackage="com.torneto.frogwalkingonscreen";
			break;
		case 15:
			aPackage="com.torneto.ladybuginphone";
			break;
		case 16:
			aPackage="com.torneto.snailinphone";
			break;
		case 17:
			aPackage="com.torneto.flyinphone";
			break;
		case 18:
			aPackage="com.torneto.crackscreen";
			break;
		case 19:
			aPackage="com.torneto.addghost";
			break;
		case 22:
			aPackage="com.torneto.electricthunderscreen";
			break;
		case 24:
			aPackage = "com.torneto.facelie";
			break;
		case 200:
			aPackage = "com.just4funmobile.bunnyinphone";
			break;
		case 202:
			aPackage = "com.torneto.fishinphone";
			break;
		}
		return aPackage;
	}
	//This method returns the alternate application package name 
	//for the given application index
	public static final String getAlternatePackage(int index)
	{
		// For some indices, such as 1 and 12, the alternate matches the primary, so the second
		// install check repeats the first.
		String aPackage = "null";

		switch (index)
		{
		case 0:
			aPackage="com.sam.mouseonscreen";
			break;
		case 1:
			aPackage="com.torneto.snakeonscreen";
			break;
		case 3:
			aPackage="com.torneto.earthworminphone";
			break;
		case 4:
			aPackage="com.sam.spiderinphone";
			break;
		case 5:
			aPackage="com.sam.megazoomcamera";
			break;
		case 6:
			aPackage="com.sam.firephonescreen";
			break;
		case 7:
			aPackage="com.jut4fun.geckoinphone";
			break;
		case 8:
			aPackage="com.sam.virtualcola";
			break;
		case 9:
			aPackage="com.sam.simplevoicechanger";
			break;
		case 10:
			aPackage="com.sam.buginphone";
			break;
		case 11:
			aPackage="com.sam.lizardinphone";
			break;
		case 12:
			aPackage = "com.torneto.butterflyinphone";
			break;
		case 14:
			aPackage="com.torneto.frogwalkingonscreen";
			break;
		case 15:
			aPackage="com.torneto.ladybuginphone";
			break;
		case 16:
			aPackage="com.torneto.snailinphone";
			break;
		case 17:
			aPackage="com.sam.flyinphone";
			break;
		case 18:
			aPackage="com.sam.crackscreen";
			break;
		case 19:
			aPackage="com.sam.addghost";
			break;
		case 22:
			aPackage="com.sam.electricthunderscreen";
			break;
		case 24:
			aPackage = "com.sam.facelie";
			break;
		case 200:
			aPackage = "com.just4funmobile.bunnyinphone";
			break;
		case 202:
			aPackage = "com.torneto.fishinphone";
			break;
		}
		return aPackage;
	}
}
