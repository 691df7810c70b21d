/*
 * Maps a Uri to a filesystem path string by prefix rules alone. A file-scheme Uri yields its own
 * path. Otherwise a document id, taken from the tree id or else from the last path segment, is
 * rewritten by its prefix, and null comes back when no rule fits.
 */
package com.WelleLia;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.List;

public class FileUtils {
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        String docId = null;
        try {
            docId = DocumentsContract.getTreeDocumentId(uri);
        } catch (Exception ignored) {}

        try {
            if (docId == null) {
                List<String> segs = uri.getPathSegments();
                if (segs != null && segs.size() >= 2) {
                    // getPathSegments already decodes each segment
                    docId = segs.get(segs.size() - 1);
                }
            }
            if (docId != null) {
                if (docId.startsWith("primary:")) {
                    return "/storage/emulated/0/" + docId.substring(8);
                }
                // The split keeps at most two parts, so later colons stay in the rest:
                // "1234-ABCD:Music/a.mp3" gives "/storage/1234-ABCD/Music/a.mp3".
                String[] parts = docId.split(":", 2);
                if (parts.length == 2) {
                    return "/storage/" + parts[0] + "/" + parts[1];
                }
                if (docId.startsWith("/")) {
                    return docId;
                }
                // A bare number is a media provider's row id, not a path; the caller copies the content
                if (!docId.matches("\\d+")) return "/storage/emulated/0/" + docId;
            }
        } catch (Exception ignored) {}

        return null;
    }
}
