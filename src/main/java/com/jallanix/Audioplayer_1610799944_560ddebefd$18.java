package com.jallanix;

final class Audioplayer_1610799944_560ddebefd$18 implements Runnable {

	final Audioplayer_1610799944_560ddebefd player;
	final AudioItem item;

	Audioplayer_1610799944_560ddebefd$18(Audioplayer_1610799944_560ddebefd audioplayer_1610799944_560ddebefd, AudioItem audioItem)
	{
		player = audioplayer_1610799944_560ddebefd;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Fallback that opens the info dialog with only title and location; every other field is
		// blanked. Unlike the metadata callback, access$5500 runs before the fields are set.
		player.removeDialog(3);
		Audioplayer_1610799944_560ddebefd.access$5300(player);
		Audioplayer_1610799944_560ddebefd.access$5500(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoLocation = item.location;
			
		Audioplayer_1610799944_560ddebefd.access$5100(player);
		player.showingInfoDialog = true;
		player.showDialog(2);
	}
}
