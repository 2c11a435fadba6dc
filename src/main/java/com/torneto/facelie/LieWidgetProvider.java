/*
 * Makes each home-screen widget open MainMenuActivity when its image is tapped.
 */
package com.torneto.facelie;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class LieWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Gives each widget id the same layout and click intent.
		for (int i = 0; i < appWidgetIds.length; i++) {



			//start main activity
			Intent activity = new Intent(context, MainMenuActivity.class);
			// With request code 0 and flags 0, every widget gets the same PendingIntent for this
			// intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activity, 0);

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lie_appwidget);
			views.setOnClickPendingIntent(R.id.iv_widget, pendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}




}
