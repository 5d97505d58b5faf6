package com.mivorio.dev625086.app601991;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: track URI to CacheItem, bounded to maxSize entries by dropping the least
 * recently used one (its file is deleted and deleteListener told). Every change of an item is
 * reported to statusListener. The index is saved to and loaded from an app-private file; the
 * downloaded files themselves live in the cache directory.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fileName, String path, boolean deleted);
    }

    /** Stands for "no map"; AudioCacheService replaces it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static File cacheDirectory;

    public DeleteListener deleteListener;
    public CacheController.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(getCacheDirectory(), eldest.getValue().fileName);
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    public AudioCacheMap() {
        this(AudioCacheService.cacheSize(), null);
    }

    /** The downloaded files go to the app's cache directory. */
    static void init(Context context) {
        cacheDirectory = new File(context.getCacheDir(), "audio");
    }

    public String getCacheDirectory() {
        return (cacheDirectory != null) ? cacheDirectory.getAbsolutePath() : "";
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The file of a track, given its URI or the file name of its item.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : (key.indexOf('/') < 0) ? key : fileNameFor(key);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public synchronized String getDownloadPath(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.tempPath != null) ? item.tempPath : getTempPath(key);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setComplete(String key, boolean complete) {
        CacheItem item = item(key);
        if (item.downloaded != complete) {
            item.downloaded = complete;
            changed(key, item);
        }
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        String name = new File(path).getName();
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = item(key);
        if (item.size != size) {
            item.size = size;
            changed(key, item);
        }
    }

    /** The other map's entries are added, replacing entries with the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Adds the entries saved in the app-private file fileName. A missing file throws
     * FileNotFoundException. A cancelled task stops the load early.
     */
    public void load(Context context, String fileName, CacheTask task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.size = in.readInt();
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries, least recently used first, to the app-private file fileName. The file is
     * replaced only by a complete, uncancelled save.
     */
    public void save(Context context, String fileName, CacheTask task) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            entries = new ArrayList<>(items.entrySet());
        }
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.size);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (task.isCancelled()) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        } else if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * A file name unique to the URI that keeps its last segment, e.g. "http://h/a/b.mp3?x=1" gives
     * "<hash>_b.mp3".
     */
    private static String fileNameFor(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }
}
