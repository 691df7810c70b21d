package com.WelleLia;

import android.content.Context;
import android.net.Uri;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.List;

public class FileUtils {
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        String docId = null;
        try {
            Method m = uri.getClass().getMethod("getTreeDocumentId");
            docId = (String) m.invoke(uri);
        } catch (Exception ignored) {}

        try {
            if (docId == null) {
                List<String> segs = uri.getPathSegments();
                if (segs != null && segs.size() >= 2) {
                    docId = URLDecoder.decode(segs.get(segs.size() - 1), "UTF-8");
                }
            }
            if (docId != null) {
                if (docId.startsWith("primary:")) {
                    return "/storage/emulated/0/" + docId.substring(8);
                }
                String[] parts = docId.split(":", 2);
                if (parts.length == 2) {
                    return "/storage/" + parts[0] + "/" + parts[1];
                }
                if (docId.startsWith("/")) {
                    return docId;
                }
                return "/storage/emulated/0/" + docId;
            }
        } catch (Exception ignored) {}

        return null;
    }
}
