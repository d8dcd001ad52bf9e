package com.mivorio.dev476632.app507460;

/**
 * Listener for one AudioItem that passes loaded stats to the outer activity and keeps some error
 * text.
 */
final class Podcast15104$15 implements ImageFetchTask.LoadListener {
    final Podcast15104 outer;
    final AudioItem item;

    Podcast15104$15(Podcast15104 podcast15104, AudioItem audioItem) {
        this.outer = podcast15104;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastStats stats) {
        this.outer.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String error, int responseCode) {
        // Only response codes -3 and -1 store the error text in lastBadHtml. Any other failure is
        // ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.outer.lastBadHtml = error;
        }
    }
}
