/*
 * Tests the live wallpaper engine and the home screen widget. The wallpaper test sizes the
 * engine's surface and reads the private wallpaperBitmap field through reflection, checking that
 * the bitmap matches the surface and is dropped with it. The widget test inflates the widget
 * layout and taps its image to check that the main menu is started.
 */
package com.torneto.facelie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void wallpaperIsScaledToTheSurfaceAndDroppedWithIt() {
		// setupService runs the service's onCreate, and onCreateEngine returns the engine whose
		// callbacks are driven by hand here.
		WallpaperService.Engine engine = Robolectric.setupService(LieWallpaperService.class).onCreateEngine();

		// A 480x800 surface must yield a bitmap of exactly that size.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 800);
		Bitmap wallpaper = ReflectionHelpers.getField(engine, "wallpaperBitmap");
		assertEquals(480, wallpaper.getWidth());
		assertEquals(800, wallpaper.getHeight());

		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertNull(ReflectionHelpers.getField(engine, "wallpaperBitmap"));
	}

	@Test
	public void widgetTapOpensTheMainMenu() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget binds a new widget id to the provider and inflates its layout, so its click
		// intent is attached.
		int widget = shadowOf(manager).createWidget(LieWidgetProvider.class, R.layout.lie_appwidget);

		shadowOf(manager).getViewFor(widget).findViewById(R.id.iv_widget).performClick();

		// The start is recorded on the application's shadow, not on any activity's shadow.
		assertEquals(MainMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
