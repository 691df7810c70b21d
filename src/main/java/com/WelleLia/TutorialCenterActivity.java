/*
 * Shows a paged, searchable list of tutorials that it fetches as JSON over HTTP, and opens a
 * detail screen when a row is tapped. onCreate wires the views, reads the page size from shared
 * preferences and requests page 1. Search, reload and pager buttons all go through loadPage, which
 * fetches on a background thread and posts the result to the main thread. There the adapter
 * receives the new items and refreshPageButtons rebuilds the pager from currentPage and
 * totalPages. The query stays in currentSearchQuery, so page buttons keep paging through the same
 * search.
 */
package com.WelleLia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教程中心页面:
 * - 从服务器 API 加载教程列表
 * - 支持分页
 * - 点击条目跳转到教程详情页
 */
public class TutorialCenterActivity extends Activity {

    private RecyclerView recyclerView;
    private LinearLayout layoutPages;
    private LinearLayout emptyView;
    private Button btnReload;
    private EditText etSearch;
    private ImageButton btnSearch;

    private TutorialAdapter adapter;

    /**
     * 1-based page last requested; loadPage sets it before the fetch finishes, so the pager built
     * afterwards highlights it and reload retries it.
     */
    private int currentPage = 1;
    /**
     * Page count derived from the server's total, kept at least 1 so that refreshPageButtons hides
     * the pager when there is one page or none.
     */
    private int totalPages = 1;
    /**
     * Items per page, sent to the server and used to divide its total; onCreate replaces it with
     * the stored preference, which defaults to 10.
     */
    private int pageSize = 10;

    /**
     * Filter sent as q; null or empty requests the unfiltered list.
     */
    private String currentSearchQuery = null;
    /** Counts loads; only the answer to the latest one is shown. */
    private int loadCount = 0;

