/*
 * Receives broadcasts, but its onReceive takes no action on the context or intent it is given.
 */
package com.jallanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
