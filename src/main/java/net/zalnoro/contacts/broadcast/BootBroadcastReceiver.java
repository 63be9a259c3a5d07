/*
 * Starts IncomingService through the application context for every broadcast it receives, without
 * checking the action.
 */
package net.zalnoro.contacts.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机启动广播
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		Intent serviceIntent = new Intent(context.getApplicationContext(), IncomingService.class);
		context.getApplicationContext().startService(serviceIntent);
	}

}
