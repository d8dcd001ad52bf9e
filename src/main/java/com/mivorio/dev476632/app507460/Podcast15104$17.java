package com.mivorio.dev476632.app507460;

/**
 * Fills the track fields with nothing but the item's title and description, then shows dialog 2.
 */
final class Podcast15104$17 implements Runnable {
    final Podcast15104 outer;
    final AudioItem item;

    Podcast15104$17(Podcast15104 podcast15104, AudioItem audioItem) {
        this.outer = podcast15104;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingFetchTask = null;
        this.outer.pendingAudioItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
