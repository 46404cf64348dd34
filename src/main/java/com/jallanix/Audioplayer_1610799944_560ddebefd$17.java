package com.jallanix;

final class Audioplayer_1610799944_560ddebefd$17 implements TrackInfoCallback {

	final Audioplayer_1610799944_560ddebefd player;
	final AudioItem item;

	Audioplayer_1610799944_560ddebefd$17(Audioplayer_1610799944_560ddebefd audioplayer_1610799944_560ddebefd, AudioItem audioItem)
	{
		player = audioplayer_1610799944_560ddebefd;
		item = audioItem;
	}

	// This code is executed when track information is returned.
	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 is dismissed before dialog 2 is shown with the fetched fields.
		player.removeDialog(3);
		Audioplayer_1610799944_560ddebefd.access$5300(player);
		player.infoTitle = item.title;
		// Null metadata still opens the dialog; artist, album and genre become empty strings
		// rather than null.
		if(trackmetadata != null)
		{
			player.infoArtist = trackmetadata.artist;
			player.infoAlbum = trackmetadata.album;
			player.infoGenre = trackmetadata.genre;
		} else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoLocation = item.location;
			
		Audioplayer_1610799944_560ddebefd.access$5100(player);
		player.showingInfoDialog = true;
		Audioplayer_1610799944_560ddebefd.access$5500(player);
		player.showDialog(2);
	}
}
