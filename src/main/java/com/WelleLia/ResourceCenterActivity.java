/*
 * Browses a paged resource list from one of two sources and acts on single items. onCreate wires
 * the source toggle, search, preview switch and paging buttons, all of which end in loadPage.
 * loadPage asks ResourceLoader for a listing or a search result, then fills the adapter or shows
 * an error text. The adapter calls back into this activity for preview, download, share and
 * detail. Preview and download fetch over HTTP on their own threads and post UI updates through
 * mainHandler. Downloads of items with a slug first fetch the item's file list and let the user
 * pick one.
 */
package com.WelleLia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 资源中心：Melorce 与 MSUT 两个来源的资源列表，支持分页、搜索、预览、下载、分享和详情。
 */
public class ResourceCenterActivity extends Activity implements ResourceAdapter.Listener {

    private RecyclerView recyclerView;
    private TextView tvError;
    private TextView tvPage;
    private EditText etSearch;

    private ResourceLoader loader;
    private ResourceAdapter adapter;

    /**
     * Name of the active source. It doubles as the button label and the value passed to
     * loader.setSource, and only "melorce" and "msut" are ever assigned.
     */
    private String source = "melorce";
    /**
     * currentPage is 1-based. totalPages comes from the last successful result and bounds the next
     * button.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * Null or empty means a plain listing; otherwise loadPage searches with this query. The query
     * stays in force across paging and source switches until a new search replaces it.
     */
    private String currentSearchQuery = null;

