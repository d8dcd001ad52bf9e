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
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo= true;
		owner.showDialog(2);
	}
}
