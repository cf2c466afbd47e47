/*
 * Takes SpeakTimeService's static lock, then forwards the received intent, action intact, to that
 * service.
 */
package com.garlaro.android.talking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SpeakTimeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SpeakTimeService.acquireStaticLock(context);
		intent.setClass(context, SpeakTimeService.class);
		context.startService(intent);
	}
}
