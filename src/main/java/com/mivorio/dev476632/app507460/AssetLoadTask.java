/*
 * Reads the metadata tags of a track stored among the app's assets: fetch points a
 * MediaMetadataRetriever at the asset descriptor's byte range, then hands the retriever to
 * readTags for the result.
 */
package com.mivorio.dev476632.app507460;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags (TrackInfo) of an asset track. */
public class AssetLoadTask extends FetchTask<AssetFileDescriptor> {
    public AssetLoadTask(FetchTaskCallback callback) {
        super(callback);
    }

    public AssetLoadTask(TrackInfoListener listener) {
        super(forListener(listener));
    }

    @Override
    protected Object fetch(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
        return readTags(retriever);
    }
}
