package com.valretix.common.utils;

import android.webkit.MimeTypeMap;

/**
 * Works out a MIME type from the file extension of a URL.
 */
public class MimeUtil {

    /**
     * The MIME type for the URL's extension, or null when the extension is unknown.
     */
    public static String getMimeTypeByUrl(String url) {
        if (url == null) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.length() == 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
