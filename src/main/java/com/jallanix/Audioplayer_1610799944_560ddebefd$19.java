package com.jallanix;

import android.widget.Toast;

final class Audioplayer_1610799944_560ddebefd$19 implements Runnable {

	final Audioplayer_1610799944_560ddebefd player;

	Audioplayer_1610799944_560ddebefd$19(Audioplayer_1610799944_560ddebefd audioplayer_1610799944_560ddebefd)
	{
		player = audioplayer_1610799944_560ddebefd;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) instead of the
		// info dialog.
		player.removeDialog(3);
		// No information was retrieved from the track for display in an info dialog.
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
