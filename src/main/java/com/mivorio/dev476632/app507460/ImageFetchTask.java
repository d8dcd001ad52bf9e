package com.mivorio.dev476632.app507460;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast statistics of a live stream from the server's /7.html page. The result is
 * the ShoutcastStats, or ShoutcastStats.empty() when there are none.
 */
public class ImageFetchTask extends FetchTask<String> {
    /** Gets the statistics, or the failure: the url with an HTTP status, -1 (no connection) or -3 (no statistics page). */
    public interface LoadListener {
        void onLoaded(ShoutcastStats stats);

        void onError(String url, int responseCode);
    }

    private volatile String url;
    private volatile int responseCode;

    public ImageFetchTask(FetchTaskCallback callback) {
        super(callback);
    }

    public ImageFetchTask(LoadListener listener) {
        this(new ListenerCallback(listener));
    }

    private ImageFetchTask(ListenerCallback callback) {
        super(callback);
        callback.task = this;
    }

    /** Hands the result to a LoadListener, a failure with the url and response code. */
    private static class ListenerCallback implements FetchTaskCallback {
        private final LoadListener listener;
        private ImageFetchTask task;

        ListenerCallback(LoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPostExecute(Object result) {
            if (result instanceof ShoutcastStats && result != ShoutcastStats.empty()) {
                listener.onLoaded((ShoutcastStats) result);
            } else {
                listener.onError(task.url, task.responseCode);
            }
        }
    }

    @Override
    protected Object fetch(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        url = streamUrl;
        responseCode = -1;
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // Shoutcast serves the page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return failed();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0 && page.size() < 16384) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            ShoutcastStats stats = ShoutcastStats.parse(page.toString("UTF-8"));
            if (stats == null) {
                responseCode = -3;
                return failed();
            }
            return stats;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected Object failed() {
        return ShoutcastStats.empty();
    }
}
