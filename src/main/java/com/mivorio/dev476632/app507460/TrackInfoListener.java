package com.mivorio.dev476632.app507460;

/** Gets the tags read by an AssetLoadTask or HtmlFetchTask; null when they could not be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
