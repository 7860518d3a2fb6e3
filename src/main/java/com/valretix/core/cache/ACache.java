package com.valretix.core.cache;

import android.content.Context;

import com.valretix.common.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A small file cache in the app's cache directory: one file per key, holding the entry's expiry
 * time and its value (a UTF-8 string or a serialized object). An entry put with a save time
 * expires that many seconds later; an entry put without one never expires. When the cache holds
 * more than maxCount files or maxSize bytes, the least recently used files are removed.
 */
public class ACache {

    private static final String TAG = "ValretixAds_ACache";

    private static final String CACHE_DIR_NAME = "ACache";

    /**
     * Expiry value of entries that never expire.
     */
    private static final long NO_EXPIRY = 0L;

    private static final Map<String, ACache> sInstances = new HashMap<>();

    private final File mCacheDir;

    private final long mMaxSize;

    private final int mMaxCount;

    private ACache(File cacheDir, long maxSize, int maxCount) {
        mCacheDir = cacheDir;
        mMaxSize = maxSize;
        mMaxCount = maxCount;
    }

    /**
     * Returns the cache kept in the "ACache" folder of the app's cache directory. One instance is
     * shared per folder; the limits are those of the first call.
     */
    public static ACache get(Context context, long maxSize, int maxCount) {
        File dir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        synchronized (sInstances) {
            ACache cache = sInstances.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir, maxSize, maxCount);
                sInstances.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    /**
     * Saves a string that never expires. A null value removes the entry.
     */
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        write(key, NO_EXPIRY, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Saves a string for saveSeconds seconds. A null value or a save time of 0 or less removes
     * the entry.
     */
    public void put(String key, String value, int saveSeconds) {
        if (value == null || saveSeconds <= 0) {
            remove(key);
            return;
        }
        write(key, expiryOf(saveSeconds), value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Saves a serializable object that never expires. A null value removes the entry.
     */
    public void put(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        byte[] data = serialize(value);
        if (data != null) {
            write(key, NO_EXPIRY, data);
        }
    }

    /**
     * Saves a serializable object for saveSeconds seconds. A null value or a save time of 0 or
     * less removes the entry.
     */
    public void put(String key, Serializable value, int saveSeconds) {
        if (value == null || saveSeconds <= 0) {
            remove(key);
            return;
        }
        byte[] data = serialize(value);
        if (data != null) {
            write(key, expiryOf(saveSeconds), data);
        }
    }

    /**
     * @return the saved string, or null when there is none or it has expired
     */
    public String getAsString(String key) {
        byte[] data = read(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * @return the saved object, or null when there is none, it has expired or it cannot be read
     *         back
     */
    public Object getAsObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(data));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LogUtil.w(TAG, "Failed to read the cached object " + key + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static long expiryOf(int saveSeconds) {
        return System.currentTimeMillis() + saveSeconds * 1000L;
    }

    private synchronized void remove(String key) {
        File file = fileOf(key);
        if (file.exists() && !file.delete()) {
            LogUtil.w(TAG, "Failed to delete the cache file of " + key);
        }
    }

    private synchronized void write(String key, long expiry, byte[] data) {
        if (!mCacheDir.exists() && !mCacheDir.mkdirs()) {
            LogUtil.w(TAG, "Failed to create the cache directory " + mCacheDir);
            return;
        }
        File file = fileOf(key);
        DataOutputStream out = null;
        boolean written = false;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeLong(expiry);
            out.write(data);
            written = true;
        } catch (IOException e) {
            LogUtil.w(TAG, "Failed to write the cache file of " + key + ": " + e);
        } finally {
            closeQuietly(out);
        }
        if (!written) {
            // A half-written file would read back as garbage.
            file.delete();
            return;
        }
        trim();
    }

    /**
     * Reads the value bytes of an entry, deleting it when it has expired. A read marks the file
     * as recently used.
     */
    private synchronized byte[] read(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            long expiry = in.readLong();
            if (expiry != NO_EXPIRY && System.currentTimeMillis() > expiry) {
                closeQuietly(in);
                in = null;
                file.delete();
                return null;
            }
            byte[] data = new byte[(int) (file.length() - 8)];
            in.readFully(data);
            file.setLastModified(System.currentTimeMillis());
            return data;
        } catch (IOException e) {
            LogUtil.w(TAG, "Failed to read the cache file of " + key + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Removes the least recently used files until the count and size limits hold.
     */
    private void trim() {
        File[] files = mCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long totalSize = 0;
        for (File f : files) {
            totalSize += f.length();
        }
        int count = files.length;
        if (count <= mMaxCount && totalSize <= mMaxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        for (File f : files) {
            if (count <= mMaxCount && totalSize <= mMaxSize) {
                break;
            }
            long length = f.length();
            if (f.delete()) {
                count--;
                totalSize -= length;
            }
        }
    }

    private File fileOf(String key) {
        return new File(mCacheDir, hash(key));
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    private static byte[] serialize(Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            LogUtil.w(TAG, "Failed to serialize " + value.getClass().getName() + ": " + e);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Nothing left to do with a stream that fails to close.
            }
        }
    }
}
