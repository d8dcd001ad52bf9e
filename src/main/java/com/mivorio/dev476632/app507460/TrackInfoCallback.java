/*
 * Receives a track info lookup result and opens the info dialog for the item, taking artist, album
 * and year from the result, or leaving them empty when it is null.
 */
package com.mivorio.dev476632.app507460;

final class TrackInfoCallback implements TrackInfoListener {
    final Podcast15105 owner;
	final AudioItem item;
	TrackInfoCallback(Podcast15105 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Podcast15105.DIALOG_GETTING_TRACK_INFO);
		// The finished lookup is cleared before the dialog opens.
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle= item.title;
		if (trackInfo != null) {
			owner.trackArtist= trackInfo.artist;
			owner.trackAlbum= trackInfo.album;
			owner.trackYear= trackInfo.year;
		} else {
			owner.trackArtist= "";
			owner.trackAlbum= "";
			owner.trackYear= "";
		}
		owner.trackShoutcast= "";
		owner.trackDescription= item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Podcast15105.DIALOG_SHOW_TRACK_INFO);
	}
}
