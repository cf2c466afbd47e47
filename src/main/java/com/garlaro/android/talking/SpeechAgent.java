/*
 * Polls the clock every 500 ms on a Timer thread and speaks the time through SpeakTime whenever
 * the current minute and second match the frequency in Settings. sayCurrentTime speaks on demand.
 * The constructor starts polling, and release stops it.
 */
package com.garlaro.android.talking;

import android.content.Context;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SpeechAgent {
	private Settings settings;
	private SpeakTime speakTime;
	private Timer timer;
	private TimerTask task;
	private int hour;
	private int minute;
	private int second;
	/**
	 * Whether the previous tick matched, so that the two ticks within second 0 speak only once.
	 */
	private boolean talked;
	
	public SpeechAgent(Context context)
	{
		settings = Settings.getInstance(context);
		speakTime = new SpeakTime(context);
		scheduleTimerTask();		
	}
	
	public void sayCurrentTime()
	{
		Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		speakTime.speak(hour, minute);		
	}
	
	private void tick()
	{
		Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		second = c.get(Calendar.SECOND);

		boolean talk = false;
		int frequency = settings.getFrequency();
		
		// Only the branch matching the frequency sets talk. For example, with FREQ_15 a tick at
		// 10:45:00 matches because 45 % 15 == 0, but one at 10:46:00 does not. An unmatched
		// frequency never speaks.
		if (frequency == Settings.FREQ_1)
		{
			talk = (second == 0);
		}

		if (frequency == Settings.FREQ_2)
		{
			talk = (second == 0 && minute % 2 == 0);
		}

		if (frequency == Settings.FREQ_5)
		{
			talk = (second == 0 && minute % 5 == 0);
		}

		if (frequency == Settings.FREQ_10)
		{
			talk = (second == 0 && minute % 10 == 0);
		}

		if (frequency == Settings.FREQ_15)
		{
			talk = (second == 0 && minute % 15 == 0);
		}

		if (frequency == Settings.FREQ_30)
		{
			talk = (second == 0 && minute % 30 == 0);
		}

		if (frequency == Settings.FREQ_60)
		{
			talk = (second == 0 && minute == 0);
		}
		
		// Speaks only on the first matching tick, the change from false to true.
		if (talk && !talked)
		{
			if (speakTime != null)
			{
				speakTime.speak(hour, minute);
			}
		}
		talked = talk;
	}

	private void scheduleTimerTask()
	{
		task = new TimerTask()
		{
			@Override
			public void run()
			{
				tick();
			}
		};
		timer = new Timer();
		// Half a second is short enough for at least one tick to land in each second 0.
		timer.scheduleAtFixedRate(task, 0, 500); //run every 500ms
	}
	
	public void release()
	{
		if (timer != null) 
		{
			timer.cancel();
			timer = null;
		}
		if(task != null) 
		{
			task.cancel();
			task = null;
		}		
	}
}
