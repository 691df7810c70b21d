/*
 * Exercises ResourceCenterActivity against TestServer's local server. It covers paging and search
 * for the default source, switching to the msut source, preview images and their toggle, downloads
 * into Downloads, sharing, and the details dialog. setUp builds the activity and waits until the
 * page label has text, which marks the first load. Results arrive through the main looper, so each
 * check after a click waits through TestServer.await.
 */
package com.WelleLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The 4000dp-tall screen lets the RecyclerView attach every row of a 20-item page, so row counts
 * and row(i) see the whole page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class ResourceCenterActivityTest {
    /**
     * Base URL of the local server, used to build the expected share link.
     */
    String base;
    ResourceCenterActivity a;
    RecyclerView list;
    TextView page;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        a = Robolectric.buildActivity(ResourceCenterActivity.class).setup().get();
        list = a.findViewById(R.id.recyclerView);
        page = a.findViewById(R.id.tvPage);
        TestServer.await(() -> page.getText().length() > 0);
    }

    private void clickAndWait(int id, String expectedPage, int expectedCount) throws Exception {
        a.findViewById(id).performClick();
        // The label and the row count must both match, so a list left over from the previous page
        // does not pass the wait.
        TestServer.await(() -> page.getText().toString().equals(expectedPage) && list.getChildCount() == expectedCount);
    }

    /**
     * btnSource toggles to the msut source; the expected first title and the two-page label
     * confirm that the switch has loaded.
     */
    private void switchToMsut() throws Exception {
        a.findViewById(R.id.btnSource).performClick();
        TestServer.await(() -> list.getChildCount() > 0 && title(0).equals("履带坦克"));
        assertEquals("1 / 2", page.getText().toString());
    }

    private View row(int i) {
        return list.getChildAt(i);
    }

    private String title(int i) {
        return ((TextView) row(i).findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void bothSourcesPageAndSearch() throws Exception {
        assertEquals("1 / 2", page.getText().toString());
        assertEquals("盾牌.melmod", title(0));
        // Page 2 holds one item after a full page of 20, so the default source lists 21 items.
        clickAndWait(R.id.btnNext, "2 / 2", 1);
        clickAndWait(R.id.btnPrev, "1 / 2", 20);
        ((EditText) a.findViewById(R.id.etSearch)).setText("坦克");
        clickAndWait(R.id.btnSearch, "1 / 1", 1);
        ((EditText) a.findViewById(R.id.etSearch)).setText("");
        // Clearing the query and searching again returns to the full two-page listing.
        clickAndWait(R.id.btnSearch, "1 / 2", 20);

        switchToMsut();
        assertEquals("msut", ((TextView) a.findViewById(R.id.btnSource)).getText().toString());
        clickAndWait(R.id.btnNext, "2 / 2", 1);
        assertEquals("飞艇", title(0));
    }

    @Test
    public void previewsSwitchAndPreviewDialog() throws Exception {
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ivPreview).getVisibility());
        // While previews are on, rows show the image inline and the preview button stays hidden.
        assertEquals(View.GONE, row(2).findViewById(R.id.btnPreview).getVisibility());
        ((Switch) a.findViewById(R.id.swPreviews)).setChecked(false);
        // Turning the switch off hides the inline images and shows a preview button in each row.
        TestServer.await(() -> row(0).findViewById(R.id.ivPreview).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btnPreview).getVisibility());

        row(0).findViewById(R.id.btnPreview).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("盾牌.melmod", shadowOf(dialog).getTitle().toString());
        ImageView iv = (ImageView) shadowOf(dialog).getView();
        // The dialog's view is an ImageView; the wait ends once its drawable has been set from the
        // downloaded preview.
        TestServer.await(() -> iv.getDrawable() != null);
    }

    @Test
    public void downloadsMelorceFilesAndAChosenMsutFile() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        row(0).findViewById(R.id.btnDownload).performClick();
        // A default-source download goes straight to Downloads under the item title and must match
        // the server's file byte for byte.
        TestServer.await(() -> "已下载到 Download/盾牌.melmod".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/machine.melmod").toPath()),
                Files.readAllBytes(new File(downloads, "盾牌.melmod").toPath()));

        switchToMsut();
        row(0).findViewById(R.id.btnDownload).performClick();
        // An msut download first offers a list of files. Requiring getItems to be non-null skips
        // dialogs that have no list.
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("tank.melsave", "tank-readme.txt"), Arrays.asList(shadowOf(files).getItems()));
        shadowOf(files).clickOnItem(1);
        TestServer.await(() -> "已下载到 Download/tank-readme.txt".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/readme.txt").toPath()),
                Files.readAllBytes(new File(downloads, "tank-readme.txt").toPath()));
    }

    @Test
    public void sharesTheShareUrlAndShowsMsutDetails() throws Exception {
        row(0).findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the item's share URL on the server base, sent as ACTION_SEND wrapped
        // in a chooser.
        assertEquals(base + "/share.php?file=12", send.getStringExtra(Intent.EXTRA_TEXT));

        switchToMsut();
        // msut rows hide the share button, and btnMore shows the item's details in a message
        // dialog.
        assertEquals(View.GONE, row(0).findViewById(R.id.btnShare).getVisibility());
        row(0).findViewById(R.id.btnMore).performClick();
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("履带坦克的存档，附芯片") && message.contains("导入游戏后在存档列表中打开履带坦克"));
    }
}
