package com.mivorio.dev476632.app507460;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches information about one track in the background and hands the result to a
 * FetchTaskCallback; a failed fetch gives the task's failure result.
 */
public abstract class FetchTask<P> extends AsyncTask<P, Void, Object> {
    private final FetchTaskCallback callback;

    protected FetchTask(FetchTaskCallback callback) {
        this.callback = callback;
    }

    protected abstract Object fetch(P param) throws Exception;

    /** What the callback gets when the fetch fails. */
    protected Object failed() {
        return null;
    }

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... params) {
        try {
            return fetch(params[0]);
        } catch (Exception e) {
            return failed();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onPostExecute(result);
        }
    }

    /** The tags of the media a retriever was opened on. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) throws java.io.IOException {
        try {
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            retriever.release();
        }
    }

    /** A callback that hands a TrackInfo result to a TrackInfoListener. */
    static FetchTaskCallback forListener(final TrackInfoListener listener) {
        return new FetchTaskCallback() {
            @Override
            public void onPostExecute(Object result) {
                listener.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
            }
        };
    }
}
