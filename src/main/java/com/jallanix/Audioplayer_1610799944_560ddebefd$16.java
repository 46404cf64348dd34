package com.jallanix;

final class Audioplayer_1610799944_560ddebefd$16 implements TrackInfoFetcher.TrackInfoListener {

	final Audioplayer_1610799944_560ddebefd player;
	final AudioItem item;

	Audioplayer_1610799944_560ddebefd$16(Audioplayer_1610799944_560ddebefd audioplayer_1610799944_560ddebefd, AudioItem audioItem)
	{
		player = audioplayer_1610799944_560ddebefd;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Hands the fetched info to the player together with the item captured when this listener
		// was made.
		Audioplayer_1610799944_560ddebefd.access$3300(player, item, trackinfo);
	}
	
	/**
	 * Any error code other than -1 or -3 is dropped, leaving trackInfoError unchanged.
	 */
	@Override
	public final void onError(String s, int i)
	{
		// Keep the message for these error codes
		if(i == -3 || i == -1) {
			player.trackInfoError = s;
		}
	}
}
