/*
 * Draws a live wallpaper from one bitmap decoded to the surface size. onSurfaceChanged records the
 * size and loads the bitmap when none is held, and drawFrame paints it at the top-left corner.
 * onVisibilityChanged redraws when the wallpaper becomes visible. onSurfaceDestroyed drops the
 * bitmap so the next surface change decodes it again.
 */
package com.torneto.facelie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class LieWallpaperService extends WallpaperService {


    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }


    private class WallpaperEngine extends Engine {


        private Bitmap wallpaperBitmap;
        private int surfaceWidth;
        private int surfaceHeight;
        private Paint paint = new Paint();
        /**
         * Guards wallpaperBitmap between loading and drawing.
         */
        private Object bitmapLock = new Object();

        public WallpaperEngine(){
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(10F);

        }

        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null when the surface is not ready; nothing is drawn then,
                // and nothing is posted.
                c = holder.lockCanvas();
                synchronized (bitmapLock) {
                    if (c != null && wallpaperBitmap != null){
                    c.drawBitmap(wallpaperBitmap, 0,0,paint);
                    }
                }
            } finally {
                // Runs in finally so a locked canvas is always posted, even if drawing throws.
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }
        }

        private void loadBitmap(){
            synchronized (bitmapLock) {
                DebugLog.log("Loading bitmap w="+surfaceWidth+" h="+surfaceHeight);
                wallpaperBitmap = DimensionUtil.decodeScaledBitmap(getResources(), R.drawable.wallpaper, surfaceWidth, surfaceHeight);
            }
            // Draws outside the lock, since drawFrame takes the lock itself.
            drawFrame();
        }


        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            // Only the first size change after creation or destruction decodes the bitmap; later
            // size changes keep the existing one.
            if (wallpaperBitmap == null){
                loadBitmap();
            }
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);

            // Cleared so the next onSurfaceChanged decodes the bitmap again.
            wallpaperBitmap = null;
            System.gc();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                drawFrame();
            }
        }
    }
}
