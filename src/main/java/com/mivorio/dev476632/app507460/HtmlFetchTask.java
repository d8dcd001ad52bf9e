/*
 * Reads a remote track's metadata tags on the FetchTask worker and returns whatever readTags
 * builds from them; a TrackInfoListener is adapted through forListener.
 */
package com.mivorio.dev476632.app507460;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags (TrackInfo) of a remote track from its url. */
public class HtmlFetchTask extends FetchTask<String> {
    public HtmlFetchTask(FetchTaskCallback callback) {
        super(callback);
    }

    public HtmlFetchTask(TrackInfoListener listener) {
        super(forListener(listener));
    }

    @Override
    protected Object fetch(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The overload that takes a header map is the one that opens a network url; here no extra
        // request headers are sent.
        retriever.setDataSource(url, new HashMap<String, String>());
        return readTags(retriever);
    }
}
