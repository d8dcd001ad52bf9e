package com.mivorio.dev476632.app507460;

final class Podcast15104$16 implements TrackInfoListener {
    final Podcast15104 outer;
    final AudioItem item;

    Podcast15104$16(Podcast15104 podcast15104, AudioItem audioItem) {
        this.outer = podcast15104;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every track field has been
        // set.
        this.outer.removeDialog(3);
        this.outer.pendingFetchTask = null;
        this.outer.pendingAudioItem = null;
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared even when info is present.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
