/*
 * Handles one request at a time on IntentService's worker thread. onHandleIntent reads the item,
 * folder and type extras and calls copySound, which picks the public folder by type, names the
 * file after the item's last path segment and streams the source into it. The copy is then
 * inserted into the media store with the flag for its type set and made the system default for
 * that type. Each non-null intent produces exactly one broadcast, and it is RINGTONE_SET only when
 * the insert returns a Uri.
 */
package com.mivorio.dev476632.app507460;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the phone's ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager.TYPE_*): copies it (an asset under AUDIO_FOLDER, a local file or a remote file)
 * into the public sounds folder, adds it to the media store and makes it the default. Answers
 * with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev476632.app507460.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starting from ERROR means every early way out (null item, live stream, exception, null
        // insert result) still broadcasts ERROR.
        String result = PREFIX + "ERROR";
        try {
            // A live stream has no finite file to copy, so it is never set.
            if (item != null && !item.type.isLiveStream()) {
                File file = copySound(item, folder, type);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
                // For the three known types exactly one of these flags is true; any other type is
                // copied into the ringtones folder with all three false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // The content Uri is chosen from the file's path; insert can return null, and then
                // no default is set.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = PREFIX + "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            // Failures are only printed, so the caller learns of them solely from the ERROR
            // broadcast below.
            e.printStackTrace();
        }
        // Sent on success and failure alike, so a caller waiting for an answer always gets one.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private File copySound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM goes to Alarms and TYPE_NOTIFICATION to Notifications; every other value,
        // ringtone included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder is missing; if it fails, the IOException ends in
        // the ERROR broadcast.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Two items whose Uris end in the same segment share one file, and FileOutputStream
        // truncates the earlier copy.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        // An asset is opened relative to the folder when one is given: folder "audio" and uri
        // "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else if (item.isLocalFile()) {
            in = new FileInputStream(item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The nested finally blocks close the output before the input and close both even when a
        // read or write throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the n bytes just read.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
