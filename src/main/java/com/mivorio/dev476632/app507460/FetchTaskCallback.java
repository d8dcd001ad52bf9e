package com.mivorio.dev476632.app507460;

/** Gets the result of a FetchTask on the main thread: ShoutcastStats or TrackInfo, or null. */
public interface FetchTaskCallback {
    void onPostExecute(Object result);
}
