package com.mivorio.dev476632.app507460;

/**
 * Fills the track fields with nothing but the item's title and description, then shows dialog 2.
 */
final class Podcast15103$17 implements Runnable {
    final Podcast15103 outer;
    final AudioItem item;

    Podcast15103$17(Podcast15103 podcast15103, AudioItem audioItem) {
        this.outer = podcast15103;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Podcast15103.access$4200(this.outer);
        // Unlike the listener path, access$4400 runs here before the fields are set.
        Podcast15103.access$4400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Podcast15103.access$4000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
