/*
 * Opens the track info dialog for an item using only its title and description, after clearing the
 * pending lookup and blanking the artist, album, year and stream fields.
 */
package com.mivorio.dev476632.app507460;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast15105 owner;
	final AudioItem item;
	ShowTrackInfoRunnable(Podcast15105 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(Podcast15105.DIALOG_GETTING_TRACK_INFO);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Each new info dialog starts scrolled to the top.
		owner.infoScrollY = 0;
		owner.showingTrackInfo= true;
		owner.showDialog(Podcast15105.DIALOG_SHOW_TRACK_INFO);
	}
}
