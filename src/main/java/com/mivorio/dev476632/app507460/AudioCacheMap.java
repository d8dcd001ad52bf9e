package com.mivorio.dev476632.app507460;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps audio URIs to CacheItems. Files live under getDirectory(), and items hold paths relative
 * to it. Past the capacity the least recently used entry is dropped and its file deleted, which
 * is reported to deleteListener. Every status change is reported to statusListener. The map is
 * read and written on worker threads by the loader, saver and updater, so access is synchronized.
 */
public class AudioCacheMap {

	public interface MapDeleteListener {
		void onDelete(String uri, String path, boolean success);
	}

	/** Placeholder meaning "no map"; compared by identity. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);

	public volatile CacheListener.StatusListener statusListener;
	public volatile MapDeleteListener deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, MapDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				String path = getFilePath(eldest.getValue());
				File file = new File(path);
				if (path.length() > 0 && file.exists()) {
					boolean success = file.delete();
					MapDeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) {
						listener.onDelete(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	/** The app's own folder on external storage, so no storage permission is needed. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev476632.app507460/files/" + Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized CacheItem.CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	public void setStatus(String uri, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(uri);
			changed = item.status != status;
			item.status = status;
		}
		CacheListener.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChange(uri, status);
		}
	}

	public synchronized int getProgress(String uri) {
		return getItem(uri).progress;
	}

	public void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	public synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	public synchronized boolean isTracked(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isStored(String uri) {
		return getItem(uri).retained;
	}

	public synchronized void setStored(String uri, boolean stored) {
		obtain(uri).retained = stored;
	}

	/**
	 * Takes a URI key or a CacheItem's fileName, and returns the absolute path, or "" for a
	 * tracked URI that has no file.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		if (item != null) {
			return getFilePath(item);
		}
		return key == null || key.length() == 0 ? "" : new File(getDirectory(), key).getAbsolutePath();
	}

	private String getFilePath(CacheItem item) {
		return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
	}

	public synchronized String getPartialPath(String uri) {
		return getItem(uri).fileName;
	}

	public synchronized void setPath(String uri, String partialPath) {
		obtain(uri).fileName = partialPath;
	}

	/**
	 * The item's current path if it has one; otherwise the URI's last segment, numbered when
	 * another item already uses that name, e.g. "2_episode.mp3".
	 */
	public synchronized String createPath(String uri) {
		String current = getItem(uri).fileName;
		if (current.length() > 0) {
			return current;
		}
		String name = uri.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) {
			name = "audio";
		}
		Set<String> used = new HashSet<>();
		for (CacheItem item : items.values()) {
			used.add(item.fileName);
		}
		String path = name;
		for (int i = 2; used.contains(path); i++) {
			path = i + "_" + name;
		}
		return path;
	}

	/**
	 * Copies the other map's entries into this one. An entry of the other map without a file
	 * brings over only its status and progress, so a file known here is kept.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				CacheItem theirs = entry.getValue();
				if (theirs.fileName.length() > 0 || !items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), theirs);
				} else {
					CacheItem mine = items.get(entry.getKey());
					mine.status = theirs.status;
					mine.progress = theirs.progress;
				}
			}
		}
	}

	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.retained);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
		out.flush();
	}

	public synchronized void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = obtain(in.readUTF());
			item.fileName = in.readUTF();
			item.retained = in.readBoolean();
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
	}
}
