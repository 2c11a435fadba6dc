/*
 * Launches the main menu as the launcher would. It prints the text of every TextView depth first,
 * then draws the whole window into a bitmap and writes it as a PNG. Native graphics mode is needed
 * so the drawn bitmap holds real pixels.
 */
package com.torneto.facelie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as the launcher does: prints the text of each view on
 * the main menu and saves a picture of it to target/mainmenu.png. Run by the README's start
 * command; surefire's test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The package manager supplies the same launch intent a home screen would use, so the
		// activity sees that intent.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		// setup() has already laid out the window, so the decor view has a real width and height
		// here. A zero size would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream throws when the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/mainmenu.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/mainmenu.png");
	}

	/**
	 * Buttons and other TextView subclasses print their text. Only ViewGroups are descended into,
	 * so a TextView's children, if any, are never visited.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
