package com.mivorio.dev476632.app507460;

/**
 * Sends shoutcast stats for one item back to its owning Podcast15105.
 */
final class TrackInfoLoadListener implements ImageFetchTask.LoadListener {
    final Podcast15105 owner;
	final AudioItem item;
	TrackInfoLoadListener(Podcast15105 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onLoaded(ShoutcastStats stats) {
		owner.showTrackInfo(item, stats);
	}
	@Override
	public final void onError(String url, int httpStatusCode) {
		// Only these two codes store the url. Other failures are ignored.
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}
