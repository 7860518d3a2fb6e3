package com.valretix.common.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks zip archives (the HTML templates of ADX ads).
 */
public class ZipUtil {

    private static final String TAG = "ValretixAds_ZipUtil";

    private static final int BUFFER_SIZE = 8192;

    /**
     * Extracts every entry of zipFile under folderPath, creating directories as needed and
     * overwriting existing files. An entry whose path would leave folderPath fails the whole call.
     */
    public static void unzipFile(File zipFile, String folderPath) throws IOException {
        File destDir = new File(folderPath);
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("cannot create " + folderPath);
        }
        String destPath = destDir.getCanonicalPath() + File.separator;
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("zip entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.exists() && !target.mkdirs()) {
                        throw new IOException("cannot create " + target);
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                InputStream in = zf.getInputStream(entry);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            LogUtil.d(TAG, "unzipped " + zipFile + " to " + folderPath);
        } finally {
            zf.close();
        }
    }
}
