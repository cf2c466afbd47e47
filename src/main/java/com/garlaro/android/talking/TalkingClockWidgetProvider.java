/*
 * Draws an analog, digital or binary clock image for each placed home-screen widget and pushes it
 * as a RemoteViews bitmap. onEnabled starts a repeating RTC alarm aligned to the next whole
 * minute. Each CLOCK_TICK broadcast from that alarm reaches onReceive, which redraws every
 * instance. buildUpdate loads the images picked by the widget's WidgetConfig clock type through
 * loadClock, renders them with drawClock and, unless disabled, attaches a per-widget tap
 * broadcast. The display metrics field must be loaded before buildUpdate runs, because the canvas
 * size and the binary spacing scale by its density.
 */
package com.garlaro.android.talking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TalkingClockWidgetProvider extends AppWidgetProvider {

	/**
	 * One minute in milliseconds; used both as the alarm interval and as the modulus that aligns
	 * the first tick to a minute boundary.
	 */
	private final static int UPDATE_PERIOD 	 = 60*1000;
	/**
	 * Broadcast action put on each widget's tap PendingIntent; onReceive does not handle it and
	 * hands it to super.
	 */
	private final static String SPEAK_ACTION = "com.garlaro.android.talking.WIDGET_SPEAK";
	/**
	 * Action of the repeating alarm's broadcast; it is the only action onReceive handles itself.
	 */
	private final static String CLOCK_TICK   = "com.garlaro.android.talking.CLOCK_TICK";
	
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Lets the immediate redraw in onEnabled run only once per provider object; it is cleared
	 * after the first pass.
	 */
	private boolean restart = true;
	
	/**
	 * Loaded lazily from the default display; buildUpdate and drawClock read its density, so it
	 * must be set before either is called.
	 */
	private DisplayMetrics dm = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		Log.d("TalkingClock", "TalkingClockWidgetProvider.onReceive: "+action);
		
		// Any other action, including the enable, disable and delete broadcasts, goes to
		// AppWidgetProvider's dispatch, which calls the overrides below.
		if(CLOCK_TICK.equals(action)) {
			//Load metrics
			if(dm==null){
				dm = new DisplayMetrics();
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
			}
			
			ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        // Every instance of this provider; if none is placed, the loop does nothing.
	        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);        
			for(int widgetId : appWidgetIds) {		
				// The time is read again for each widget, so instances drawn across a minute
				// boundary can show different minutes.
				Calendar c = Calendar.getInstance();
		        int h = c.get(Calendar.HOUR_OF_DAY);
		        int m = c.get(Calendar.MINUTE);
		        
				RemoteViews update = buildUpdate(context, widgetId, h, m);
				appWidgetManager.updateAppWidget(widgetId, update);
			}
		}else{
			super.onReceive(context, intent);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		// Milliseconds left to the next whole minute; for example, a remainder of 12345 gives
		// 60000 - 12345 = 47655. A remainder of 0 waits a full 60000.
		long timeToFullMinute = UPDATE_PERIOD-(System.currentTimeMillis() % UPDATE_PERIOD);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a tick that falls due during sleep is delivered once
        // the device is awake.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + timeToFullMinute, UPDATE_PERIOD, createClockTickIntent(context));
        Log.d("TalkingClock", "Alarm will launch in: "+timeToFullMinute+" ms or when the device won't be sleeping.");
        
        // Draws at once, so widgets don't stay blank until the first alarm tick.
        if(restart){
        	Log.d("TalkingClock", "Restart update");
        	//Load metrics
			if(dm==null){
				dm = new DisplayMetrics();
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
			}
        	// Get all ids
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context); 
			ComponentName thisWidget = new ComponentName(context, TalkingClockWidgetProvider.class); 
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget); 
	        if(allWidgetIds != null) { 
	            for(int widgetId : allWidgetIds) { 
	            	Calendar c = Calendar.getInstance();
	    	        int h = c.get(Calendar.HOUR_OF_DAY);
	    	        int m = c.get(Calendar.MINUTE);
	    	        
	    			RemoteViews update = buildUpdate(context, widgetId, h, m);
	    			appWidgetManager.updateAppWidget(widgetId, update);
	            } 
	        }
        	restart = false;
        }
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Works because createClockTickIntent rebuilds an equal intent with the same request code,
		// which matches the PendingIntent registered in onEnabled.
		am.cancel(createClockTickIntent(context));
		Log.d("TalkingClock", "Last widget disabled. Turning off alarm");
	}	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Clears each deleted widget's stored settings, so a widget id reused later starts from
		// the defaults.
		for(int widgetId : appWidgetIds) {
			WidgetConfig.remove(context, widgetId);
		}
	}
	
	private PendingIntent createClockTickIntent(Context context) {
        // Request code 0 and the fixed action make every call resolve to the same PendingIntent,
        // which is what lets onDisabled cancel the alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(CLOCK_TICK), PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	// Renders the clock face for the widget and builds its views
	private RemoteViews buildUpdate(Context context, int widgetId, int hour, int minutes) {
		// One white paint with anti-aliasing, filtering and dithering is shared by every draw onto
		// the canvas.
		Paint pTime = new Paint();
		pTime.setColor(Color.WHITE);
		pTime.setAntiAlias(true);
		pTime.setFilterBitmap(true);
		pTime.setDither(true);
		
		Matrix matrix = new Matrix();
		matrix.reset();
		
		// Square canvas of 146 dp; at density 2.0 that is 292 x 292 px.
		Bitmap bmT = Bitmap.createBitmap((int)(146*dm.density), (int)(146*dm.density), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmT);
		
		WidgetConfig cfg = WidgetConfig.getInstance(context, widgetId);
		// Images are decoded anew on every update; the array's layout depends on the clock type.
		Bitmap[] clocks = loadClock(context, cfg);

		drawClock(bmT, clocks, hour, minutes, cfg, pTime, cv, matrix);
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);  
		// The bitmap goes to the ImageView by naming its setImageBitmap method.
		rv.setBitmap(R.id.widget_imageview, "setImageBitmap", bmT); 
		
		//click to speak?
		if(!cfg.isDontSpeakOnClick()){
			Intent widgetIntent = new Intent(SPEAK_ACTION); 
			widgetIntent.putExtra("widgetId", widgetId);
			// Using the widget id as the request code keeps one distinct PendingIntent per widget;
			// FLAG_CANCEL_CURRENT replaces the earlier one with its extra.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, widgetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			rv.setOnClickPendingIntent(R.id.widget_imageview, pendingIntent); 
		}
		
        return(rv);
	}
	
	/**
	 * Decodes the images for the clock type. Types 0 to 6 give four images: dial, hour hand,
	 * minute hand and center. Types 7 and 8 give fourteen: blank cell, separator, AM mark, PM
	 * mark, then digits 0 to 9 at indices 4 to 13. Type 9 gives four half-size binary cells. Any
	 * other type returns null.
	 */
	private Bitmap[] loadClock(Context context, WidgetConfig cfg){
		Bitmap[] clocks = null;
		switch(cfg.getClockType()){
		case 0:{
			clocks = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_tarcza01),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskh01),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskm01),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.srodek),
			};
		}break;
		case 1:{
			clocks = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_tarcza02),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskh023),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskm023),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.srodek),
			};
		}break;
		case 2:{
			clocks = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_tarcza03),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskh023),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskm023),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.srodek),
			};
		}break;
		case 3:{
			clocks = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_tarcza04),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskh04),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskm04),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.srodek),
			};
		}break;
		case 4:{
			clocks = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_tarcza05),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskh05),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskm05),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.srodek),
			};
		}break;
		case 5:{
			clocks = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_tarcza06),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskh06),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskm06),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.srodek),
			};
		}break;
		case 6:{
			clocks = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_tarcza07),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskh07),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.w_wskm07),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.srodek),
			};
		}break;
		case 7:{
			clocks = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(), R.drawable.emptys),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.kropkias),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ama),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.pma),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c0as),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c1as),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c2as),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c3as),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c4as),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c5as),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c6as),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c7as),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c8as),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c9as),
			};
		}break;
		case 8:{
			clocks = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(), R.drawable.emptys),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.kropkibs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.amb),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.pmb),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c0bs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c1bs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c2bs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c3bs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c4bs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c5bs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c6bs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c7bs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c8bs),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.c9bs),
			};
		}break;
		case 9:{
			// Each cell is halved right after decoding; for example, a 60 x 60 resource becomes 30
			// x 30.
			clocks = new Bitmap[4];
			clocks[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.binfull);
			clocks[0] = Bitmap.createScaledBitmap(clocks[0], clocks[0].getWidth()/2, clocks[0].getHeight()/2, true);
			clocks[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.binemp);
			clocks[1] = Bitmap.createScaledBitmap(clocks[1], clocks[1].getWidth()/2, clocks[1].getHeight()/2, true);
			
			clocks[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.binfullb);
			clocks[2] = Bitmap.createScaledBitmap(clocks[2], clocks[2].getWidth()/2, clocks[2].getHeight()/2, true);
			clocks[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.binempb);
			clocks[3] = Bitmap.createScaledBitmap(clocks[3], clocks[3].getWidth()/2, clocks[3].getHeight()/2, true);
		}break;
		}
		return clocks;
	}
	
	/**
	 * Draws onto the shared canvas: types below 7 as rotated hands, types 7 and 8 as digits, and
	 * anything else as a binary grid. The clocks array must match the layout loadClock gives for
	 * the same type.
	 */
	private void drawClock(Bitmap bmT, Bitmap[] clocks, int hour, int minutes, WidgetConfig cfg, Paint pTime, Canvas cv, Matrix matrix){
		if(cfg.getClockType()<7){
			Bitmap tcz = clocks[0];
			Bitmap wskh = clocks[1];
			Bitmap wskm = clocks[2];
			Bitmap kropa = clocks[3];
		
			// The center cap is halved before it is drawn.
			kropa = Bitmap.createScaledBitmap(kropa, kropa.getWidth()/2, kropa.getHeight()/2, true);
		
			matrix.reset();
			// The dial is drawn first at the origin; hands and cap are layered over it.
			cv.drawBitmap(tcz, 0, 0, pTime);
			
			//wskazowki
			int rotx = 0;
			
			matrix.reset();
			// Centers the hand horizontally on the dial and places its bottom a fifth of its
			// height below the canvas center. For a 100 px hand the top sits 80 px above center,
			// so it pivots 20 px up from its base.
			matrix.postTranslate(tcz.getWidth()/2+rotx-wskh.getWidth()/2, bmT.getHeight()/2-wskh.getHeight()+wskh.getHeight()/5);
			// Half a degree per minute of the 12-hour cycle; 3:30 gives 210*360/720 = 105 degrees.
			// 15:30 gives 465, the same position.
			matrix.postRotate((hour*60+minutes)*360/(60*12), bmT.getWidth()/2, bmT.getHeight()/2 );
			cv.drawBitmap(wskh, matrix, pTime);

			matrix.reset();
			matrix.postTranslate(tcz.getWidth()/2+rotx-wskm.getWidth()/2 , bmT.getHeight()/2-wskm.getHeight()+wskm.getHeight()/5);
			// Six degrees per minute; 45 gives 270.
			matrix.postRotate(minutes*360/60, bmT.getWidth()/2, bmT.getHeight()/2 );
			cv.drawBitmap(wskm, matrix, pTime);
			
			// Cap centered over both hand pivots.
			cv.drawBitmap(kropa, (bmT.getWidth()-kropa.getWidth())/2 , (bmT.getHeight()-kropa.getHeight())/2 , pTime);
		}else{
			// Digital path only when the array has the fourteen-image layout.
			if((cfg.getClockType()==7 || cfg.getClockType()==8) && clocks.length==14){//cyfrowe
				Bitmap empty = clocks[0];
				Bitmap kropki = clocks[1];
				Bitmap cam = clocks[2];
				Bitmap cpm = clocks[3];
				Bitmap[] cyfry = new Bitmap[]{
						clocks[4], clocks[5], clocks[6], clocks[7], clocks[8], clocks[9], clocks[10], clocks[11], clocks[12], clocks[13]
				};
				
				boolean am = true;
				// Converts to 12-hour time: 0 becomes 12 AM, 12 stays 12 PM, and 17 becomes 5 PM.
				if(cfg.isModeAmPm()){
					if(hour == 0){
						hour = 12;
					}else if(hour == 12){
						am = false;
					}else if(hour > 12){
						am = false;
						hour = hour - 12;
					}
				}
				
				//scale
				empty = Bitmap.createScaledBitmap(empty, empty.getWidth()* 54/100, empty.getHeight()* 54/100, true);
				
				cam = Bitmap.createScaledBitmap(cam, cam.getWidth()* 3/10, cam.getHeight()* 3/10, true);
				cpm = Bitmap.createScaledBitmap(cpm, cpm.getWidth()* 3/10, cpm.getHeight()* 3/10, true);
				
				kropki = Bitmap.createScaledBitmap(kropki, kropki.getWidth()* 4/10, kropki.getHeight()* 4/10, true);
				
				// Digits are scaled to 54%, the same as the blank cell, so each digit covers its
				// blank exactly.
				for(int i=0; i<cyfry.length; i++){
					cyfry[i] = Bitmap.createScaledBitmap(cyfry[i], cyfry[i].getWidth()* 54/100, cyfry[i].getHeight()* 54/100, true);
				}
				
				// Splits into four digits; 17:05 in 24-hour mode gives 1, 7, 0, 5, and the hour
				// index never exceeds 2.
				int dh = hour/10;
				int jh = hour%10;
				int dm = minutes/10;
				int jm = minutes%10;
				int cwidth = cyfry[0].getWidth();
				int kwidth = kropki.getWidth();
						
				int theight = cyfry[0].getHeight();
				
				int xpos = 0;
				// Centers the digit row vertically; it starts at the left edge.
				int ypos = (bmT.getHeight()-theight)/2;
				// A blank cell goes under each digit before the digit is drawn.
				cv.drawBitmap(empty, xpos, ypos, pTime);
				cv.drawBitmap(cyfry[dh], xpos, ypos, pTime);
				xpos += cwidth;
				cv.drawBitmap(empty, xpos, ypos, pTime);
				cv.drawBitmap(cyfry[jh], xpos, ypos, pTime);
				xpos += cwidth;
				// Separator centered against the digit height, between the hours and minutes.
				cv.drawBitmap(kropki, xpos, (cyfry[dh].getHeight()-kropki.getHeight())/2+ypos, pTime);
				xpos += kwidth;
				cv.drawBitmap(empty, xpos, ypos, pTime);
				cv.drawBitmap(cyfry[dm], xpos, ypos, pTime);
				xpos += cwidth;
				cv.drawBitmap(empty, xpos, ypos, pTime);
				cv.drawBitmap(cyfry[jm], xpos, ypos, pTime);
				xpos += cwidth;
				
				if(cfg.isModeAmPm()){
					if(am){
						// The AM or PM mark sits at the right edge, 4 px above the top of the
						// digit row.
						cv.drawBitmap(cam, bmT.getWidth()-cam.getWidth(), ypos-cam.getHeight()-4, pTime);
					}else{
						cv.drawBitmap(cpm, bmT.getWidth()-cpm.getWidth(), ypos-cpm.getHeight()-4, pTime);
					}
				}
			}else{//binary
				//[dh][jh][dm][jm]
				Bitmap binaryOn = clocks[0];
				Bitmap binaryOff = clocks[1];
				Bitmap binaryOnb = clocks[2];
				Bitmap binaryOffb = clocks[3];
				// Bits per column: 2 for the hour tens (at most 2), 4 for the hour units, 3 for
				// the minute tens (at most 5) and 4 for the minute units.
				boolean[][] barray = new boolean[][]{
						new boolean[2], new boolean[4], new boolean[3], new boolean[4]
				};
				
				// Same 12-hour conversion as the digital path; no AM/PM mark is drawn here.
				if(cfg.isModeAmPm()){
					if(hour == 0){
						hour = 12;
					}else if(hour == 12){
						
					}else if(hour > 12){
						hour = hour - 12;
					}
				}
				
				int dh = hour/10;
				int jh = hour%10;
				int dm = minutes/10;
				int jm = minutes%10;
				
				// Most significant bit first, top to bottom; 9:47 gives 00, 1001, 100, 0111.
				barray[0][0] = (dh & 2)==2;
				barray[0][1] = (dh & 1)==1;
				
				barray[1][0] = (jh & 8)==8;
				barray[1][1] = (jh & 4)==4;
				barray[1][2] = (jh & 2)==2;
				barray[1][3] = (jh & 1)==1;
				
				barray[2][0] = (dm & 4)==4;
				barray[2][1] = (dm & 2)==2;
				barray[2][2] = (dm & 1)==1;
				
				barray[3][0] = (jm & 8)==8;
				barray[3][1] = (jm & 4)==4;
				barray[3][2] = (jm & 2)==2;
				barray[3][3] = (jm & 1)==1;
				
				//draw
				cv.drawColor(Color.TRANSPARENT);
				
				int width = bmT.getWidth();
				int height = bmT.getHeight();
				// Cells are 27 dp apart; the 4 x 4 grid of that pitch is centered on the canvas.
				int spacing = (int) (27*this.dm.density);
				int lpos = (width-(spacing*4))/2;
				int tpos = (height-(spacing*4))/2;
				
				for(int i=0; i<barray.length; i++){
					for(int j=0; j<barray[i].length; j++){
						int offset = 0;
						// Offsets push the shorter columns down, so column 0 fills rows 2 to 3 and
						// column 2 fills rows 1 to 3, and every column ends on the bottom row.
						if(i==0) offset = 2;
						if(i==2 || i==4) offset = 1;
						
						// Column index picks x and the row (offset plus bit index) picks y.
						int left = lpos+i*spacing;
						int top = tpos+(offset+j)*spacing;
						
						if(width<height){
							cv.drawBitmap(barray[i][j]?binaryOn:binaryOff, left, top, pTime);
						}else{
							cv.drawBitmap(barray[i][j]?binaryOnb:binaryOffb, left, top, pTime);
						}
					}
				}
				
			}
		}
	}
	
}
