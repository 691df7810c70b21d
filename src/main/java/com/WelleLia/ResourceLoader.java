/*
 * Fetches pages of resource entries from one of two HTTP JSON services and turns them into
 * ResourceItem lists for the adapter. Public calls pick the service by the source field and run
 * each request on a new thread. Each request reads the body with fetchJson, parses items and a
 * page count, and posts onResult or onError back to the main thread. The MSUT service also answers
 * per-slug requests for a file list and for detail text. Both base addresses come from system
 * properties, with defaults.
 */
package com.WelleLia;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceLoader {

    /**
     * Each request calls exactly one of these, always on the main thread.
     */
    public interface Callback {
        void onResult(List<ResourceAdapter.ResourceItem> items, int totalPages);
        void onError(String message);
    }

    private static final String TAG = "ResourceLoader";
    /**
     * Read once at class load from a system property, falling back to the default; download,
     * preview and share links are built on these.
     */
    private static final String MELORCE_BASE = System.getProperty("melorce.base", "https://files.example");
    private static final String MELORCE_URL = MELORCE_BASE + "/api.php";
    private static final String MSUT_BASE = System.getProperty("msut.base", "http://203.0.113.10:3400");
    private static final String MSUT_API = MSUT_BASE + "/api/resources";

    /**
     * Bound to the main looper whatever thread builds the loader, so every callback is posted to
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the exact string "msut" selects the MSUT service; any other value, including null, uses
     * Melorce.
     */
    private String source = "melorce";
    /**
     * Sent as pageSize in every list and search URL, and used as the divisor when a reply omits
     * its own.
     */
    private int pageSize = 20;

    public void setSource(String s) {
        this.source = s;
    }

    public void setPageSize(int size) {
        this.pageSize = size;
    }

    public void loadPage(int page, Callback callback) {
        if ("msut".equals(source)) {
            loadMsutPage(page, callback);
        } else {
            loadMelorcePage(page, callback);
        }
    }

    /**
     * Always starts at page 1.
     */
    public void search(String query, Callback callback) {
        searchPage(query, 1, callback);
    }

    public void searchPage(String query, int page, Callback callback) {
        if ("msut".equals(source)) {
            searchMsutPage(query, page, callback);
        } else {
            searchMelorcePage(query, page, callback);
        }
    }

    // ======================== Melorce Source ========================

    private void loadMelorcePage(final int page, final Callback callback) {
        // A new thread per call: requests are neither queued nor cancelled, so two quick calls may
        // deliver results in either order.
        new Thread(() -> {
            try {
                String apiUrl = MELORCE_URL + "?action=list&page=" + page
                        + "&pageSize=" + pageSize + "&sort=date&order=desc";
                String json = fetchJson(apiUrl);
                // fetchJson returns "{}" for any non-200 status, so both checks mean the server
                // gave nothing usable.
                if (json.isEmpty() || json.equals("{}")) {
                    mainHandler.post(() -> callback.onError("无法连接到服务器"));
                    return;
                }
                // Parse failures inside parseMelorce give an empty or partial list, not an error.
                final List<ResourceAdapter.ResourceItem> items = parseMelorce(json);
                final int totalPages = parseMelorcePages(json);
                mainHandler.post(() -> callback.onResult(items, totalPages));
            } catch (Exception e) {
                Log.e(TAG, "Failed to load page " + page, e);
                mainHandler.post(() -> callback.onError("无法连接到服务器"));
            }
        }).start();
    }

    private void searchMelorce(final String query, final Callback callback) {
        searchMelorcePage(query, 1, callback);
    }

    private void searchMelorcePage(final String query, final int page, final Callback callback) {
        new Thread(() -> {
            try {
                // The query is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the
                // query string.
                String apiUrl = MELORCE_URL + "?action=list&page=" + page
                        + "&pageSize=" + pageSize + "&sort=date&order=desc&search="
                        + URLEncoder.encode(query, "UTF-8");
                String json = fetchJson(apiUrl);
                if (json.isEmpty() || json.equals("{}")) {
                    mainHandler.post(() -> callback.onError("无法连接到服务器"));
                    return;
                }
                final List<ResourceAdapter.ResourceItem> results = parseMelorce(json);
                final int totalPages = parseMelorcePages(json);
                mainHandler.post(() -> callback.onResult(results, totalPages));
            } catch (Exception e) {
                Log.e(TAG, "Failed to search: " + query, e);
                mainHandler.post(() -> callback.onError("搜索失败"));
            }
        }).start();
    }

    /**
     * Reads the "files" array; a missing array gives an empty list, and a parse error keeps the
     * items read before it.
     */
    private List<ResourceAdapter.ResourceItem> parseMelorce(String json) {
        List<ResourceAdapter.ResourceItem> items = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray filesArray = root.optJSONArray("files");
            if (filesArray == null) return items;

            for (int i = 0; i < filesArray.length(); i++) {
                JSONObject fileObj = filesArray.getJSONObject(i);
                ResourceAdapter.ResourceItem item = new ResourceAdapter.ResourceItem();
                item.title = optSafeString(fileObj, "name", "Unknown");
                item.date = optSafeString(fileObj, "date", "");
                item.size = optSafeString(fileObj, "size", "");

                String rawDownload = optSafeString(fileObj, "download_url", "");
                String rawPreview = optSafeString(fileObj, "preview_url", "");

                // A download link with a file parameter is rebuilt:
                // "...?action=download&file=ab12" gives file id "ab12" and share link MELORCE_BASE
                // + "/share.php?file=ab12". Without that parameter the raw link stays and shareUrl
                // is empty.
                String fileId = extractFileId(rawDownload);
                if (!fileId.isEmpty()) {
                    item.downloadUrl = MELORCE_URL + "?action=download&file=" + fileId;
                    item.shareUrl = MELORCE_BASE + "/share.php?file=" + fileId;
                } else {
                    item.downloadUrl = rawDownload;
                    item.shareUrl = "";
                }

                if (!rawPreview.isEmpty()) {
                    // Absolute http(s) previews are kept; relative ones map by file name, e.g.
                    // "/thumbs/ab12.jpg" becomes MELORCE_URL + "?action=preview&file=ab12".
                    if (rawPreview.startsWith("http")) {
                        item.previewUrl = rawPreview;
                    } else {
                        String pFileId = extractPreviewFileId(rawPreview);
                        item.previewUrl = pFileId.isEmpty() ? rawPreview
                                : MELORCE_URL + "?action=preview&file=" + pFileId;
                    }
                } else {
                    item.previewUrl = "";
                }

                items.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse Melorce", e);
        }
        return items;
    }

    private int parseMelorcePages(String json) {
        try {
            JSONObject root = new JSONObject(json);
            int total = root.optInt("total", 0);
            // A reply without its page size was paged by the size this loader asked for.
            int pageSize = root.optInt("pageSize", this.pageSize);
            // Ceiling division: total 45 with pageSize 20 gives (45+19)/20 = 3. A missing or zero
            // total gives 1, and a reply pageSize of 0 throws and also yields 1.
            return total > 0 ? (total + pageSize - 1) / pageSize : 1;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse total pages", e);
            return 1;
        }
    }

    // ======================== MSUT Source ========================

    private void loadMsutPage(final int page, final Callback callback) {
        new Thread(() -> {
            try {
                String apiUrl = MSUT_API + "?page=" + page + "&pageSize=" + pageSize;
                String json = fetchJson(apiUrl);
                if (json.isEmpty() || json.equals("{}")) {
                    mainHandler.post(() -> callback.onError("无法连接到服务器"));
                    return;
                }
                final List<ResourceAdapter.ResourceItem> items = parseMsut(json);
                final int totalPages = parseMsutPages(json);
                mainHandler.post(() -> callback.onResult(items, totalPages));
            } catch (Exception e) {
                Log.e(TAG, "Failed to load MSUT page " + page, e);
                mainHandler.post(() -> callback.onError("无法连接到服务器"));
            }
        }).start();
    }

    private void searchMsut(final String query, final Callback callback) {
        searchMsutPage(query, 1, callback);
    }

    private void searchMsutPage(final String query, final int page, final Callback callback) {
        new Thread(() -> {
            try {
                String apiUrl = MSUT_API + "?page=" + page + "&pageSize=" + pageSize
                        + "&q=" + URLEncoder.encode(query, "UTF-8");
                String json = fetchJson(apiUrl);
                if (json.isEmpty() || json.equals("{}")) {
                    mainHandler.post(() -> callback.onError("无法连接到服务器"));
                    return;
                }
                final List<ResourceAdapter.ResourceItem> results = parseMsut(json);
                final int totalPages = parseMsutPages(json);
                mainHandler.post(() -> callback.onResult(results, totalPages));
            } catch (Exception e) {
                Log.e(TAG, "Failed to search MSUT: " + query, e);
                mainHandler.post(() -> callback.onError("搜索失败"));
            }
        }).start();
    }

    private List<ResourceAdapter.ResourceItem> parseMsut(String json) {
        List<ResourceAdapter.ResourceItem> items = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray itemsArray = root.optJSONArray("items");
            if (itemsArray == null) return items;

            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject obj = itemsArray.getJSONObject(i);
                ResourceAdapter.ResourceItem item = new ResourceAdapter.ResourceItem();

                item.title = optSafeString(obj, "title", "Unknown");
                item.date = optSafeString(obj, "created_at", "");
                // The author name fills the size slot, so the row's size text shows the author for
                // this source.
                item.size = optSafeString(obj, "author_name", "");
                item.slug = optSafeString(obj, "slug", "");
                item.description = optSafeString(obj, "description", "");
                // Left empty; per-file links come from fetchMsutFiles and getMsutFileDownloadUrl.
                item.downloadUrl = "";
                // The share link sits on the Melorce host keyed by slug, though the adapter hides
                // share for rows with a slug.
                item.shareUrl = MELORCE_BASE + "/share.php?msut=" + item.slug;
                item.previewUrl = buildMsutPreview(optSafeString(obj, "coverUrlPath", ""));

                items.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse MSUT", e);
        }
        return items;
    }

    private int parseMsutPages(String json) {
        try {
            JSONObject root = new JSONObject(json);
            int total = root.optInt("total", 0);
            // A reply without its page size was paged by the size this loader asked for.
            int pageSize = root.optInt("pageSize", this.pageSize);
            // Same ceiling rule and fallbacks as parseMelorcePages.
            return total > 0 ? (total + pageSize - 1) / pageSize : 1;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse MSUT pages", e);
            return 1;
        }
    }

    /**
     * Turns the cover field into one URL. Empty or "null" gives "", and an http value is kept. A
     * JSON array string or comma list yields its first entry, which is appended to MSUT_BASE with
     * no separator added.
     */
    private static String buildMsutPreview(String coverUrlPath) {
        if (coverUrlPath == null || coverUrlPath.isEmpty() || "null".equals(coverUrlPath))
            return "";
        if (coverUrlPath.startsWith("http")) return coverUrlPath;
        String firstPath = coverUrlPath;
        if (coverUrlPath.startsWith("[")) {
            try {
                JSONArray arr = new JSONArray(coverUrlPath);
                // An empty array or malformed JSON leaves firstPath as the whole raw string.
                if (arr.length() > 0) firstPath = arr.getString(0);
            } catch (Exception ignored) {}
        } else if (coverUrlPath.contains(",")) {
            // E.g. "/a.png, /b.png" keeps "/a.png", returned as MSUT_BASE + "/a.png".
            firstPath = coverUrlPath.split(",")[0].trim();
        }
        return MSUT_BASE + firstPath;
    }

    // --- MSUT download file list ---

    public static class MsutFileItem {
        public String id;
        public String originalName;
        public long size;
    }

    public interface FileListCallback {
        void onResult(List<MsutFileItem> files);
        void onError(String message);
    }

    /**
     * Requests MSUT_API/slug and reads its "files" array into MsutFileItem entries. A missing
     * array gives an empty list, while a parse or network error reports the exception message,
     * which may be null.
     */
    public void fetchMsutFiles(final String slug, final FileListCallback callback) {
        new Thread(() -> {
            try {
                String url = MSUT_API + "/" + slug;
                String json = fetchJson(url);
                if (json.isEmpty() || json.equals("{}")) {
                    mainHandler.post(() -> callback.onError("无法加载文件列表"));
                    return;
                }

                JSONObject root = new JSONObject(json);
                JSONArray filesArray = root.optJSONArray("files");
                List<MsutFileItem> files = new ArrayList<>();

                if (filesArray != null) {
                    for (int i = 0; i < filesArray.length(); i++) {
                        JSONObject f = filesArray.getJSONObject(i);
                        MsutFileItem item = new MsutFileItem();
                        item.id = optSafeString(f, "id", "");
                        item.originalName = optSafeString(f, "original_name", "unknown");
                        // A missing size gives 0.
                        item.size = f.optLong("size", 0);
                        files.add(item);
                    }
                }
                mainHandler.post(() -> callback.onResult(files));
            } catch (Exception e) {
                Log.e(TAG, "Failed to fetch MSUT files for " + slug, e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    /**
     * Builds the link only; nothing is fetched here.
     */
    public static String getMsutFileDownloadUrl(String fileId) {
        return MSUT_BASE + "/api/files/" + fileId + "/download";
    }

    // --- MSUT detail view ---

    public interface DetailCallback {
        void onResult(String description, String usage);
        void onError(String message);
    }

    /**
     * Hits the same per-slug endpoint as fetchMsutFiles but keeps only description and usage, each
     * "" when absent.
     */
    public void fetchMsutDetail(final String slug, final DetailCallback callback) {
        new Thread(() -> {
            try {
                String url = MSUT_API + "/" + slug;
                String json = fetchJson(url);
                if (json.isEmpty() || json.equals("{}")) {
                    mainHandler.post(() -> callback.onError("无法加载资源详情"));
                    return;
                }

                JSONObject root = new JSONObject(json);
                String description = optSafeString(root, "description", "");
                String usage = optSafeString(root, "usage", "");
                mainHandler.post(() -> callback.onResult(description, usage));
            } catch (Exception e) {
                Log.e(TAG, "Failed to fetch MSUT detail for " + slug, e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    // ======================== Helper ========================

    private String fetchJson(String urlString) throws Exception {
        // Returns the body with line breaks removed, or "{}" for any status other than 200;
        // network errors propagate to the caller's catch. 15 s limits apply to connecting and to
        // each read.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "WelleLia");
            conn.setRequestProperty("Accept", "application/json");

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP error: " + responseCode);
                return "{}";
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line ends, which JSON does not need between tokens.
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } finally {
            // Disconnect also runs after the early "{}" return.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Missing keys, JSON null and the literal text "null" all give fallback.
     */
    private static String optSafeString(JSONObject obj, String key, String fallback) {
        if (obj.isNull(key)) return fallback;
        String val = obj.optString(key, fallback);
        return "null".equals(val) ? fallback : val;
    }

    /**
     * Returns the file query parameter or "", e.g. "/api.php?action=download&file=ab12" gives
     * "ab12".
     */
    private static String extractFileId(String url) {
        if (url == null || url.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(url);
            String id = uri.getQueryParameter("file");
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Takes the last path segment and drops its extension: "/p/ab12.jpg" gives "ab12". Because dot
     * must be > 0, a name like ".png" stays whole, and no segment gives "".
     */
    private static String extractPreviewFileId(String url) {
        if (url == null || url.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(url);
            String last = uri.getLastPathSegment();
            if (last != null) {
                int dot = last.lastIndexOf('.');
                return dot > 0 ? last.substring(0, dot) : last;
            }
        } catch (Exception ignored) {}
        return "";
    }
}