    /**
     * Bound to the main looper so worker threads can hand view updates back to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_center);

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.recyclerView);
        tvError = findViewById(R.id.tvError);
        tvPage = findViewById(R.id.tvPage);
        etSearch = findViewById(R.id.etSearch);
        Button btnSource = findViewById(R.id.btnSource);
        Switch swPreviews = findViewById(R.id.swPreviews);

        loader = new ResourceLoader();
        adapter = new ResourceAdapter();
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // 切换来源：melorce / msut
        btnSource.setText(source);
        btnSource.setOnClickListener(v -> {
            // Toggles between the two source names and restarts from page 1, since one source's
            // page numbers mean nothing for the other.
            source = "melorce".equals(source) ? "msut" : "melorce";
            btnSource.setText(source);
            loader.setSource(source);
            loadPage(1);
        });

        ImageButton btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(v -> {
            // Trimmed, so a query of only spaces becomes empty and clicking search returns to the
            // unfiltered listing.
            currentSearchQuery = etSearch.getText().toString().trim();
            loadPage(1);
        });

        // Only tells the adapter; the list is not reloaded.
        swPreviews.setOnCheckedChangeListener((b, checked) -> adapter.setShowPreviews(checked));

        // The bounds checks make prev a no-op on page 1 and next a no-op on the last known page.
        // Before the first result arrives, totalPages is 1.
        findViewById(R.id.btnPrev).setOnClickListener(v -> {
            if (currentPage > 1) loadPage(currentPage - 1);
        });
        findViewById(R.id.btnNext).setOnClickListener(v -> {
            if (currentPage < totalPages) loadPage(currentPage + 1);
        });

        loadPage(1);
    }

    private void loadPage(int page) {
        // Set before the request so that onResult labels the page it asked for, e.g. "2 / 5" after
        // loading page 2 of 5.
        currentPage = page;
        ResourceLoader.Callback callback = new ResourceLoader.Callback() {
            @Override
            public void onResult(List<ResourceAdapter.ResourceItem> items, int tp) {
                totalPages = tp;
                tvError.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.setData(items);
                tvPage.setText(currentPage + " / " + totalPages);
            }

            @Override
            public void onError(String message) {
                // The error text replaces the list view entirely. The adapter keeps its old data,
                // which shows again on the next successful load.
                tvError.setText(message);
                tvError.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        };
        // Chooses search or plain listing from the stored query, so the page buttons keep
        // whichever mode the last search set.
        if (currentSearchQuery == null || currentSearchQuery.isEmpty()) {
            loader.loadPage(page, callback);
        } else {
            loader.searchPage(currentSearchQuery, page, callback);
        }
    }

    @Override
    public void onPreview(ResourceAdapter.ResourceItem item) {
        ImageView iv = new ImageView(this);
        iv.setAdjustViewBounds(true);
        // The dialog opens at once with an empty ImageView, which the worker fills when the image
        // arrives.
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setView(iv)
                .setPositiveButton("关闭", null)
                .show();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(item.previewUrl).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                Bitmap bitmap;
                try (InputStream is = conn.getInputStream()) {
                    // Decoding a large image can exhaust memory, hence OutOfMemoryError in the
                    // catch; any failure only shows a toast and leaves the dialog empty.
                    // decodeStream returns null for data it cannot decode, which also leaves the
                    // view empty.
                    bitmap = BitmapFactory.decodeStream(is);
                }
                conn.disconnect();
                mainHandler.post(() -> iv.setImageBitmap(bitmap));
            } catch (Exception | OutOfMemoryError e) {
                mainHandler.post(() -> Toast.makeText(this, "预览加载失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    @Override
    public void onDownload(ResourceAdapter.ResourceItem item) {
        // Items without a slug carry a direct download URL. Items with one are resolved through
        // the loader's MSUT file list, and an empty list ends in a toast.
        if (item.slug == null || item.slug.isEmpty()) {
            download(item.downloadUrl, item.title);
            return;
        }
        loader.fetchMsutFiles(item.slug, new ResourceLoader.FileListCallback() {
            @Override
            public void onResult(List<ResourceLoader.MsutFileItem> files) {
                if (files.isEmpty()) {
                    Toast.makeText(ResourceCenterActivity.this, "没有可下载的文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] names = new String[files.size()];
                // Dialog entries are the files' original names in list order, so the tapped index
                // picks the matching MsutFileItem. Its id yields the download URL, and its name
                // becomes the saved file name.
                for (int i = 0; i < files.size(); i++) names[i] = files.get(i).originalName;
                new AlertDialog.Builder(ResourceCenterActivity.this)
                        .setTitle(item.title)
                        .setItems(names, (d, which) -> {
                            ResourceLoader.MsutFileItem f = files.get(which);
                            download(ResourceLoader.getMsutFileDownloadUrl(f.id), f.originalName);
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ResourceCenterActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 下载到公共 Download 目录 */
    private void download(String url, String name) {
        // The toast is shown before the worker starts, so the user gets feedback while the
        // connection opens.
        Toast.makeText(this, "正在下载 " + name, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("User-Agent", "WelleLia");
                int code = conn.getResponseCode();
                // Only status 200 counts as success; any other status is reported with its code
                // and nothing is written.
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    mainHandler.post(() -> Toast.makeText(this, "下载失败: HTTP " + code, Toast.LENGTH_LONG).show());
                    return;
                }
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                // The name is used as given, the item title or the file's original name. An
                // existing file of that name in Download is overwritten.
                File out = new File(dir, name);
                try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) > 0) fos.write(buf, 0, len);
                }
                conn.disconnect();
                mainHandler.post(() -> Toast.makeText(this, "已下载到 Download/" + name, Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                // Connection, I/O and storage errors all land here and show the exception message.
                // A partly written file stays where it is.
                mainHandler.post(() -> Toast.makeText(this, "下载失败: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override
    public void onShare(ResourceAdapter.ResourceItem item) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // Shares the item's share URL as plain text through the system chooser, so the user picks
        // the target app.
        send.putExtra(Intent.EXTRA_TEXT, item.shareUrl);
        startActivity(Intent.createChooser(send, "分享"));
    }

    @Override
    public void onMore(ResourceAdapter.ResourceItem item) {
        // The detail is looked up by slug. On success, description and usage are shown under the
        // two section headings in one dialog.
        loader.fetchMsutDetail(item.slug, new ResourceLoader.DetailCallback() {
            @Override
            public void onResult(String description, String usage) {
                new AlertDialog.Builder(ResourceCenterActivity.this)
                        .setTitle(item.title)
                        .setMessage("简介\n" + description + "\n\n使用说明\n" + usage)
                        .setPositiveButton("关闭", null)
                        .show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ResourceCenterActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
