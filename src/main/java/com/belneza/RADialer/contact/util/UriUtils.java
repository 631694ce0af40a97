/*
 * Null-tolerant helpers that compare, parse and stringify Uri values, returning null or a defined
 * result instead of calling methods on null.
 */
package com.belneza.RADialer.contact.util;

import android.net.Uri;

public class UriUtils {
    // No one should construct this object.
    private UriUtils() {
    }

    public static boolean areEqual(Uri uri1, Uri uri2) {
        // Two nulls are equal, exactly one null is unequal, otherwise Uri.equals decides.
        return uri1 == null && uri2 == null ? true : uri1 == null || uri2 == null ? false : uri1
                .equals(uri2);
    }

    public static Uri parseUriOrNull(String uriString) {
        return uriString == null ? null : Uri.parse(uriString);
    }

    public static String uriToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }
}
