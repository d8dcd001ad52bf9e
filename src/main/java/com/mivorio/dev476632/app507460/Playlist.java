/*
 * Holds an ordered list of AudioItem tracks with an index cursor, -1 for none, that previous and
 * next move according to the repeat and shuffle modes. Builder fills the tracks: it gathers
 * settings and track entries, expands podcast feeds by fetching and pull-parsing RSS, and keeps a
 * volatile state that another thread can set to cancelled so build returns null. toJson and
 * fromJson turn a playlist into JSON and back, fromJson going through Builder, and PlaylistLoader
 * stores that JSON with its save time in an app-private file.
 */
package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen with the cursor on the current one. Built from the screen's
 * four parallel string arrays (files, titles, descriptions, types): a track of type "podcast" is an
 * RSS 2.0 feed that the Builder expands into its episodes; "file" (remote file), "stream" (live
 * stream), "local" (file on the device) and "asset" (under folder in the app's assets) are taken as
 * they are.
 */
public class Playlist {
    /** Track type of a podcast feed in the types array. */
    static final String TYPE_PODCAST = "podcast";
    /**
     * With namespace processing on, parseFeed compares an element's namespace with this to tell
     * itunes:title, itunes:author, itunes:image and itunes:duration apart from the plain RSS
     * elements of the same local name.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * OFF stops at either end, ONE_TRACK keeps the current track when it ends on its own, and
     * ALL_TRACKS wraps past the last and before the first track.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Only next looks at this; previous always steps back by index, even under SHUFFLE.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** When the feeds of a playlist are expanded: on request, by the playlist manager. */
    public enum ExpandMode {MANUAL}

    /** Why the cursor moves on: the user asked for it, or the current track ended. */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /**
     * isSamePlaylist compares by this alone, and build takes ownerName from the part before the
     * first '/'.
     */
    public String id;
    public String name;
    /** Asset folder of the asset tracks ("" = the assets root). */
    public String folder = "";
    /**
     * These four start from the Builder's values; an expanded feed replaces each with its channel
     * value when that value is non-empty.
     */
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** Class name of the episode screen that shows this playlist's tracks. */
    public String episodeActivity;
    /** The owning screen's name, the part of the id before '/'; episode screens match it. */
    public String ownerName = "";
    /**
     * Stored by constant name in toJson; fromJson's valueOf throws IllegalArgumentException for an
     * unknown name, which PlaylistLoader.load reports as an IOException.
     */
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this playlist's current track. */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Playback order; only a Builder fills it, through build.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Kept between -1 and size() - 1 by setCurrentIndex and the navigation methods.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    /**
     * Whether the tracks need expanding by the playlist manager: true when a track of the types
     * array is a podcast feed with a file.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The loop stops at the shorter array and an empty file entry does not count, so types
        // {"file", "podcast"} with files {"a.mp3", ""} gives false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The same playlist, by id (null-safe). */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even this playlist compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist: the same id, tracks and current track. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Same id alone is not enough: size and cursor must agree before the items are compared.
        if (playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        // Items are compared position by position with isSameAs, so the same tracks in another
        // order do not match.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        // Returns the first track that isSameAs the given one.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri ends the loop at once and gives -1; otherwise the first track whose uri is
        // equal wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        // For example, index 5 on a three-track playlist leaves the cursor at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching an empty cursor.
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for a track whose uri is unset.
        return item != null ? item.uri : null;
    }

    /** Moves the cursor back one track; past the first it wraps only when all tracks repeat. */
    public void previous() {
        // An empty playlist keeps the cursor at -1.
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            // At the first track, or with no current track, the cursor goes to 0 under OFF and
            // ONE_TRACK; with four tracks under ALL_TRACKS it goes to 3.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves the cursor on. When a track ends (AUTOMATIC) under ONE_TRACK it stays. Shuffle picks
     * another track at random. Past the last track it wraps when all tracks repeat.
     * @return false when there is no next track (the cursor stays).
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this case falls through, so a track is still picked.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws from size() - 1 values and shifts those at or above the cursor up by one, so
            // the current track is skipped: with four tracks and cursor 1, draws 0, 1, 2 give 0,
            // 2, 3.
            int index = random.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            // Shuffle always finds a next track, whatever the repeat mode.
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Past the last track only ALL_TRACKS goes on, back to the first.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so unset strings are left out and
        // fromJson's optString fallbacks restore them as null.
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("description", description);
        json.put("imageUrl", imageUrl);
        json.put("author", author);
        json.put("link", link);
        json.put("episodeActivity", episodeActivity);
        json.put("expandMode", expandMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // Stored as is; fromJson checks it against the loaded tracks.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        json.put("items", array);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // Going through Builder lets build derive ownerName again from id and episodeActivity.
        Builder builder = new Builder(json.optString("id", null), json.optString("name", null));
        builder.folder = json.optString("folder", "");
        builder.description = json.optString("description", null);
        builder.imageUrl = json.optString("imageUrl", null);
        builder.author = json.optString("author", null);
        builder.link = json.optString("link", null);
        builder.episodeActivity = json.optString("episodeActivity", null);
        // getString throws JSONException when a mode is missing; valueOf throws
        // IllegalArgumentException for an unknown name.
        builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            // Items go straight into the builder's list rather than through addTracks, so its
            // state stays PENDING and build returns a playlist.
            builder.items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        Playlist playlist = builder.build();
        // Set after build, which starts with no cursor; an index beyond the loaded tracks becomes
        // -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Collects a playlist's settings and tracks. addTracks expands podcast feeds over HTTP, so it
     * runs on a worker thread; cancel may be called from any other thread.
     */
    public static class Builder {
        /**
         * PENDING until addTracks runs, RUNNING while it adds, then DONE or FAILED; cancel sets
         * CANCELLED at any time, and FAILED or CANCELLED makes build return null.
         */
        private enum BuildState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public String id;
        public String name;
        public String folder = "";
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String episodeActivity;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the checks in addTracks and
         * parseFeed.
         */
        private volatile BuildState state = BuildState.PENDING;

        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** addTracks with the four string arrays of the screen's resources. */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds the tracks of the parallel arrays; a podcast feed is fetched and its episodes are
         * added in its place. A feed that can't be fetched or read fails the build.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cancelled before starting: nothing is added and the state stays CANCELLED.
            if (state == BuildState.CANCELLED) {
                return this;
            }
            state = BuildState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // Checked before each entry; a feed being parsed checks again between XML events.
                if (state == BuildState.CANCELLED) {
                    return this;
                }
                // Shorter arrays are padded: a missing type counts as "file", a missing title or
                // description as null.
                String type = i < types.length ? types[i] : "file";
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                if (TYPE_PODCAST.equals(type)) {
                    try {
                        // The feed's episodes are added where its entry stands, keeping the order
                        // of the arrays.
                        expandFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // A cancel that caused or raced the failure stays CANCELLED rather than
                        // becoming FAILED.
                        if (state != BuildState.CANCELLED) {
                            state = BuildState.FAILED;
                        }
                        // The first bad feed ends the loop; tracks added so far stay in the list,
                        // but build returns null.
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, toItemType(type)));
                }
            }
            // Only RUNNING becomes DONE, so a cancel that came in after the last check is kept.
            if (state == BuildState.RUNNING) {
                state = BuildState.DONE;
            }
            return this;
        }

        private static AudioItem.Type toItemType(String type) {
            if ("stream".equals(type)) {
                return AudioItem.Type.LIVE_STREAM;
            } else if ("asset".equals(type)) {
                return AudioItem.Type.ASSET;
            } else if ("local".equals(type)) {
                return AudioItem.Type.LOCAL_FILE;
            }
            // "file" and any unknown type both become REMOTE_FILE.
            return AudioItem.Type.REMOTE_FILE;
        }

        /** Fetches an RSS 2.0 feed and adds its items that have an enclosure. */
        private void expandFeed(String feedUrl) throws IOException, XmlPullParserException {
            // HttpURLConnection does not follow a redirect between http and https, so such a
            // redirect ends as a non-200 code below and fails the build.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // Any code but 200 fails, 2xx ones such as 204 included.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    // Closing the stream and disconnecting happen even when parsing throws.
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespaces on: getName gives the local name and getNamespace the URI, which the
            // itunes flag relies on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration or the byte order.
            parser.setInput(in, null);
            // Episodes are gathered here and added only once the whole document has parsed, so a
            // failing or cancelled feed adds nothing.
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null, channelDescription = null, channelImage = null, channelAuthor = null, channelLink = null;
            boolean channel = false;
            AudioItem item = null;
            // Depth of the channel element: its own children are at channelDepth + 1, and
            // <image><url> at channelDepth + 2.
            int channelDepth = -1;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // Returning here skips the channel check and all updates; addTracks then sees
                // CANCELLED.
                if (state == BuildState.CANCELLED) {
                    return;
                }
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                    if ("channel".equals(tag)) {
                        channel = true;
                        channelDepth = parser.getDepth();
                    } else if ("item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
                    } else if (item != null) {
                        if ("enclosure".equals(tag)) {
                            // An enclosure without a url attribute leaves uri null, and the item
                            // is dropped at its end tag.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag) && !itunes) {
                            // nextText reads the text and leaves the parser on the end tag, so the
                            // parser.next() below moves past it.
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            // Html.fromHtml removes markup and decodes entities, so "<p>Hi &amp;
                            // bye</p>" becomes "Hi & bye"; trim removes the line breaks it
                            // appends.
                            item.description = Html.fromHtml(parser.nextText()).toString().trim();
                        } else if ("pubDate".equals(tag)) {
                            // The pubDate text is stored as it stands, without parsing.
                            item.year = parser.nextText().trim();
                        } else if ("author".equals(tag)) {
                            item.artist = parser.nextText().trim();
                        } else if ("duration".equals(tag) && itunes) {
                            item.duration = parseDuration(parser.nextText().trim());
                        }
                    } else if (channel && parser.getDepth() == channelDepth + 1) {
                        if ("title".equals(tag) && !itunes) {
                            channelTitle = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            channelDescription = parser.nextText().trim();
                        } else if ("link".equals(tag) && !itunes) {
                            channelLink = parser.nextText().trim();
                        } else if (("author".equals(tag) && itunes) || ("managingEditor".equals(tag) && channelAuthor == null)) {
                            channelAuthor = parser.nextText().trim();
                        } else if ("image".equals(tag) && itunes && channelImage == null) {
                            channelImage = parser.getAttributeValue(null, "href");
                        }
                    } else if (channel && "url".equals(tag) && parser.getDepth() == channelDepth + 2) {
                        channelImage = parser.nextText().trim(); // <image><url>
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    // An item is kept only with a non-empty enclosure url.
                    if (item.uri != null && item.uri.length() > 0) {
                        episodes.add(item);
                    }
                    item = null;
                }
                event = parser.next();
            }
            // A document without any channel element fails the build through addTracks' catch.
            if (!channel) {
                throw new XmlPullParserException("Not an RSS feed: no channel");
            }
            for (AudioItem episode : episodes) {
                // Every episode gets the channel title as album, null when the channel has none,
                // and the channel author only when it names no author itself.
                episode.album = channelTitle;
                if (episode.artist == null) {
                    episode.artist = channelAuthor;
                }
            }
            items.addAll(episodes);
            // Only non-empty channel values replace the builder's; when several feeds are
            // expanded, the last one that has a value wins.
            if (channelTitle != null && channelTitle.length() > 0) name = channelTitle;
            if (channelDescription != null && channelDescription.length() > 0) description = channelDescription;
            if (channelImage != null && channelImage.length() > 0) imageUrl = channelImage;
            if (channelAuthor != null && channelAuthor.length() > 0) author = channelAuthor;
            if (channelLink != null && channelLink.length() > 0) link = channelLink;
        }

        /** itunes:duration is seconds, "m:ss" or "h:mm:ss". */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60: "1:02:03" gives ((1 * 60) + 2) * 60
                // + 3 = 3723 and "95" gives 95.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // A part that is not a number, such as "1:2x", gives 0; so does an empty string,
                // whose single empty part fails to parse.
                return 0;
            }
            return seconds;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (state == BuildState.FAILED || state == BuildState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // A null folder becomes "", the assets root.
            playlist.folder = folder != null ? folder : "";
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.episodeActivity = episodeActivity;
            // indexOf > 0 means an id starting with '/' takes the other branch; "Shows/Main" gives
            // "Shows".
            if (id != null && id.indexOf('/') > 0) {
                playlist.ownerName = id.substring(0, id.indexOf('/'));
            } else {
                // Without a '/' in the id, the owner name is episodeActivity, or the id when that
                // is null.
                playlist.ownerName = String.valueOf(episodeActivity != null ? episodeActivity : id);
            }
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The tracks are copied into the playlist's own list, so later builder changes do not
            // reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // A connect or read in progress is not interrupted; the state is seen at the next
            // track or XML event.
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean hasFailed() {
            return state == BuildState.FAILED;
        }
    }

    /**
     * Saves a playlist to, or loads it from, an app-private JSON file stamped with the time of
     * saving.
     */
    public static class PlaylistLoader {
        /**
         * Same lifecycle as the Builder's state; load stops at each check when it is CANCELLED.
         */
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /** May be set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Given by the constructor for saving, or set by a load that finished.
         */
        private Playlist playlist;

        /**
         * For loading; getPlaylist stays null until a load completes.
         */
        public PlaylistLoader() {
        }

        /**
         * For saving the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            // Cancelled before starting: the file is not opened.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // Reads from the app's private files directory; a FileNotFoundException is an
                // IOException, so the second catch marks the load FAILED.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked after each read of up to 8 KB.
                    while ((n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // The file holds one object: "timestamp" in ms and "playlist" in toJson's form.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp throws JSONException, which fails the load like bad JSON.
                timestamp = json.getLong("timestamp");
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                // A cancel that came during parsing throws the result away and leaves the earlier
                // playlist in place.
                if (state != LoaderState.CANCELLED) {
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The context is not used; null until a load completes unless the constructor gave a
         * playlist.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            // Runs even when the state is CANCELLED, and needs a playlist from the constructor or
            // an earlier load.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The timestamp field is updated before writing, so it changes even when the write
                // then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any earlier content of the file.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write playlist " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
