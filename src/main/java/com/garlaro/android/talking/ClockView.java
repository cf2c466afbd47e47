/*
 * Draws the current time full-screen in one of ten styles chosen by Settings.getClockType(): 0–6
 * analog faces, 7–8 seven-segment digits and 9 a binary grid. loadClock decodes only the bitmaps
 * for the chosen type. The timer started by onResume snapshots the time every 100 ms under the
 * view's lock and requests a redraw. onDraw is synchronized on the same lock, so it reads the
 * hour, minute, second and millisecond from the same snapshot. A touch sends a broadcast. onPause
 * stops the timer, and each onResume should be matched by an onPause so only one timer runs.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ClockView extends View implements View.OnTouchListener {
	private Settings settings;
	private Context context;

	/**
	 * Digit bitmaps indexed 0–9. The S variants are drawn in portrait, the others in landscape.
	 */
	private Bitmap[] cyfry, cyfryS;
	private Bitmap imgDot, kropki, kropkiS, empty, emptyS, cam, cpm;
	private Bitmap faceImage, wskazowkaH, wskazowkaM, wskazowkaS;
	private Bitmap binaryOn, binaryOff, binaryOnB, binaryOffB;
	/**
	 * Time fields written by the timer task and read by onDraw. They stay 0 until the first tick,
	 * so a view that was never resumed draws 00:00:00.
	 */
	private int hour, minute, second, millisecond;
	/**
	 * Top-left corner of the centred face bitmap, recomputed on every analog frame.
	 */
	private int tarczaLeft, tarczaTop;

	private Matrix rotate;
	private Paint paint;

	private Timer repainterTimer;
	private TimerTask repainterTask;
	
	/**
	 * Only read in onDraw, and only when the view is taller than wide. Landscape swaps width and
	 * height and turns the canvas 90 degrees, and upside-down adds a 180-degree turn.
	 */
	private boolean sensorLandscape, sensorUpsideDown;
	
	/**
	 * One boolean per lit cell of the binary clock. The column lengths 2, 4, 3, 4, 3, 4 are the
	 * bits needed for the tens and units of hours, minutes and seconds.
	 */
	private boolean[][] binaryArray = { new boolean[2],
										new boolean[4],
										new boolean[3],
										new boolean[4],
										new boolean[3],
										new boolean[4] };
	
	public ClockView(Context context) {
		super(context);
		
		this.context = context;
		
		setBackgroundColor(Color.BLACK);

		settings = Settings.getInstance(context);		
		// Bitmaps are decoded here, and again on every onResume, so a changed clock type takes
		// effect on resume.
		loadClock(settings.getClockType());

		rotate = new Matrix();
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		setOnTouchListener(this);
	}

	/**
	 * Resets every type-specific bitmap to null, then decodes only those for id. onDraw uses a
	 * null field to tell which bitmaps exist. imgDot is always loaded, and an id outside 0–9
	 * leaves all type-specific fields null.
	 */
	private void loadClock(int id) {
		cyfry = null;
		cyfryS = null;
		cam = null;
		cpm = null;
		imgDot = BitmapFactory.decodeResource(getResources(), R.drawable.srodek);
		binaryOn = null;
		binaryOff = null;
		binaryOnB = null;
		binaryOffB = null;
		faceImage = null;
		wskazowkaH = null;
		wskazowkaM = null;
		wskazowkaS = null;
		
		switch (id) {
		case 0:
			faceImage = BitmapFactory.decodeResource(getResources(), R.drawable.tarcza01);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh01);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm01);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks01);
			break;
		case 1:
			faceImage = BitmapFactory.decodeResource(getResources(), R.drawable.tarcza02);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh023);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm023);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks02);
			break;
		case 2:
			faceImage = BitmapFactory.decodeResource(getResources(), R.drawable.tarcza03);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh023);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm023);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks03);
			break;
		case 3:
			faceImage = BitmapFactory.decodeResource(getResources(), R.drawable.tarcza04);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh04);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm04);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks04);
			break;
		case 4:
			faceImage = BitmapFactory.decodeResource(getResources(), R.drawable.tarcza05);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh05);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm05);
			// This face has no seconds bitmap, and onDraw skips that step when the field is null.
			wskazowkaS = null;
			break;
		case 5:
			faceImage = BitmapFactory.decodeResource(getResources(), R.drawable.tarcza06);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh06);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm06);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks06);
			break;
		case 6:
			faceImage = BitmapFactory.decodeResource(getResources(), R.drawable.tarcza07);
			wskazowkaH = BitmapFactory.decodeResource(getResources(), R.drawable.wskh07);
			wskazowkaM = BitmapFactory.decodeResource(getResources(), R.drawable.wskm07);
			wskazowkaS = BitmapFactory.decodeResource(getResources(), R.drawable.wsks07);
			break;
		case 7:
			empty = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
			emptyS = BitmapFactory.decodeResource(getResources(), R.drawable.emptys);
			kropki = BitmapFactory.decodeResource(getResources(), R.drawable.kropkia);
			kropkiS = BitmapFactory.decodeResource(getResources(), R.drawable.kropkias);
			cam = BitmapFactory.decodeResource(getResources(), R.drawable.ama);
			cpm = BitmapFactory.decodeResource(getResources(), R.drawable.pma);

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
		case 8:
			empty = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
			emptyS = BitmapFactory.decodeResource(getResources(), R.drawable.emptys);
			kropki = BitmapFactory.decodeResource(getResources(), R.drawable.kropkib);
			kropkiS = BitmapFactory.decodeResource(getResources(), R.drawable.kropkibs);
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
		case 9:
			binaryOn = BitmapFactory.decodeResource(getResources(), R.drawable.binfull);
			binaryOff = BitmapFactory.decodeResource(getResources(), R.drawable.binemp);
			binaryOnB = BitmapFactory.decodeResource(getResources(), R.drawable.binfullb);
			binaryOffB = BitmapFactory.decodeResource(getResources(), R.drawable.binempb);
			break;
		}

	}

	/**
	 * Repaints ten times a second; scheduleAtFixedRate starts with no delay and a 100 ms period.
	 * The finer rate gives the seconds bitmap its millisecond-based nudge and keeps second changes
	 * close to on time.
	 */
	private void scheduleTimerTask() {
		repainterTask = new TimerTask() {
			public void run() {
				Calendar c = Calendar.getInstance();
				// Writes all four fields under the same lock onDraw holds, so a frame never mixes
				// the old hour with the new minute. postInvalidate is called outside the lock
				// because it only queues a redraw from this background thread.
				synchronized (ClockView.this) {
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
					second = c.get(Calendar.SECOND);
					millisecond = c.get(Calendar.MILLISECOND);
				}

				postInvalidate();
			}
		};		
		repainterTimer = new Timer();
		repainterTimer.scheduleAtFixedRate(repainterTask, 0, 100);
	}

	@Override
	public synchronized void onDraw(Canvas c) {
		// Local copy so the 12-hour conversion below does not change the shared field.
		int hour = this.hour;

		int ww = this.getWidth();
		int wh = this.getHeight();
		
		// Rotation is only applied when the view is taller than wide. ww and wh then describe the
		// logical drawing area, and everything after this uses them in place of the view size.
		if (this.getWidth() < this.getHeight()) // Portrait
		{
			if (sensorLandscape) ww = this.getHeight(); else ww = this.getWidth(); 
			if (sensorLandscape) wh = this.getWidth(); else wh = this.getHeight();
			
			if (sensorLandscape) {
				c.rotate(90, ww / 2, wh / 2);
				// After the 90-degree turn about the centre of the swapped area, this shift
				// realigns that area with the view. For a 480x800 view, ww=800 and wh=480, giving
				// a translate of (160, 160).
				c.translate((ww - this.getWidth()) / 2, (this.getHeight() - wh) / 2);
			}
			
			if (sensorUpsideDown) {
				c.rotate(180, ww / 2, wh / 2);
			}
		}
		
		if (settings.getClockType() < 7) { // Analog clocks
			tarczaLeft = (ww - faceImage.getWidth()) / 2;
			tarczaTop = (wh - faceImage.getHeight()) / 2;

			c.drawBitmap(faceImage, tarczaLeft, tarczaTop, paint);

			rotate.reset();
			// Centres the bitmap horizontally on the face and places its top at wh/2 - h + h/5.
			// Four fifths of it then lies above the pivot and one fifth below. The rotation pivot
			// is the screen centre.
			rotate.postTranslate(tarczaLeft + faceImage.getWidth() / 2 - wskazowkaH.getWidth() / 2, wh / 2 - wskazowkaH.getHeight() + wskazowkaH.getHeight() / 5);
			// Integer hour angle including minutes. For 15:30, (900+30)*360/720 = 465 degrees,
			// which points the same way as 105 degrees.
			rotate.postRotate((hour * 60 + minute) * 360 / 720, ww / 2, wh / 2);
			c.drawBitmap(wskazowkaH, rotate, paint);

			rotate.reset();
			rotate.postTranslate(tarczaLeft + faceImage.getWidth() / 2 - wskazowkaM.getWidth() / 2, wh / 2 - wskazowkaM.getHeight() + wskazowkaM.getHeight() / 5);
			rotate.postRotate(minute * 360 / 60, ww / 2, wh / 2);
			c.drawBitmap(wskazowkaM, rotate, paint);

			if (wskazowkaS != null) {
				int millisecondsRotate = 1; 
				
				// Adds one extra degree only while the millisecond is at most 100, so the bitmap
				// shifts by a degree near the start of each second.
				if (millisecond > 100) millisecondsRotate = 0;
				
				rotate.reset();
				rotate.postTranslate(tarczaLeft + faceImage.getWidth() / 2 - wskazowkaS.getWidth() / 2, wh / 2 - wskazowkaS.getHeight() + wskazowkaS.getHeight() / 5);
				rotate.postRotate(millisecondsRotate + second * 360 / 60, ww / 2, wh / 2);
				c.drawBitmap(wskazowkaS, rotate, paint);
			}

			// Drawn after the bitmaps so it covers their pivot point.
			c.drawBitmap(imgDot, (ww - imgDot.getWidth()) / 2, (wh - imgDot.getHeight()) / 2, paint);
		} 
		else if (settings.getClockType() == 7 || settings.getClockType() == 8) // Seven Segments clocks
		{
			// No digits are drawn unless digit bitmaps are loaded, for example when the setting
			// differs from the type last passed to loadClock.
			if (cyfry == null) return;
			
			boolean am = true;
			
			// 12-hour conversion: 0 becomes 12 AM, 12 stays 12 PM, and 13–23 become 1–11 PM. For
			// example, 17:05 gives hour 5, am false, digits 0 and 5.
			if (settings.isModeAmPm())
			{
				if (hour == 0) { 
					hour = 12;
					am = true;
				}
				else if (hour == 12) am = false;
				else if (hour > 12) {
					am = false;
					hour -= 12;
				}
			}
			
			// Splits each field into tens and units, and each value indexes the 10-element digit
			// arrays.
			int dh = hour / 10;
			int jh = hour % 10;
			int dm = minute / 10;
			int jm = minute % 10;
			int ds = second / 10;
			int js = second % 10;
			
			if (ww < wh) { // Portrait
				int cwidth = (int) (46 * getResources().getDisplayMetrics().density);
				int theight = (int) (88 * getResources().getDisplayMetrics().density);
				int kwidth = (int) (kropkiS.getWidth() - (8 * getResources().getDisplayMetrics().density));
				// The total width is six digit cells plus two separator cells, and xpos/ypos
				// centre that block. At density 2, cwidth is 92 and twidth is 552 + 2*kwidth.
				int twidth = (cwidth * 6) + (2 * kwidth);

				int xpos = (ww - twidth) / 2;
				int ypos = (wh - theight) / 2;
								
				// Each cell draws the blank background first and then the digit over it.
				c.drawBitmap(emptyS, xpos, ypos, paint);
				c.drawBitmap(cyfryS[dh], xpos, ypos, paint);
				xpos += cwidth;
				c.drawBitmap(emptyS, xpos, ypos, paint);
				c.drawBitmap(cyfryS[jh], xpos, ypos, paint);
				xpos += cwidth;
				// The separator is shifted right by 6 dp and centred vertically against the digit
				// height.
				c.drawBitmap(kropkiS, xpos + (6 * getResources().getDisplayMetrics().density), ypos + ((cyfryS[dh].getHeight() - kropkiS.getHeight()) / 2), paint);
				xpos += kwidth;
				c.drawBitmap(emptyS, xpos, ypos, paint);
				c.drawBitmap(cyfryS[dm], xpos, ypos, paint);
				xpos += cwidth;
				c.drawBitmap(emptyS, xpos, ypos, paint);
				c.drawBitmap(cyfryS[jm], xpos, ypos, paint);
				xpos += cwidth;
				c.drawBitmap(kropkiS, xpos + (6 * getResources().getDisplayMetrics().density), ypos + ((cyfryS[dh].getHeight() - kropkiS.getHeight()) / 2), paint);
				xpos += kwidth;
				c.drawBitmap(emptyS, xpos, ypos, paint);
				c.drawBitmap(cyfryS[ds], xpos, ypos, paint);
				xpos += cwidth;
				c.drawBitmap(emptyS, xpos, ypos, paint);
				c.drawBitmap(cyfryS[js], xpos, ypos, paint);
				xpos += cwidth;
				
				// The AM or PM bitmap sits at the right edge, 4 px above the top of the digit row.
				if (settings.isModeAmPm()) {
					if (am) c.drawBitmap(cam, ww - cam.getWidth(), ypos - cam.getHeight() - 4, paint);
					else c.drawBitmap(cpm, ww - cpm.getWidth(), ypos - cpm.getHeight() - 4, paint);					
				}
			}
			else // Landscape
			{
				// Same layout as portrait with larger cells: 70 dp digits and 132 dp height. The
				// separator width is reduced by 16 dp and it is offset by 8 dp.
				int cwidth = (int) (70 * getResources().getDisplayMetrics().density);
				int kwidth = (kropki.getWidth() - (int) (16 * getResources().getDisplayMetrics().density));
				int twidth = (cwidth * 6) + (2 * kwidth);
				int theight = (int) (132 * getResources().getDisplayMetrics().density);
				
				int xpos = (ww - twidth) / 2;
				int ypos = (wh - theight) / 2;
				
				c.drawBitmap(empty, xpos, ypos, paint);
				c.drawBitmap(cyfry[dh], xpos, ypos, paint);
				xpos += cwidth;
				c.drawBitmap(empty, xpos, ypos, paint);
				c.drawBitmap(cyfry[jh], xpos, ypos, paint);
				xpos += cwidth;
				c.drawBitmap(kropki, xpos + (8 * getResources().getDisplayMetrics().density), ypos + ((cyfry[dh].getHeight() - kropki.getHeight()) / 2), paint);
				xpos += kwidth;
				c.drawBitmap(empty, xpos, ypos, paint);
				c.drawBitmap(cyfry[dm], xpos, ypos, paint);
				xpos += cwidth;
				c.drawBitmap(empty, xpos, ypos, paint);
				c.drawBitmap(cyfry[jm], xpos, ypos, paint);
				xpos += cwidth;
				c.drawBitmap(kropki, xpos + (8 * getResources().getDisplayMetrics().density), ypos + ((cyfry[dh].getHeight() - kropki.getHeight()) / 2), paint);
				xpos += kwidth;
				c.drawBitmap(empty, xpos, ypos, paint);
				c.drawBitmap(cyfry[ds], xpos, ypos, paint);
				xpos += cwidth;
				c.drawBitmap(empty, xpos, ypos, paint);
				c.drawBitmap(cyfry[js], xpos, ypos, paint);

				if (settings.isModeAmPm()) {
					if (am) c.drawBitmap(cam, ww - cam.getWidth(), ypos - cam.getHeight() - 4, paint);
					else c.drawBitmap(cpm, ww - cpm.getWidth(), ypos - cpm.getHeight() - 4, paint);					
				}
			}			
		}
		else if (settings.getClockType() == 9) // Binary clock
		{
			// Same 12-hour conversion as the digit clocks, but no AM/PM flag is shown.
			if (settings.isModeAmPm())
			{
				if (hour == 0) hour = 12;
				else if (hour == 12) {} 
				else if (hour > 12)	hour -= 12;
			}
			
			int dh = hour / 10;
			int jh = hour % 10;
			int dm = minute / 10;
			int jm = minute % 10;
			int ds = second / 10;
			int js = second % 10;
			
			// Bits are stored most significant first. For 21:47:38 the columns are 10, 0001, 100,
			// 0111, 011, 1000.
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
				
			c.drawColor(Color.TRANSPARENT);
			
			// Cell pitch in dp is 72 in landscape and 45 in portrait, converted to pixels next.
			// The grid is centred as 6 columns by 4 rows.
			int spacing = 72;
			
			if (ww < wh) spacing = 45; // Portrait
	
			spacing = (int) (spacing * getResources().getDisplayMetrics().density); 
			
			int lpos = (ww - (spacing * 6)) / 2; 
			int tpos = (wh - (spacing * 4)) / 2;
									
			for (int i = 0; i < binaryArray.length; i++) {
				for (int j = 0; j < binaryArray[i].length; j++) {
					// Shorter columns are pushed down so every column ends on row 3. The 2-bit
					// column starts at row 2 and the 3-bit columns at row 1.
					int offset = 0;
					if (i == 0) offset = 2;
					if (i == 2 || i == 4) offset = 1;
					int left = lpos + i * spacing;
					int top = tpos + ((offset + j) * spacing);
					
					// A null bitmap, meaning binary bitmaps were never loaded for this type,
					// throws here. The frame is then abandoned after reloading for the current
					// type, and the next tick draws normally.
					try {
						if (ww < wh) // Portrait
						{
							Bitmap bitmap = binaryArray[i][j] ? binaryOn : binaryOff; 
							c.drawBitmap(bitmap, left, top, paint);
						}
						else
						{
							Bitmap bitmap = binaryArray[i][j] ? binaryOnB : binaryOffB; 
							c.drawBitmap(bitmap, left, top, paint);
						}
					} catch (NullPointerException e) { // bitmap uninitialized;
						Log.v("TalkingClock", "NullPointerException");
						
						loadClock(settings.getClockType());
						return;
					}
				}
			}
		}
	}

	/**
	 * Only the press starts speech and consumes the event. Move and up events return false.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			speak();
			return true;
		}
		return false;
	}

	/**
	 * Cancels both the Timer and its task and clears the references, so no more redraws are posted
	 * while paused.
	 */
	public void onPause()
	{
		if (repainterTimer != null)	{
			repainterTimer.cancel();
			repainterTimer = null;
		}
		
		if (repainterTask != null)	{
			repainterTask.cancel();
			repainterTask = null;
		}		
	}
	
	/**
	 * Applies the keep-screen-on setting, reloads bitmaps for the current type before the first
	 * tick, then starts a new timer.
	 */
	public void onResume()
	{
		this.setKeepScreenOn(settings.isKeepBacklight());
		loadClock(settings.getClockType());
		scheduleTimerTask();		
	}

	/**
	 * Sends a broadcast carrying only this action string, with no extras.
	 */
	public void speak() {
		context.sendBroadcast(new Intent("com.garlaro.android.talking.SPEAK"));
	}
}
