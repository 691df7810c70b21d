/*
 * Calls ResourceLoader directly against the local server for both sources and checks how items,
 * URLs and page counts are built. load clears the shared results, requests page 1 or a search, and
 * waits until the callback reports a positive page count. onError turns any failure into an
 * assertion error.
 */
package com.WelleLia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    String base;
    final List<ResourceAdapter.ResourceItem> items = new ArrayList<>();
    /**
     * Zero means no result yet. load resets it, so each wait sees only the new call's page count.
     */
    final int[] pages = {0};

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
    }

    private void load(ResourceLoader loader, String query) throws Exception {
        items.clear();
        pages[0] = 0;
        ResourceLoader.Callback cb = new ResourceLoader.Callback() {
            @Override public void onResult(List<ResourceAdapter.ResourceItem> result, int totalPages) {
                items.addAll(result);
                pages[0] = totalPages;
            }
            @Override public void onError(String message) { throw new AssertionError(message); }
        };
        if (query == null) loader.loadPage(1, cb); else loader.search(query, cb);
        TestServer.await(() -> pages[0] > 0);
    }

    @Test
    public void melorceUrlsComeFromTheRawFieldsAndPagesFromTotal() throws Exception {
        ResourceLoader loader = new ResourceLoader();
        load(loader, null);
        assertEquals(2, pages[0]);
        assertEquals(20, items.size());
        ResourceAdapter.ResourceItem newest = items.get(0);
        assertEquals("盾牌.melmod", newest.title);
        // Download, preview and share URLs are built on the base from the item's file id, which is
        // 12 for the newest item.
        assertEquals(base + "/api.php?action=download&file=12", newest.downloadUrl);
        assertEquals(base + "/api.php?action=preview&file=12", newest.previewUrl);
        assertEquals(base + "/share.php?file=12", newest.shareUrl);
        // Item 2 gets an empty preview URL rather than a link.
        assertEquals("", items.get(2).previewUrl);

        load(loader, "坦克");
        assertEquals(1, pages[0]);
        assertEquals("坦克.melsave", items.get(0).title);
    }

    @Test
    public void msutCoversTakeTheFirstPathOnTheBase() throws Exception {
        ResourceLoader loader = new ResourceLoader();
        // Switching to msut changes the URL shapes and which fields fill each item.
        loader.setSource("msut");
        load(loader, null);
        assertEquals(2, pages[0]);
        assertEquals(base + "/uploads/covers/cover1.png", items.get(0).previewUrl);
        assertEquals(base + "/uploads/covers/cover2.png", items.get(1).previewUrl);
        assertEquals("", items.get(2).previewUrl);
        assertEquals("res-1", items.get(0).slug);
        // For msut the size field is expected to hold the author name.
        assertEquals("author1", items.get(0).size);
        // getMsutFileDownloadUrl is static and builds /api/files/{id}/download on the base, so it
        // needs no loader instance.
        assertEquals(base + "/api/files/101/download", ResourceLoader.getMsutFileDownloadUrl("101"));
    }
}