    // 主线程 Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 教程条目
     */
    static class TutorialItem {
        /**
         * Filled from one JSON item, where missing keys become 0 or an empty string.
         */
        int id;
        String slug;
        String title;
        String description;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_center);

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.recyclerView);
        layoutPages = findViewById(R.id.layoutPages);
        emptyView = findViewById(R.id.emptyView);
        btnReload = findViewById(R.id.btnReload);
        etSearch = findViewById(R.id.etSearch);
        btnSearch = findViewById(R.id.btnSearch);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TutorialAdapter();
        recyclerView.setAdapter(adapter);

        // Retries the page last requested, with whatever search query is current.
        btnReload.setOnClickListener(v -> loadPage(currentPage));

        // 搜索按钮点击
        btnSearch.setOnClickListener(v -> {
            // The text is trimmed, so whitespace-only input becomes empty and loads the unfiltered
            // list.
            String q = etSearch.getText().toString().trim();
            performSearch(q);
            hideKeyboard(etSearch);
        });
        // 键盘搜索按钮
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action starts a query, while returning true consumes every editor
            // action, including other ones.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String q = etSearch.getText().toString().trim();
                performSearch(q);
                hideKeyboard(etSearch);
            }
            return true;
        });

        // Must run before loadPage(1) so that the first request already uses the stored page size.
        SharedPreferences prefs = getSharedPreferences("WelleLiaPrefs", MODE_PRIVATE);
        pageSize = prefs.getInt("tutorial_page_size", 10);

        loadPage(1);
    }

    /** 从 API 加载指定页 */
    private void loadPage(int page) {
        currentPage = page;
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Query and load number are captured on the main thread, so a later search cannot change
        // this request, and each posted callback compares load with loadCount to drop stale
        // answers.
        final String query = currentSearchQuery;
        final int load = ++loadCount;
        new Thread(() -> {
            try {
                String urlStr;
                // The server base can be overridden with the msut.base system property; otherwise
                // the built-in default is used.
                String base = System.getProperty("msut.base", "http://203.0.113.10:3400");
                if (query != null && !query.isEmpty()) {
                    // 搜索请求
                    String encoded = URLEncoder.encode(query, "UTF-8");
                    // The query is URL-encoded as UTF-8, so "a b&c" becomes a+b%26c and cannot
                    // break the query string.
                    urlStr = base + "/api/tutorials?q=" + encoded
                            + "&page=" + page + "&pageSize=" + pageSize;
                } else {
                    urlStr = base + "/api/tutorials?page=" + page
                            + "&pageSize=" + pageSize;
                }
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 15 seconds, and a timeout throws into the
                // catch block's error view.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "WelleLia");
                conn.setRequestProperty("Accept", "application/json");

                // Any status other than 200 shows the error text with a reload button, without
                // reading the body.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    mainHandler.post(() -> {
                        if (load != loadCount) return;
                        emptyView.setVisibility(View.VISIBLE);
                        TextView tvEmpty = emptyView.findViewById(R.id.tvEmptyText);
                        tvEmpty.setText("无法加载教程列表");
                        btnReload.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    });
                    conn.disconnect();
                    return;
                }

                // Lines are joined without separators, which the JSON parse below does not need.
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    conn.disconnect();
                }

                JSONObject json = new JSONObject(sb.toString());
                // A missing items array yields an empty list and a missing total yields 0, which
                // leads to the empty view and a single page.
                JSONArray items = json.optJSONArray("items");
                int total = json.optInt("total", 0);
                // Rounds up: total 23 with pageSize 10 gives ceil(2.3) = 3 pages; total 0 gives 0,
                // which the main thread raises to 1.
                int tp = (int) Math.ceil((double) total / pageSize);

                final List<TutorialItem> list = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        // getJSONObject throws if an element is not an object, which sends the
                        // whole page to the catch block's error view.
                        JSONObject item = items.getJSONObject(i);
                        TutorialItem ti = new TutorialItem();
                        ti.id = item.optInt("id", 0);
                        ti.slug = item.optString("slug", "");
                        ti.title = item.optString("title", "");
                        ti.description = item.optString("description", "");
                        list.add(ti);
                    }
                }

                mainHandler.post(() -> {
                    // An answer to an older load, overtaken by a newer search or page, is dropped.
                    if (load != loadCount) return;
                    totalPages = tp > 0 ? tp : 1;
                    // An empty result hides the list and the reload button, and the pager is rebuilt
                    // for the new page count, so no page of an earlier result stays.
                    if (list.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                        TextView tvEmpty = emptyView.findViewById(R.id.tvEmptyText);
                        tvEmpty.setText("暂无教程");
                        btnReload.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        refreshPageButtons();
                    } else {
                        // The list is already visible, because loadPage showed it before the
                        // fetch.
                        adapter.setData(list);
                        refreshPageButtons();
                    }
                });
            } catch (Exception e) {
                // Any failure here, such as a bad URL, a network error or malformed JSON, shows
                // the error view, subject to the same staleness check.
                mainHandler.post(() -> {
                    if (load != loadCount) return;
                    emptyView.setVisibility(View.VISIBLE);
                    TextView tvEmpty = emptyView.findViewById(R.id.tvEmptyText);
                    tvEmpty.setText("无法加载教程列表");
                    btnReload.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                });
            }
        }).start();
    }

    /** 执行搜索 */
    private void performSearch(String query) {
        // Every search, even a repeated one, restarts at page 1, since the old page may be beyond
        // the new result's page count.
        currentSearchQuery = query;
        // 从第一页开始搜索
        loadPage(1);
    }

    /** 刷新分页按钮 */
    private void refreshPageButtons() {
        // The pager is rebuilt from scratch on each successful load, so no button from the
        // previous state remains.
        layoutPages.removeAllViews();
        if (totalPages <= 1) {
            layoutPages.setVisibility(View.GONE);
            return;
        }
        layoutPages.setVisibility(View.VISIBLE);
        int s = dp(36);

        // 添加首页按钮 "1"
        if (1 < currentPage - 2) {
            Button btnFirst = new Button(this, null, android.R.attr.borderlessButtonStyle);
            btnFirst.setText("1");
            btnFirst.setTextSize(12);
            btnFirst.setTextColor(0xFF4A148C);
            btnFirst.setBackgroundResource(R.drawable.bg_page_btn);
            btnFirst.setMinHeight(0); btnFirst.setMinWidth(0);
            btnFirst.setMinimumHeight(0); btnFirst.setMinimumWidth(0);
            btnFirst.setPadding(0, 0, 0, 0);
            btnFirst.setOnClickListener(v -> loadPage(1));
            btnFirst.setLayoutParams(lp(s, s, 4));
            layoutPages.addView(btnFirst);

            if ((currentPage - 2) > 2) {
                TextView dots = new TextView(this);
                dots.setText("...");
                dots.setTextColor(0xFF4A148C);
                dots.setLayoutParams(lp(s, s, 4));
                layoutPages.addView(dots);
            }
        }

        // The window of up to five pages is clamped to 1..totalPages, e.g. currentPage 2 of 3
        // gives buttons 1 to 3.
        int start = Math.max(1, currentPage - 2);
        int end = Math.min(totalPages, currentPage + 2);
        for (int p = start; p <= end; p++) {
            Button btn = new Button(this, null, android.R.attr.borderlessButtonStyle);
            btn.setText(String.valueOf(p));
            btn.setTextSize(12);
            btn.setMinHeight(0); btn.setMinWidth(0);
            btn.setMinimumHeight(0); btn.setMinimumWidth(0);
            btn.setPadding(0, 0, 0, 0);
            // Only the current page gets the selected background and white text.
            if (p == currentPage) {
                btn.setTextColor(0xFFFFFFFF);
                btn.setBackgroundResource(R.drawable.bg_page_btn_selected);
            } else {
                btn.setTextColor(0xFF4A148C);
                btn.setBackgroundResource(R.drawable.bg_page_btn);
            }
            final int fp = p;
            btn.setOnClickListener(v -> loadPage(fp));
            btn.setLayoutParams(lp(s, s, 4));
            layoutPages.addView(btn);
        }

        // 添加末页按钮
        if (totalPages > currentPage + 2) {
            if ((currentPage + 2) < (totalPages - 1)) {
                TextView dots = new TextView(this);
                dots.setText("...");
                dots.setTextColor(0xFF4A148C);
                dots.setLayoutParams(lp(s, s, 4));
                layoutPages.addView(dots);
            }

            Button btnLast = new Button(this, null, android.R.attr.borderlessButtonStyle);
            btnLast.setText(String.valueOf(totalPages));
            btnLast.setTextSize(12);
            btnLast.setTextColor(0xFF4A148C);
            btnLast.setBackgroundResource(R.drawable.bg_page_btn);
            btnLast.setMinHeight(0); btnLast.setMinWidth(0);
            btnLast.setMinimumHeight(0); btnLast.setMinimumWidth(0);
            btnLast.setPadding(0, 0, 0, 0);
            // Reads totalPages when clicked rather than when the button was built.
            btnLast.setOnClickListener(v -> loadPage(totalPages));
            btnLast.setLayoutParams(lp(s, s, 4));
            layoutPages.addView(btnLast);
        }
    }

    // ===== RecyclerView Adapter =====

    private class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.ViewHolder> {
        private List<TutorialItem> items = new ArrayList<>();

        /**
         * Keeps the given list as is and redraws every row.
         */
        void setData(List<TutorialItem> list) {
            this.items = list;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tutorial, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final TutorialItem item = items.get(position);
            holder.tvTitle.setText(item.title);
            // A null or empty description shows a placeholder text instead.
            holder.tvDescription.setText(
                    item.description != null && !item.description.isEmpty()
                            ? item.description : "暂无描述");

            // The listener is set on each bind, so a recycled row opens the item it now shows; the
            // detail screen receives id and title as extras.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(TutorialCenterActivity.this, TutorialDetailActivity.class);
                intent.putExtra("id", item.id);
                intent.putExtra("title", item.title);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvDescription;

            ViewHolder(@NonNull View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tvTitle);
                tvDescription = v.findViewById(R.id.tvDescription);
            }
        }
    }

    /**
     * Fixed width and height with a right margin of mr raw pixels; the pager passes 4, which is
     * not run through dp.
     */
    private LinearLayout.LayoutParams lp(int w, int h, int mr) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.rightMargin = mr;
        return lp;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels and truncates, e.g. 36 at density 2.75
        // gives 99.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** 隐藏键盘 */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The window token of the given view identifies which input window to hide; flags 0
        // requests no special behaviour.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
