/*
 * Draws a full-screen clock that shows the current time as an analog dial, a digital readout or a
 * binary grid, and sends a broadcast when touched. A Timer thread samples the clock every 100 ms
 * into shared fields under the view's monitor and calls postInvalidate. onDraw, which holds the
 * same monitor, then draws one consistent time. loadClock decodes only the bitmaps for the chosen
 * clock type, and onDraw picks its branch from the same type. Nothing is drawn until resume sets
 * visible and reloads the bitmaps, and pause and release clear visible again.
 */
package com.garlaro.android.talking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TalkView extends View implements View.OnTouchListener 
{
	/**
	 * Fixed-rate task that samples the time; it is created in scheduleTimerTask and cancelled in
	 * release.
	 */
	private TimerTask repainterTask;
	private Timer repainterTimer;
	private Paint paint;

	private Context context;
	private Bitmap tarcza;
	private Bitmap wskazowkaH;
	private Bitmap wskazowkaM;
	private Bitmap wskazowkaS;
	private Bitmap cam, cpm;
	private Matrix rotate;
	/**
	 * Written by the timer thread and read by onDraw, both while holding this view's monitor, so a
	 * frame never mixes an old hour with a new minute.
	 */
	private int hour,minute,second,millisecond;
	private Bitmap[] cyfry, cyfryS;
	private Bitmap kropki, kropkiS;
	private Bitmap imgDot;
	private Bitmap empty, emptyS;
	private Bitmap binaryOn,binaryOff,binaryOnB, binaryOffB;
	/**
	 * One row per displayed decimal digit (hour tens, hour units, minute tens, minute units,
	 * second tens, second units). Each row is sized to the bits that digit can need, for example 2
	 * bits because hour tens is at most 2, and 3 bits because minute and second tens are at most
	 * 5.
	 */
	private boolean[][] binaryArray = new boolean[][]{
			new boolean[2],new boolean[4],
			new boolean[3],new boolean[4],
			new boolean[3],new boolean[4]};
	/**
	 * Starts false, so onDraw leaves only the black background until resume is called.
	 */
	private boolean visible = false;
	private boolean sensorLandscape;
	private boolean sensorUpsideDown;
	/**
	 * Set by onDraw on each analog frame so that the dial's top-left corner centres it in the
	 * drawing area.
	 */
	private int tarczaLeft, tarczaTop;
	private Settings settings;
	
	public TalkView(Context context) {
		super(context);
		this.context = context;
		setBackgroundColor(Color.BLACK);
		
		settings = Settings.getInstance(context);
		// Loads bitmaps before the first timer tick can trigger a draw; resume loads them again
		// later.
		loadClock(settings.getClockType());
				
		rotate = new Matrix();
		
		paint = new Paint();
		paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        setOnTouchListener(this);
        
        // Starts sampling at once; redraws are requested even while the view is not visible, and
        // onDraw returns early then.
        scheduleTimerTask();
		
	}

	/**
	 * Clears the per-type bitmaps, then decodes the set for clock type id: 0 to 5 load tarcza plus
	 * hour, minute and, except for type 3, second hand images; 6 and 7 load two digit sets with
	 * their separators and AM/PM marks; 8 loads the binary on/off cells. Any other id leaves only
	 * imgDot, which is decoded for every type.
	 */
	private void loadClock(int id) {
		// Unload images
		tarcza = null;
		wskazowkaH = null;
		wskazowkaM = null;
		wskazowkaS = null;
		cyfry = null;
		cyfryS = null;
		cam = null;
		cpm = null;
		imgDot = BitmapFactory.decodeResource(getResources(), R.drawable.srodek);
		binaryOn = null;
		binaryOff = null;
		binaryOnB = null;
		binaryOffB = null;

		// Load images
		switch(id) {
		case 0:
			tarcza =  BitmapFactory.decodeResource(getResources(), R.drawable.tarcza01);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh01);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm01);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks01);
			break;
		case 1:
			tarcza =  BitmapFactory.decodeResource(getResources(), R.drawable.tarcza02);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh02);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm02);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks02);
			break;
		case 2:
			tarcza =  BitmapFactory.decodeResource(getResources(), R.drawable.tarcza03);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh03);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm03);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks03);
			break;
		case 3:
			tarcza =  BitmapFactory.decodeResource(getResources(), R.drawable.tarcza04);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh04);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm04);
			// Type 3 has no second hand, and onDraw skips that hand when wskazowkaS is null.
			wskazowkaS = null;
			break;
		case 4:
			tarcza =  BitmapFactory.decodeResource(getResources(), R.drawable.tarcza05);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh05);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm05);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks05);
			break;
		case 5:
			tarcza =  BitmapFactory.decodeResource(getResources(), R.drawable.tarcza06);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh06);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm06);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks06);
			break;
		case 6:
			empty = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
			emptyS = BitmapFactory.decodeResource(getResources(), R.drawable.emptys);
			kropki =  BitmapFactory.decodeResource(getResources(), R.drawable.kropkia);
			kropkiS =  BitmapFactory.decodeResource(getResources(), R.drawable.kropkias);
			cam = BitmapFactory.decodeResource(getResources(), R.drawable.ama);
			cpm = BitmapFactory.decodeResource(getResources(), R.drawable.pma);
			// cyfry is indexed by digit value 0 to 9, and onDraw uses it in the landscape layout;
			// cyfryS holds the matching images for the portrait layout.
			cyfry = new Bitmap[10];
			cyfry[0] = BitmapFactory.decodeResource(getResources(), R.drawable.c0a);
			cyfry[1] = BitmapFactory.decodeResource(getResources(), R.drawable.c1a);
			cyfry[2] = BitmapFactory.decodeResource(getResources(), R.drawable.c2a);
			cyfry[3] = BitmapFactory.decodeResource(getResources(), R.drawable.c3a);
			cyfry[4] = BitmapFactory.decodeResource(getResources(), R.drawable.c4a);
			cyfry[5] = BitmapFactory.decodeResource(getResources(), R.drawable.c5a);
			cyfry[6] = BitmapFactory.decodeResource(getResources(), R.drawable.c6a);
			cyfry[7] = BitmapFactory.decodeResource(getResources(), R.drawable.c7a);
			cyfry[8] = BitmapFactory.decodeResource(getResources(), R.drawable.c8a);
			cyfry[9] = BitmapFactory.decodeResource(getResources(), R.drawable.c9a);
			cyfryS = new Bitmap[10];
			cyfryS[0] = BitmapFactory.decodeResource(getResources(), R.drawable.c0as);
			cyfryS[1] = BitmapFactory.decodeResource(getResources(), R.drawable.c1as);
			cyfryS[2] = BitmapFactory.decodeResource(getResources(), R.drawable.c2as);
			cyfryS[3] = BitmapFactory.decodeResource(getResources(), R.drawable.c3as);
			cyfryS[4] = BitmapFactory.decodeResource(getResources(), R.drawable.c4as);
			cyfryS[5] = BitmapFactory.decodeResource(getResources(), R.drawable.c5as);
			cyfryS[6] = BitmapFactory.decodeResource(getResources(), R.drawable.c6as);
			cyfryS[7] = BitmapFactory.decodeResource(getResources(), R.drawable.c7as);
			cyfryS[8] = BitmapFactory.decodeResource(getResources(), R.drawable.c8as);
			cyfryS[9] = BitmapFactory.decodeResource(getResources(), R.drawable.c9as);
			break;
		case 7:
			empty = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
			emptyS = BitmapFactory.decodeResource(getResources(), R.drawable.emptys);
			kropki =  BitmapFactory.decodeResource(getResources(), R.drawable.kropkib);
			kropkiS =  BitmapFactory.decodeResource(getResources(), R.drawable.kropkibs);
			cam = BitmapFactory.decodeResource(getResources(), R.drawable.amb);
			cpm = BitmapFactory.decodeResource(getResources(), R.drawable.pmb);
			cyfry = new Bitmap[10];
			cyfry[0] = BitmapFactory.decodeResource(getResources(), R.drawable.c0b);
			cyfry[1] = BitmapFactory.decodeResource(getResources(), R.drawable.c1b);
			cyfry[2] = BitmapFactory.decodeResource(getResources(), R.drawable.c2b);
			cyfry[3] = BitmapFactory.decodeResource(getResources(), R.drawable.c3b);
			cyfry[4] = BitmapFactory.decodeResource(getResources(), R.drawable.c4b);
			cyfry[5] = BitmapFactory.decodeResource(getResources(), R.drawable.c5b);
			cyfry[6] = BitmapFactory.decodeResource(getResources(), R.drawable.c6b);
			cyfry[7] = BitmapFactory.decodeResource(getResources(), R.drawable.c7b);
			cyfry[8] = BitmapFactory.decodeResource(getResources(), R.drawable.c8b);
			cyfry[9] = BitmapFactory.decodeResource(getResources(), R.drawable.c9b);
			cyfryS = new Bitmap[10];
			cyfryS[0] = BitmapFactory.decodeResource(getResources(), R.drawable.c0bs);
			cyfryS[1] = BitmapFactory.decodeResource(getResources(), R.drawable.c1bs);
			cyfryS[2] = BitmapFactory.decodeResource(getResources(), R.drawable.c2bs);
			cyfryS[3] = BitmapFactory.decodeResource(getResources(), R.drawable.c3bs);
			cyfryS[4] = BitmapFactory.decodeResource(getResources(), R.drawable.c4bs);
			cyfryS[5] = BitmapFactory.decodeResource(getResources(), R.drawable.c5bs);
			cyfryS[6] = BitmapFactory.decodeResource(getResources(), R.drawable.c6bs);
			cyfryS[7] = BitmapFactory.decodeResource(getResources(), R.drawable.c7bs);
			cyfryS[8] = BitmapFactory.decodeResource(getResources(), R.drawable.c8bs);
			cyfryS[9] = BitmapFactory.decodeResource(getResources(), R.drawable.c9bs);
			break;
		case 8:
			binaryOn = BitmapFactory.decodeResource(getResources(), R.drawable.binfull);
			binaryOff = BitmapFactory.decodeResource(getResources(), R.drawable.binemp);
			binaryOnB = BitmapFactory.decodeResource(getResources(), R.drawable.binfullb);
			binaryOffB = BitmapFactory.decodeResource(getResources(), R.drawable.binempb);
			break;
		}		
		
	}

	/**
	 * Runs on the Timer's own thread, not the UI thread, which is why the view is refreshed with
	 * postInvalidate instead of invalidate.
	 */
	private void scheduleTimerTask() {
        repainterTask = new TimerTask() {
			public void run() {
				Calendar c = Calendar.getInstance();
				synchronized (TalkView.this) {
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
					second = c.get(Calendar.SECOND);
					millisecond = c.get(Calendar.MILLISECOND);
				}
				postInvalidate();
			}
        };
        
        repainterTimer = new Timer();
        // No initial delay and a 100 ms period, so the second hand and digits change within about
        // a tenth of a second of the real change.
        repainterTimer.scheduleAtFixedRate(repainterTask, 0, 100);
	}
	
    @Override
    public synchronized void onDraw(Canvas canvas) {
    	if(!visible)
    		return;
    	
    	int x, y;
    	// Local copy because the 12-hour conversion below changes the hour, and the shared field
    	// must keep its 24-hour value.
    	int hour = this.hour;

    	int w = getWidth();
    	int h = getHeight();

    	// In a portrait-shaped view with sensorLandscape set, w and h are swapped and the canvas
    	// is turned 90 degrees about the centre and shifted, so the rest of the method lays out as
    	// if for a landscape area of w by h.
    	if(getWidth() < getHeight()) {
			w = sensorLandscape ? getHeight() : getWidth();
			h = sensorLandscape ? getWidth() : getHeight();
		    
		    if(sensorLandscape) { // Rotating to LANDSCAPE
		      canvas.rotate(90, w/2, h/2);
		      canvas.translate((w - getWidth()) / 2, (getHeight() - h) / 2);
		    }
		    
		    if(sensorUpsideDown)
		      canvas.rotate(180, w/2, h/2);      
		}
    	    	
    	// Types 0 to 5 are analog. This branch needs tarcza, wskazowkaH and wskazowkaM to have
    	// been loaded for the current type.
    	if(settings.getClockType() < 6) {
    		    	
    		tarczaLeft = (w - tarcza.getWidth()) / 2;
    		tarczaTop = (h - tarcza.getHeight()) / 2;

    		canvas.drawBitmap(tarcza, tarczaLeft, tarczaTop, paint);

    		// draw hour pointer
    		rotate.reset();
    		// Places the hand image centred horizontally on the dial, with its bottom fifth below
    		// the centre line so that it pivots near its base when rotated about (w/2, h/2).
    		rotate.postTranslate(tarczaLeft + tarcza.getWidth() / 2 - wskazowkaH.getWidth() / 2, h/2 - wskazowkaH.getHeight() + wskazowkaH.getHeight() / 5);
    		// Integer degrees over a 12-hour turn (720 minutes); for example 15:30 gives
    		// (900+30)*360/720 = 465, which draws the same as 105 degrees.
    		rotate.postRotate((hour*60+minute)*360/720, w/2, h/2);
    		canvas.drawBitmap(wskazowkaH, rotate, paint);

    		// draw minute pointer
    		rotate.reset();
    		rotate.postTranslate(tarczaLeft + tarcza.getWidth() / 2 - wskazowkaM.getWidth() / 2, h/2 - wskazowkaM.getHeight() + wskazowkaM.getHeight() / 5);
    		// Six degrees per minute, moving in whole-minute steps; for example minute 45 gives
    		// 270.
    		rotate.postRotate(minute*360/60, w/2, h/2);
    		canvas.drawBitmap(wskazowkaM, rotate, paint);

    		// draw second pointer
    		if(wskazowkaS != null) {
    			// For samples taken in the first 100 ms of a second, the hand is drawn 1 degree
    			// past its mark, giving a short tick before it settles.
    			int shift = 1;
    			if(millisecond > 100)
    				shift = 0;
    			rotate.reset();
    			rotate.postTranslate(tarczaLeft +  tarcza.getWidth() / 2 - wskazowkaS.getWidth() / 2, h/2 - wskazowkaS.getHeight() + wskazowkaS.getHeight() / 5);
    			rotate.postRotate(shift + second*360/60, w/2, h/2);
    			canvas.drawBitmap(wskazowkaS, rotate, paint);			
    		}

    		// imgDot is drawn last so that it covers the hands' shared pivot.
    		canvas.drawBitmap(imgDot, (w  - imgDot.getWidth())/2, (h - imgDot.getHeight())/2, paint);
    	}
    	else if((settings.getClockType() == 6 || settings.getClockType() == 7) && cyfry != null) {
    		// 24-hour values map to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, and 13 to 23
    		// lose 12 and are PM, so 15 is drawn as 03 with the PM mark.
    		boolean isAm = true;
    	 	if(settings.isModeAmPm()) {
    	 		if(hour == 0) {
    	 			hour = 12;
    	 			isAm = true;
    	 		}
    	 		else if(hour == 12) {
    	 			isAm = false;
    	 		}
    	 		else if(hour > 12) {
    	 			isAm = false;
    	 			hour -= 12;
    	 		}
    	 	}

    		// Split into tens and units; each value indexes a digit bitmap, so it must be in the
    		// range 0 to 9.
    		int dh = hour/10;
    		int jh = hour % 10;
    		int dm = minute / 10;
    		int jm = minute % 10;
    		int ds = second / 10;
    		int js = second % 10;
    		
    		// draw digits for portrait and landscape mode
    		if(w < h) {
    			// Portrait layout: six digit cells 46 px apart and two separators each xdot wide.
    			// The row is centred horizontally; for example, if kropkiS is 28 px wide then xdot
    			// is 20, xlen is 316, and on a 480 px width x starts at 82.
    			int xofs = 46;
    			int xdot = kropkiS.getWidth()-8;
    			int xlen = xofs * 6 + xdot * 2;
    			int yofs = 88;
    			
    			x = (w - xlen) / 2;
    			y = (h - yofs) / 2;
    			
    			// The empty cell is drawn under each digit, so every cell has the same background
    			// whatever the digit.
    			canvas.drawBitmap(emptyS, x, y, paint);
    			canvas.drawBitmap(cyfryS[dh], x, y, paint);
    			x += xofs;
    			canvas.drawBitmap(emptyS, x, y, paint);
    			canvas.drawBitmap(cyfryS[jh], x, y, paint);
    			x += xofs;
    			// The separator is moved 6 px right and centred vertically against the digit
    			// height.
    			canvas.drawBitmap(kropkiS, x + 6, (cyfryS[dh].getHeight() - kropkiS.getHeight()) / 2 + y, paint);
    			x += xdot;
    			canvas.drawBitmap(emptyS, x, y, paint);
    			canvas.drawBitmap(cyfryS[dm], x, y, paint);
    			x += xofs;
    			canvas.drawBitmap(emptyS, x, y, paint);
    			canvas.drawBitmap(cyfryS[jm], x, y, paint);
    			x += xofs;
    			canvas.drawBitmap(kropkiS, x + 6, (cyfryS[dh].getHeight() - kropkiS.getHeight()) / 2 + y, paint);
    			x += xdot;
    			canvas.drawBitmap(emptyS, x, y, paint);
    			canvas.drawBitmap(cyfryS[ds], x, y, paint);
    			x += xofs;
    			canvas.drawBitmap(emptyS, x, y, paint);
    			canvas.drawBitmap(cyfryS[js], x, y, paint);
    			x += xofs;

    			// AM PM sign
    			if(settings.isModeAmPm()) {
    				// The AM or PM image is right-aligned to the view edge, sitting 4 px above the
    				// digit row.
    				if(isAm)
        				canvas.drawBitmap(cam, w - cam.getWidth(), y - cam.getHeight() - 4, paint);
        			else 
        				canvas.drawBitmap(cpm, w - cpm.getWidth(), y - cpm.getHeight() - 4, paint);
    			}
    			
    		}
    		else {
    			// Landscape layout uses the larger cyfry set with 70 px cells, a 132 px row height
    			// for vertical centring and an 8 px separator offset, following the same steps as
    			// the portrait layout.
    			int xofs = 70;
    			int xdot = kropki.getWidth() - 16;
        		int xlen = xofs * 6 + xdot * 2;
        		int yofs = 132;
        		
        		x = (w - xlen) / 2;
        		y = (h - yofs) / 2;
        		
        		canvas.drawBitmap(empty, x, y, paint);
        		canvas.drawBitmap(cyfry[dh], x, y, paint);
        		x += xofs;
        		canvas.drawBitmap(empty, x, y, paint);
        		canvas.drawBitmap(cyfry[jh], x, y, paint);
        		x += xofs;
        		canvas.drawBitmap(kropki, x + 8, (cyfry[dh].getHeight() - kropki.getHeight()) / 2 + y, paint);
        		x += xdot;
        		canvas.drawBitmap(empty, x, y, paint);
        		canvas.drawBitmap(cyfry[dm], x, y, paint);
        		x += xofs;
        		canvas.drawBitmap(empty, x, y, paint);
        		canvas.drawBitmap(cyfry[jm], x, y, paint);
        		x += xofs;
        		canvas.drawBitmap(kropki, x + 8, (cyfry[dh].getHeight() - kropki.getHeight()) / 2 + y, paint);
        		x += xdot;
        		canvas.drawBitmap(empty, x, y, paint);
        		canvas.drawBitmap(cyfry[ds], x, y, paint);
        		x += xofs;
        		canvas.drawBitmap(empty, x, y, paint);
        		canvas.drawBitmap(cyfry[js], x, y, paint);
        		
        		// AM PM sign
        		if(settings.isModeAmPm()) {
        			if(isAm) 
        				canvas.drawBitmap(cam, w - cam.getWidth(), y - cam.getHeight() - 4, paint);
        			else
        				canvas.drawBitmap(cpm, w - cpm.getWidth(), y - cpm.getHeight() - 4, paint);
        		}
    		}
    	}
    	// big binary clock image
    	else if(settings.getClockType() == 8) {    		
    	 	// Same 12-hour mapping as the digital clock but with no AM/PM mark, so 0 is shown as
    	 	// 12 and 13 to 23 as 1 to 11.
    	 	if(settings.isModeAmPm()) {
    	 		if(hour == 0) {
    	 			hour = 12;
    	 		}
    	 		else if(hour == 12) {
    	 		}
    	 		else if(hour > 12) {
    	 			hour -= 12;
    	 		}
    	 	}

    		int dh = hour/10;
    		int jh = hour % 10;
    		int dm = minute / 10;
    		int jm = minute % 10;
    		int ds = second / 10;
    		int js = second % 10;
    		
    		// Each digit is stored most significant bit first in its row; for example hour 21
    		// gives dh 2 as {true,false} and jh 1 as {false,false,false,true}.
    		binaryArray[0][0] = (dh & 2) == 2;
    		binaryArray[0][1] = (dh & 1) == 1;

    		binaryArray[1][0] = (jh & 8) == 8;
    		binaryArray[1][1] = (jh & 4) == 4;
    		binaryArray[1][2] = (jh & 2) == 2;
    		binaryArray[1][3] = (jh & 1) == 1;

    		binaryArray[2][0] = (dm & 4) == 4;
    		binaryArray[2][1] = (dm & 2) == 2;
    		binaryArray[2][2] = (dm & 1) == 1;
    		
    		binaryArray[3][0] = (jm & 8) == 8;
    		binaryArray[3][1] = (jm & 4) == 4;
    		binaryArray[3][2] = (jm & 2) == 2;
    		binaryArray[3][3] = (jm & 1) == 1;

    		binaryArray[4][0] = (ds & 4) == 4;
    		binaryArray[4][1] = (ds & 2) == 2;
    		binaryArray[4][2] = (ds & 1) == 1;

    		binaryArray[5][0] = (js & 8) == 8;
    		binaryArray[5][1] = (js & 4) == 4;
    		binaryArray[5][2] = (js & 2) == 2;
    		binaryArray[5][3] = (js & 1) == 1;

    		canvas.drawColor(Color.TRANSPARENT);
    		// Cell size is 45 px when the area is portrait and 72 px otherwise; the 6 columns by 4
    		// rows grid is centred in w by h.
    		int d = w < h ? 45 : 72;
    		int xpos = (w-d*6)/2;
    		int ypos = (h-d*4)/2;

    		for(int i=0; i<binaryArray.length; i++) {
    			for(int j=0; j < binaryArray[i].length; j++) {
    				int yoffset = 0;
    				// Shorter columns are moved down (2 rows for 2 bits, 1 row for 3 bits), so the
    				// lowest bit of every column sits in the bottom row.
    				if(i == 0) yoffset = 2;
    				if(i == 2 || i == 4) yoffset = 1;
    				int x1 = xpos + i*d;
    				int y1 = ypos + (j+yoffset)*d;
    				// The orientation test picks between two bitmap pairs; cell spacing comes from
    				// d, not from the bitmap sizes.
    				if(w < h) {
    					Bitmap bmp = binaryArray[i][j] ? binaryOn : binaryOff;
    					canvas.drawBitmap(bmp, x1, y1, paint);
    				}
    				else {
    					Bitmap bmp = binaryArray[i][j] ? binaryOnB : binaryOffB;
    					canvas.drawBitmap(bmp, x1, y1, paint);    					
    				}
    			}
    		}

    	} 
    	
    }
 		
	/**
	 * A press calls speak and returns true, which consumes the gesture; other actions return false
	 * so they are not handled here.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		 switch (event.getAction()) {
		 case MotionEvent.ACTION_DOWN:
			 speak();
			 return true;
		 }
		 return false;
	}

	/**
	 * Only hides the drawing; the timer keeps sampling and requesting redraws, which onDraw
	 * ignores.
	 */
	public void pause() {
        visible = false;
	}
	
	/**
	 * Reads the current settings each time, reloading bitmaps in case the clock type changed, and
	 * sets visible only after loading so onDraw does not run with a missing image set.
	 */
	public void resume() {
	      setKeepScreenOn(settings.isKeepBacklight());
	      loadClock(settings.getClockType());
	      visible = true;
	}

    /**
     * Sends an intent carrying only the action string, with no extras; whichever receiver handles
     * that action does the speaking.
     */
    public void speak() {
    	Intent intent = new Intent("com.garlaro.android.talking.SPEAK");
    	context.sendBroadcast(intent);
    }

    /**
     * Cancels both the Timer and its task and clears the references, which stops the time fields
     * from updating and stops further redraw requests.
     */
    public void release() {
    	visible = false;
        if(repainterTimer != null) {
            repainterTimer.cancel();
            repainterTimer = null;
        }
        
        if(repainterTask != null) {
            repainterTask.cancel();
            repainterTask = null;
        }
    }
}
