/*
 * Converts dp to pixels, measures text, finds a text size for a pixel height, and decodes
 * drawables scaled to a target size. Each method stands alone, with no shared state.
 */
package com.torneto.facelie;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

public class DimensionUtil {

	public static float dpToPx(float dp, Context context) {
		// At density 2.0, 16 dp gives 32 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static int measureTextWidth(String text, Paint paint) {
		// Rounding up keeps a fractional width from being cut short, so 10.2 px becomes 11.
		return (int) Math.ceil(paint.measureText(text));
	}

	/**
	 * The line height of a font grows in step with its size, so one measurement at size 100
	 * gives the size whose line is heightPx tall.
	 */
	public static float textSizeForHeight(int heightPx, Context context) {
		Paint paint = new Paint();
		paint.setTextSize(100F);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// The ascent is negative, so descent minus ascent is the full line height at size 100. If
		// that height is 117 px, a 58 px line needs size 58 * 100 / 117 ≈ 49.6.
		return heightPx * 100F / (metrics.descent - metrics.ascent);
	}

	/**
	 * A height under 1 keeps the drawable's aspect ratio at the given width.
	 */
	public static Bitmap decodeScaledBitmap(Resources resources, int drawableId, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId);
		if (height < 1) {
			// Multiplying before dividing keeps integer precision: a 400x300 drawable at width 200
			// gives 300 * 200 / 400 = 150. Math.max stops a very wide image from reaching height
			// 0.
			height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
