package com.garlaro.android.talking;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does what Android's launcher does with TalkingActivity, then
 * prints what the clock screen shows. Run with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws InterruptedException {
		// visible attaches the window, so the clock view is laid out with a size to draw.
		ActivityController<TalkingActivity> controller = Robolectric.buildActivity(TalkingActivity.class)
				.create().start().resume().visible();
		View clock = ((ViewGroup) controller.get().findViewById(R.id.clockLayout)).getChildAt(0);
		Thread.sleep(200); // let the repaint timer read the time once
		System.out.println("Clock screen " + clock.getWidth() + "x" + clock.getHeight() + ":\n"
				+ AppTestBase.draw(clock));
		// Stops the repaint timer before the test ends.
		controller.pause();
	}
}
