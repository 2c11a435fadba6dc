/*
 * Draws a camera-screen overlay on its own surface: a top bar with an optional camera-switch
 * button and a blinking record icon, a center strip with a scrolling microphone waveform and a
 * status message, and a bottom bitmap. surfaceChanged builds the scaled bitmaps, text layouts and
 * wave geometry once and then sets ready. A RenderThread started in surfaceCreated redraws about
 * 30 times a second while running, but drawFrame paints nothing until ready. The activity drives
 * recording state through startRecording and takeBlinkState and supplies levels through
 * getMicLevel. A tap on the button calls toggleCameraFacing, and surfaceDestroyed clears ready and
 * stops the thread.
 */
package com.torneto.facelie;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraOverlayView extends SurfaceView implements SurfaceHolder.Callback {

    CameraActivity activity;
	boolean buttonEnabled;
	int previewHeight;
	Context context;
	Bitmap[] buttonIcons = new Bitmap[2];
    Bitmap[] recIcons;
	boolean pressed = false;
	
	SurfaceHolder holder;
	boolean running;
	RenderThread renderThread;
	long lastFrameTime = Long.MIN_VALUE;

	/**
	 * This is a static value, so every instance shares it. Each constructor call overwrites it
	 * with the rec_icon_margin integer resource divided by 10; for example, 2 gives 0.2.
	 */
	public static float iconMarginScale = 0.2F;

	/**
	 * aPreviewHeight puts the center strip below the top bar and the preview: centerTop =
	 * aPreviewHeight + topHeight. aButton enables the camera-switch button.
	 */
	public CameraOverlayView(Context c, int aPreviewHeight, boolean aButton,CameraActivity a) {
		super(c);
		buttonEnabled = aButton;
		previewHeight = aPreviewHeight;
		activity = a;
		holder = getHolder();
		holder.addCallback(this);

		context = c;
		resources = context.getResources();
		bgPaint = new Paint();
        iconMarginScale = resources.getInteger(R.integer.rec_icon_margin) / 10.0F;

        redTextPaint = new TextPaint();
        redTextPaint.setColor(Color.RED);
        redTextPaint.setAntiAlias(true);
        redTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // The wave line is 2 dp thick. The same value also shrinks the usable wave amplitude in
        // drawFrame.
        strokeWidth = (int)DimensionUtil.dpToPx(2F,context);

        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(strokeWidth);
        wavePaint.setColor(Color.WHITE);

        whiteTextPaint = new TextPaint();
        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setAntiAlias(true);
        whiteTextPaint.setTypeface(Typeface.MONOSPACE);

        recText = resources.getString(R.string.rec);
        noDetectionText = resources.getString(R.string.pressStartNoDetection);
        sayText =  resources.getString(R.string.saySentance);
    }

    public boolean isRecording(){return recording;}

    boolean recording;
    int recTextX;
    String recText;
    boolean blinkOn;
	long nextBlinkTime;

    /**
     * Returns whether the record icon was in its blink-on phase. It also stops recording and
     * resets the blink to off, so the next frames show the idle icon and the no-detection text.
     */
    public boolean takeBlinkState(){
        boolean state = blinkOn;
        recording = false;
        blinkOn = false;
        return state;
    }

	public void startRecording(){
        recording = true;
	}

	Bitmap topBitmap;
	int topHeight;
	
	Bitmap bottomBitmap;

	Bitmap centerBitmap;
    int centerTop;
	
	Path wavePath;
	float[] waveHeights;
    boolean ready;
    int waveBase;
	
	boolean waveUp;
    int waveTop;
	int strokeWidth;
	long lastWaveToggleTime, lastPathTime;
	
	Paint bgPaint;
    Paint wavePaint;		
	
	StaticLayout noDetectionLayout,sayLayout;
    TextPaint redTextPaint,whiteTextPaint;
	Resources resources;
	String noDetectionText, sayText;
	int statusTop;
	
	int iconPadding;
	int recIconMargin;
	int textAreaHeight;
	int textMarginX;
    int surfaceWidth, surfaceHeight;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The hit area is the top-left rectangle of the button icon plus its padding on both
    	// sides. DOWN inside marks it pressed, UP inside switches the camera, and any event
    	// outside clears pressed. Every event is consumed, even while the button is disabled or
    	// the view is not ready.
    	if(buttonEnabled && ready) {
	    	int x = (int)event.getX();
	    	int y = (int)event.getY();
			if (x>=0 && x <= iconPadding*2+buttonIcons[0].getWidth() && y>=0 && y <= iconPadding*2+buttonIcons[0].getHeight()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					this.pressed = true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					this.pressed = false;
					activity.toggleCameraFacing();
				}
			}
			else {
				this.pressed = false;
			}
    	}
		return true;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Zero sizes and repeated identical sizes are ignored. Because of the ready guard, the
		// one-time setup below runs again only after surfaceDestroyed has cleared ready and the
		// stored sizes.
		if(width>0 && height>0 && (surfaceWidth!=width || surfaceHeight!=height)){
			surfaceWidth = width;
			surfaceHeight = height;

            if(!this.ready){
				this.surfaceWidth = width;
				this.surfaceHeight = height;

				topBitmap = loadScaledBitmap(R.drawable.camera_top, width);
				topHeight = topBitmap.getHeight();				

				centerBitmap = loadScaledBitmap(R.drawable.camera_center,width);
				int centerHeight = centerBitmap.getHeight();

				buttonIcons[0] = BitmapFactory.decodeResource(resources, R.drawable.camera_icon);
				// The button fills the top bar minus 15% padding above and below. For example,
				// with topHeight 100, the padding is 15 and the icon is scaled to 70 high, keeping
				// its aspect ratio.
				iconPadding = (int)(0.15*topBitmap.getHeight());
				int buttonHeight = topHeight-(iconPadding*2);
				float buttonScale = ((float)buttonHeight) / this.buttonIcons[0].getHeight();
				buttonIcons[0] = Bitmap.createScaledBitmap(buttonIcons[0],(int)(buttonIcons[0].getWidth()*buttonScale),buttonHeight,true);

				buttonIcons[1] = BitmapFactory.decodeResource(resources,R.drawable.camera_icon_touched);
				buttonIcons[1] = Bitmap.createScaledBitmap(buttonIcons[1],buttonIcons[0].getWidth(),buttonIcons[0].getHeight(),true);

                recIcons = new Bitmap[2];
                recIcons[0] = BitmapFactory.decodeResource(resources, R.drawable.rec_icon_on);
                // The margin is taken from the rec icon's unscaled height. The icon is then scaled
                // to the top bar height minus that margin on both sides.
                recIconMargin = (int)(iconMarginScale*recIcons[0].getHeight());
                buttonHeight = topHeight-(recIconMargin*2);
                buttonScale = ((float)buttonHeight) / recIcons[0].getHeight();
                recIcons[0] = Bitmap.createScaledBitmap(recIcons[0], (int)(recIcons[0].getWidth()*buttonScale),buttonHeight,true);

                recIcons[1] = BitmapFactory.decodeResource(resources, R.drawable.rec_icon_off);
                recIcons[1] = Bitmap.createScaledBitmap(recIcons[1],(int)(recIcons[1].getWidth()*(((float)buttonHeight) / recIcons[1].getHeight())),buttonHeight,true);

                bottomBitmap = DimensionUtil.decodeScaledBitmap(resources, R.drawable.camera_bottom,width,Color.WHITE);
				DebugLog.log("mBitmapBottom="+bottomBitmap.getWidth()+","+bottomBitmap.getHeight());

                redTextPaint.setTextSize(buttonHeight);
                // Places the REC text so it ends a margin to the left of the rec icon, which is
                // drawn a margin in from the right edge.
                recTextX = surfaceWidth-2*recIconMargin- recIcons[0].getWidth()- DimensionUtil.measureTextWidth(recText,redTextPaint);

				// One sample per two pixels of width. drawFrame uses the sample index directly as
				// the x coordinate.
				waveHeights = new float[width/2];

				textAreaHeight = (int)(centerHeight*0.36f);
				textMarginX = (int)(surfaceWidth*0.03F);
                // shrink the text until both layouts fit the text area, at most 4 rows
                int row = 1;
                do{
                    whiteTextPaint.setTextSize(DimensionUtil.textSizeForHeight(textAreaHeight/row,context));
                    noDetectionLayout=new StaticLayout(noDetectionText, whiteTextPaint, surfaceWidth -2*textMarginX, Layout.Alignment.ALIGN_CENTER, 1, 1, false);
                    sayLayout=new StaticLayout(sayText, whiteTextPaint, surfaceWidth -2*textMarginX, Layout.Alignment.ALIGN_CENTER, 1, 1, false);
                    row++;
                }
                while((noDetectionLayout.getHeight()>textAreaHeight || sayLayout.getHeight()>textAreaHeight) && row<=4);


                this.centerTop = previewHeight +topHeight;

                // The status text area starts a fixed fraction of the center strip height below
                // the strip's top.
                this.statusTop = (int)(centerTop +(0.02631579F *centerHeight));

                // For example, with centerTop 500 and centerHeight 200, waveTop is 583 and
                // waveBase is 583 + (700 - 583) / 2 = 641. The base line sits halfway between
                // waveTop and the strip's bottom, and every sample starts flat on it.
                waveTop = (int)(0.41520467F *centerHeight) + centerTop;
                waveBase = waveTop +(((centerTop +centerHeight)-waveTop)/2);
                for(int i=0; i<waveHeights.length; i++) waveHeights[i] = waveBase;

				ready = true;
			}
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is created for each surface, because the old one is joined and dropped in
		// surfaceDestroyed.
		this.renderThread = new RenderThread();
		this.running = true;
		this.renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing ready and both sizes forces surfaceChanged to rebuild everything for the next
		// surface. The join waits at most one second for the loop to notice that running is false.
		ready = false;
		surfaceWidth = 0;
		surfaceHeight = 0;
		this.running = false;
		try {
			renderThread.join(1000);
			renderThread = null;
		} 
		catch(InterruptedException ie) {}
	}
	
	/**
	 * Scales the drawable to the given width and keeps its aspect ratio. For example, a 720x100
	 * image at width 1080 becomes 1080x150.
	 */
	private Bitmap loadScaledBitmap(int drawable, int width) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, drawable);
		float topScale = ((float)width) / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap,width,(int)(bitmap.getHeight()*topScale),true);
	}

    class RenderThread extends Thread {

		@Override
		public void run() {
			// The loop runs until surfaceDestroyed clears running. A null canvas, such as when the
			// surface is not available, skips drawing but still paces the loop.
			while(CameraOverlayView.this.running) {
                Canvas canvas = null;
				try {
					canvas = holder.lockCanvas();
					if(canvas != null)
						drawFrame(canvas);
					long current = System.currentTimeMillis();
					
					// limit to about 30 frames per second
					if(CameraOverlayView.this.lastFrameTime == Long.MIN_VALUE) {
						CameraOverlayView.this.lastFrameTime = current;
					}
					else {
						// 1000/30 is 33 ms in integer math. A frame that took 20 ms sleeps for 13
						// ms. A slower frame does not sleep on older releases, and on Android M
						// and later it sleeps a fixed 5 ms.
						if((current-CameraOverlayView.this.lastFrameTime)<(1000/30)) {
							try {
								Thread.sleep((1000/30)-(current-CameraOverlayView.this.lastFrameTime));
							} catch (InterruptedException e) {
							}
						}
						else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
							}
						}
					}

					// This stores the time after the sleep, so the next interval counts only the
					// next frame's work.
					CameraOverlayView.this.lastFrameTime = System.currentTimeMillis();
				}
				finally {
					// The canvas is posted in finally, so a locked canvas is released even when
					// drawFrame throws. Errors from posting are ignored.
					if (canvas != null) {
						try {
							holder.unlockCanvasAndPost(canvas);
						}catch(Exception e){
						}
					}
				}
			}
		}
		
		private void drawFrame(Canvas canvas){
			if(ready) {

				// The blink flips at most once per second and only while recording. When recording
				// is off, blinkOn keeps its last value until takeBlinkState clears it.
				if(System.currentTimeMillis()>nextBlinkTime) {
					if(recording) {
						nextBlinkTime = System.currentTimeMillis() + 1000L;
						blinkOn = !blinkOn;
					}
				}

                canvas.drawBitmap(topBitmap, 0, 0, bgPaint);

                if(buttonEnabled) {
                    int bidx = pressed ? 1 : 0;
                    canvas.drawBitmap(buttonIcons[bidx], iconPadding, iconPadding, bgPaint);
                }
                int bidx = blinkOn ? 1 : 0;
                // When blinkOn is true, index 0 (rec_icon_on) is drawn; otherwise index 1
                // (rec_icon_off). Either way the icon is right-aligned with recIconMargin.
                canvas.drawBitmap(recIcons[1-bidx],surfaceWidth-recIconMargin-recIcons[1-bidx].getWidth(),recIconMargin,bgPaint);

                if(recording) {
                    // ascent is negative, so this centers the text's full height vertically within
                    // the top bar.
                    float textH = -redTextPaint.ascent() + redTextPaint.descent();
                    float textY = (topHeight - textH) / 2 - redTextPaint.ascent();
                    canvas.drawText(recText, recTextX, textY, redTextPaint);
                }

                canvas.drawBitmap(centerBitmap, 0, centerTop, bgPaint);
                canvas.drawBitmap(bottomBitmap,0,centerTop+centerBitmap.getHeight(),bgPaint);

                long waveTime = System.currentTimeMillis();
				// The path is rebuilt at most every 30 ms. Frames in between redraw the previous
				// path unchanged.
				if((waveTime - lastPathTime)>30 || wavePath==null) {
					wavePath = new Path();

					lastPathTime = System.currentTimeMillis();

					int level = activity.getMicLevel();

					int output;
					// getMicLevel returning Integer.MIN_VALUE means there is no level, so the
					// newest sample stays on the base line.
					if(level == Integer.MIN_VALUE ) {
						output = waveBase;
					}
					else {
						// The level is scaled against 0x8000 (32768) over the space between base
						// and top, less two stroke widths. For example, with base 641, top 583 and
						// stroke 4 the range is 50, so level 16384 gives 641 - 25 = 616.
						output = waveBase-(((waveBase-waveTop-(strokeWidth*2))*level)/0x8000);
					}

					// shift the wave one step to the left
					for(int i=0; i<waveHeights.length-1; i++) {
						waveHeights[i] = waveHeights[i+1];						
						// A zero sample is treated as empty and drawn on the base line.
						if(waveHeights[i] == 0){
							waveHeights[i] = waveBase;
						}						
						if(i == 0)
							wavePath.moveTo(i, waveHeights[i]);								
						else
							wavePath.lineTo(i, waveHeights[i]);
					}

					// The wave switches between above and below the base line every 1.5 seconds,
					// so the trace alternates direction in bursts.
					if((System.currentTimeMillis() - lastWaveToggleTime)>1500) {
						lastWaveToggleTime = System.currentTimeMillis();
						waveUp = !waveUp;
					}

					// mirror the level below the base line
					if(!waveUp) {
						// This reflects the point around waveBase: 2*base - output. For example,
						// 616 becomes 666.
						output = output+(2*(waveBase-output));
					}
					
					// The newest sample enters at the right end and moves one step left on each
					// rebuild.
					waveHeights[waveHeights.length-1] = output;
					
					wavePath.lineTo(waveHeights.length-1, waveHeights[waveHeights.length-1]);
				}
					
				canvas.drawPath(wavePath, wavePaint);

                if(recording)
                {
                    drawLayout(canvas, sayLayout);
                }
                else {
                    drawLayout(canvas, noDetectionLayout);
                }
			}

		}
        /**
         * The layout is centered vertically in the status text area and inset by textMarginX from
         * the left.
         */
        private void drawLayout(Canvas canvas, StaticLayout layout) {
            canvas.save();
            canvas.translate(textMarginX,statusTop+((textAreaHeight-layout.getHeight())/2));
            layout.draw(canvas);
            canvas.restore();
        }
	}

}
