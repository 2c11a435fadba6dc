/*
 * Looks up promoted packages through the PackageManager and opens whichever is installed, or else
 * its store listing or a developer search. Store links try the store app's market scheme first and
 * fall back to the web page when nothing resolves it. The one shared instance holds no state, so
 * call order does not matter.
 */
package com.torneto.facelie.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Checks whether promoted apps are installed and opens them, their store listings or the
 * developer page, through Intents and the PackageManager only.
 */
public class AdManager {

	/**
	 * Created lazily by getInstance and then kept for the life of the process.
	 */
	private static AdManager instance;

	/**
	 * Synchronization means two threads calling this at the same time still get one instance.
	 */
	public static synchronized AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public static boolean isInstalled(String packageName, Context context) {
		try {
			// Flags 0 request no extra package detail. The lookup throws only when the package is
			// absent, so reaching the next line means it is installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Starts whichever of the two packages is installed, primary first; when neither can be
	 * launched, opens the store listing instead.
	 */
	public void openApp(Activity activity, String primary, String alternate) {
		String installed = isInstalled(primary, activity) ? primary : isInstalled(alternate, activity) ? alternate : null;
		// A package that is installed but has no launcher entry yields a null launch intent, and
		// that case also falls back to the listing.
		Intent launch = installed == null ? null : activity.getPackageManager().getLaunchIntentForPackage(installed);
		if (launch != null) {
			activity.startActivity(launch);
		} else {
			openStoreListing(activity, primary, alternate);
		}
	}

	/**
	 * The alternate package's listing is opened only when the alternate alone is installed.
	 */
	public void openStoreListing(Activity activity, String primary, String alternate) {
		// If neither package or both are installed, the primary's listing opens. Only the
		// alternate alone switches it.
		String packageName = !isInstalled(primary, activity) && isInstalled(alternate, activity) ? alternate : primary;
		openStore(activity, "market://details?id=" + packageName,
				"https://play.google.com/store/apps/details?id=" + packageName);
	}

	public void openDeveloperPage(Activity activity, String developerName) {
		// Uri.encode escapes the space in a developer name as %20.
		String query = "search?q=pub:" + Uri.encode(developerName);
		openStore(activity, "market://" + query, "https://play.google.com/store/" + query);
	}

	// The store app takes the market link; without one the store's web page opens.
	private void openStore(Activity activity, String storeLink, String webLink) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
		// resolveActivity returns null when no installed app handles the market scheme, so the
		// same intent is pointed at the web link instead.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			intent.setData(Uri.parse(webLink));
		}
		activity.startActivity(intent);
	}
}
