/*
 * Turns a stored picture path into a Uri: an http or https address is parsed as given, any other
 * string becomes a file Uri, and null becomes Uri.EMPTY.
 */
package com.dorvimex.riji.Util;

import android.net.Uri;

import java.io.File;

public class ImageUtils {

    /**
     * Uri of a picture: a web address (http/https) as it is, a local path as a file Uri.
     */
    public static Uri getUriFromPath(String path) {
        if (path == null) {
            return Uri.EMPTY;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return Uri.parse(path);
        }
        return Uri.fromFile(new File(path));
    }
}
