/*
 * Shows resource entries in a RecyclerView, one row per ResourceItem, with title, date and size
 * text and four buttons whose clicks go to a single Listener. Thumbnails are fetched off the main
 * thread by a fixed pool and shrunk toward the screen width. They are kept in an LRU cache shared
 * by every adapter instance and are placed on a row only if its ImageView still carries the same
 * URL tag. setData replaces the list and empties the cache.
 */
package com.WelleLia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ViewHolder> {

    /**
     * Receives row button clicks with the bound item; clicks are dropped while no listener is set.
     */
    public interface Listener {
        void onPreview(ResourceItem item);
        void onDownload(ResourceItem item);
        void onShare(ResourceItem item);
        void onMore(ResourceItem item);
    }

    /**
     * Plain holder for one row whose fields may be null or empty; the MSUT parser puts an author
     * name in size and sets slug, which hides share and shows the details button.
     */
    public static class ResourceItem {
        public String title;
        public String date;
        public String size;
        public String downloadUrl;
        public String previewUrl;
        public String shareUrl;
        public String slug;
        public String description;
        public String usage;

        public ResourceItem() {}

        public ResourceItem(String title, String date, String size,
                            String downloadUrl, String previewUrl) {
            this.title = title;
            this.date = date;
            this.size = size;
            this.downloadUrl = downloadUrl;
            this.previewUrl = previewUrl;
        }
    }

    private List<ResourceItem> items = new ArrayList<>();
    private Listener listener;
    /**
     * When false, thumbnails stay hidden but the preview button still follows hasPreview.
     */
    private boolean showPreviews = true;

    public void setShowPreviews(boolean show) {
        this.showPreviews = show;
        notifyDataSetChanged();
    }

    // ---- In-memory LRU bitmap cache ----
    private static final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 8);
    /**
     * Counted in bytes through sizeOf, so cached bitmaps total at most one eighth of the heap
     * limit; being static, the cache and the executor below are shared by all adapters.
     */
    private static final LruCache<String, Bitmap> imageCache =
            new LruCache<String, Bitmap>(MAX_MEMORY) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
    /**
     * Four threads cap how many thumbnail downloads run at once; further requests wait in the
     * queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null list becomes empty, and the given list is kept by reference. Emptying the cache drops
     * the previous list's bitmaps, so rows fetch again.
     */
    public void setData(List<ResourceItem> newItems) {
        this.items = newItems != null ? newItems : new ArrayList<>();
        imageCache.evictAll();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_resource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ResourceItem item = items.get(position);

        holder.titleView.setText(item.title);
        holder.dateView.setText(item.date);
        holder.sizeView.setText(item.size);

        // Null, empty, the text "null" and "none" in any case all count as no preview.
        boolean hasPreview = item.previewUrl != null
                && !item.previewUrl.isEmpty()
                && !"null".equals(item.previewUrl)
                && !"none".equalsIgnoreCase(item.previewUrl);

        // Preview image
        if (showPreviews) {
            holder.previewView.setVisibility(hasPreview ? View.VISIBLE : View.GONE);
            holder.previewBtn.setVisibility(hasPreview ? View.VISIBLE : View.GONE);
        } else {
            holder.previewView.setVisibility(View.GONE);
            // Turning previews off removes only the image; the button still opens a preview when
            // one exists.
            holder.previewBtn.setVisibility(hasPreview ? View.VISIBLE : View.GONE);
        }
        if (hasPreview) {
            // The tag records which URL this view now waits for; loadImage compares it before
            // drawing, so a late download for a recycled row is not shown.
            holder.previewView.setTag(item.previewUrl);
            // Cleared first so a reused row never shows the previous item's picture while the new
            // one loads.
            holder.previewView.setImageBitmap(null);
            Bitmap cached = imageCache.get(item.previewUrl);
            if (cached != null) {
                holder.previewView.setImageBitmap(cached);
            } else {
                loadImage(holder.previewView, item.previewUrl);
            }
        } else {
            holder.previewView.setImageBitmap(null);
            holder.previewView.setTag(null);
        }

        // Preview button
        holder.previewBtn.setOnClickListener(v -> {
            if (listener != null) listener.onPreview(item);
        });

        // Download button
        holder.downloadBtn.setOnClickListener(v -> {
            if (listener != null) listener.onDownload(item);
        });

        // Share button (hidden for MSUT items)
        boolean isMsut = item.slug != null && !item.slug.isEmpty();
        boolean hasShare = item.shareUrl != null && !item.shareUrl.isEmpty();
        // Rows with a slug never show share; other rows show it only with a non-empty shareUrl.
        holder.shareBtn.setVisibility((isMsut || !hasShare) ? View.GONE : View.VISIBLE);
        holder.shareBtn.setOnClickListener(v -> {
            if (listener != null) listener.onShare(item);
        });

        // More/Details button (only for MSUT items)
        holder.moreBtn.setVisibility(isMsut ? View.VISIBLE : View.GONE);
        holder.moreBtn.setOnClickListener(v -> {
            if (listener != null) listener.onMore(item);
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Dropping bitmap and tag makes any pending load for this view skip drawing.
        holder.previewView.setImageBitmap(null);
        holder.previewView.setTag(null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Reads the whole body into memory and decodes it twice, first bounds and then pixels. It
     * caches the bitmap under url and posts it to the main thread; any exception or out-of-memory
     * error is swallowed, leaving the view blank.
     */
    private static void loadImage(final ImageView imageView, final String url) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL imageUrl = new URL(url);
                conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) bytes.write(buf, 0, n);
                byte[] data = bytes.toByteArray();
                // A picture wider than the screen is decoded at the largest power-of-two reduction
                // that still fills the screen's width, not at full size.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                int screenWidth = imageView.getResources().getDisplayMetrics().widthPixels;
                // Example: a 4000 px wide picture on a 1080 px screen goes to 2 because
                // 4000/2=2000 ≥ 1080, then stops because 4000/4=1000 < 1080, so it decodes at 2000
                // px. A picture under twice the screen width keeps 1.
                opts.inSampleSize = 1;
                while (opts.outWidth / (opts.inSampleSize * 2) >= screenWidth) opts.inSampleSize *= 2;
                opts.inJustDecodeBounds = false;
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                if (bitmap != null) {
                    // Cached even if the row has moved on, so a later bind of the same URL is
                    // served from memory.
                    imageCache.put(url, bitmap);
                }
                mainHandler.post(() -> {
                    // Runs on the main thread; the tag check skips views that were recycled or
                    // rebound to another URL meanwhile.
                    if (bitmap != null && url.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception | OutOfMemoryError ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Looks up each child of the item_resource layout once by id, so binds reuse the references.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView previewView;
        final TextView titleView;
        final TextView dateView;
        final TextView sizeView;
        final ImageButton previewBtn;
        final ImageButton downloadBtn;
        final ImageButton shareBtn;
        final ImageButton moreBtn;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            previewView = itemView.findViewById(R.id.ivPreview);
            titleView = itemView.findViewById(R.id.tvTitle);
            dateView = itemView.findViewById(R.id.tvDate);
            sizeView = itemView.findViewById(R.id.tvSize);
            previewBtn = itemView.findViewById(R.id.btnPreview);
            downloadBtn = itemView.findViewById(R.id.btnDownload);
            shareBtn = itemView.findViewById(R.id.btnShare);
            moreBtn = itemView.findViewById(R.id.btnMore);
        }
    }
}
