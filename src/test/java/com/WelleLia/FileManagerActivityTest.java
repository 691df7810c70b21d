/*
 * Drives FileManagerActivity under Robolectric through browsing, the directory picker, archive
 * listing, extraction, cover viewing and replacement, and import into the game. setUp fills a work
 * folder on emulated external storage with FileHandlerTest's archives, two zip-based save files
 * and a text file. It then stores that folder under last_directory in file_manager_prefs, so each
 * opened activity starts there. Helpers find list rows by their displayed name, click a row button
 * while advancing the main looper, and wait through TestServer.await for dialogs or toasts.
 */
package com.WelleLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The 2000dp-tall screen lets the RecyclerView attach every row, since names and click only look
 * among attached children. Native graphics mode lets BitmapFactory really decode the PNG and JPEG
 * covers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileManagerActivityTest {
    /**
     * root is emulated external storage and work is the fixture folder inside it; setUp rebuilds
     * both before every test.
     */
    File root, work;
    /**
     * Bytes of the cover PNG put into game.melsave, compared later to show that the replaced Icon
     * differs.
     */
    byte[] icon;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        work = new File(root, "work");
        // mkdirs creates work and its empty sub folder in one call, which gives the listing a
        // folder row.
        new File(work, "sub").mkdirs();
        FileHandlerTest.pack(new File(work, "pack.zip"), "zip", false);
        FileHandlerTest.pack(new File(work, "pack.tar"), "tar", false);
        FileHandlerTest.pack(new File(work, "pack.tar.gz"), "tar", true);
        FileHandlerTest.sevenZ(new File(work, "pack.7z"));
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(work, "notes.txt.gz")))) {
            gz.write(FileHandlerTest.A);
        }
        Files.copy(getClass().getResourceAsStream("/sample.rar"), new File(work, "sample.rar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The path is relative, so it resolves against the working directory, which must contain
        // the stubs folder.
        icon = Files.readAllBytes(new File("stubs/data/covers/cover2.png").toPath());
        // game.melsave carries an Icon and a nested parts/wheel entry. plain.melmod has only Data
        // and MetaData, which is what leads to the no-Icon toast.
        save(new File(work, "game.melsave"), true);
        save(new File(work, "plain.melmod"), false);
        Files.write(new File(work, "readme.txt").toPath(), FileHandlerTest.B);
        // commit writes synchronously, so the folder is stored before any activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("file_manager_prefs", 0)
                .edit().putString("last_directory", work.getAbsolutePath()).commit();
    }

    /**
     * Writes the zip layout the cover test inspects: Data holds A and MetaData holds B, with Icon
     * and parts/wheel added only when withIcon is set.
     */
    private void save(File f, boolean withIcon) throws Exception {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            zos.putNextEntry(new ZipEntry("Data"));
            zos.write(FileHandlerTest.A);
            zos.putNextEntry(new ZipEntry("MetaData"));
            zos.write(FileHandlerTest.B);
            if (withIcon) {
                zos.putNextEntry(new ZipEntry("Icon"));
                zos.write(icon);
                zos.putNextEntry(new ZipEntry("parts/wheel"));
                zos.write(FileHandlerTest.A);
            }
        }
    }

    /**
     * setup takes the activity through create, start, resume and visible. Idling the main looper
     * afterwards runs the work that was posted, such as the first directory load.
     */
    private static FileManagerActivity open() {
        FileManagerActivity a = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Reads each attached row's name TextView in display order; on the tall screen this is the
     * whole listing.
     */
    private static List<String> names(FileManagerActivity a) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        return out;
    }

    /** Clicks the button with this id on the row named name, then runs the main looper. */
    private static void click(FileManagerActivity a, String name, int button) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // If name is not listed, indexOf gives -1 and getChildAt returns null, so the next line
        // fails on the null row.
        View row = list.getChildAt(names(a).indexOf(name));
        // Visibility is asserted first because performClick does not check it, so a hidden button
        // would otherwise still fire.
        assertEquals(View.VISIBLE, row.findViewById(button).getVisibility());
        row.findViewById(button).performClick();
        // Advancing 50 ms of looper time lets short delayed posts after the click run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /**
     * Polls until the newest dialog has exactly this title. While an older dialog is still the
     * latest one, the wait continues until it times out.
     */
    private static AlertDialog awaitDialog(String title) throws Exception {
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void awaitToast(String text) throws Exception {
        TestServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void browsesInGroupsGoesUpAndDownAndRemembersTheFolder() throws Exception {
        FileManagerActivity a = open();
        // Expected order: .. first, then folders, then archives, then the .melsave/.melmod saves,
        // then other files, each group sorted by name.
        assertEquals(Arrays.asList("..", "sub", "notes.txt.gz", "pack.7z", "pack.tar", "pack.tar.gz", "pack.zip",
                "sample.rar", "game.melsave", "plain.melmod", "readme.txt"), names(a));
        TextView dir = a.findViewById(R.id.tvCurrentDir);
        click(a, "sub", R.id.btnView);
        assertEquals(new File(work, "sub").getAbsolutePath(), dir.getText().toString());
        click(a, "..", R.id.btnView);
        assertEquals(work.getAbsolutePath(), dir.getText().toString());

        // Clicking the path label opens the directory picker. Its last item is the current folder,
        // and choosing root moves the listing there.
        dir.performClick();
        AlertDialog picker = awaitDialog("选择目录");
        List<CharSequence> paths = Arrays.asList(shadowOf(picker).getItems());
        assertEquals(work.getAbsolutePath(), paths.get(paths.size() - 1).toString());
        shadowOf(picker).clickOnItem(paths.indexOf(root.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(root.getAbsolutePath(), dir.getText().toString());
        assertTrue(names(a).contains("work"));

        // A freshly opened second activity starts in root, the last folder chosen, which shows
        // that the choice was stored.
        TextView again = open().findViewById(R.id.tvCurrentDir);
        assertEquals(root.getAbsolutePath(), again.getText().toString());
    }

    @Test
    public void viewListsTheEntriesOfEachArchiveType() throws Exception {
        FileManagerActivity a = open();
        // Each format built by pack lists its entries one path per line, each followed by a
        // newline.
        for (String name : new String[]{"pack.zip", "pack.7z", "pack.tar", "pack.tar.gz"}) {
            click(a, name, R.id.btnView);
            assertEquals(name, "dir/a.txt\nb.txt\n", shadowOf(awaitDialog(name)).getMessage().toString());
        }
        click(a, "sample.rar", R.id.btnView);
        // The RAR's backslash path is shown with a forward slash.
        assertEquals("docs/readme.txt\nIcon\n", shadowOf(awaitDialog("sample.rar")).getMessage().toString());
        click(a, "notes.txt.gz", R.id.btnView);
        // A plain gzip lists the single name that results from dropping .gz.
        assertEquals("notes.txt\n", shadowOf(awaitDialog("notes.txt.gz")).getMessage().toString());
    }

    @Test
    public void extractsIntoAFolderOfItsNameOrTheCurrentFolder() throws Exception {
        FileManagerActivity a = open();
        click(a, "pack.7z", R.id.btnExtract);
        AlertDialog dialog = awaitDialog("解压pack.7z");
        // Item 0 extracts into a folder named after the archive without its extension (pack.7z
        // gives /pack). Item 1, used below for sample.rar, extracts into the current folder.
        assertEquals("解压到/pack", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        awaitToast("解压完成");
        assertArrayEquals(FileHandlerTest.A, Files.readAllBytes(new File(work, "pack/dir/a.txt").toPath()));
        assertTrue(names(a).contains("pack"));

        // Resets toasts so the next awaitToast waits for the second extraction and does not match
        // the first.
        ShadowToast.reset();
        click(a, "sample.rar", R.id.btnExtract);
        shadowOf(awaitDialog("解压sample.rar")).clickOnItem(1);
        awaitToast("解压完成");
        // Extracting into the current folder puts docs directly under work, and the refreshed list
        // shows it.
        assertTrue(new File(work, "docs/readme.txt").isFile());
        assertTrue(names(a).contains("docs"));
    }

    @Test
    public void coverIsShownSavedAndReplacedKeepingTheOtherEntries() throws Exception {
        FileManagerActivity a = open();
        // plain.melmod has no Icon entry, so the cover button only shows a toast.
        click(a, "plain.melmod", R.id.btnIcon);
        awaitToast("未找到Icon文件");

        click(a, "game.melsave", R.id.btnIcon);
        // The neutral button saves the cover as a JPEG named after the save file in Downloads. 64
        // is the width expected when that file is decoded.
        awaitDialog("当前封面").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File jpg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "game.jpg");
        Bitmap saved = BitmapFactory.decodeFile(jpg.getAbsolutePath());
        assertEquals(64, saved.getWidth());

        // Clears dialogs so awaitDialog finds the newly opened cover dialog and not the one from
        // the save step.
        ShadowAlertDialog.reset();
        click(a, "game.melsave", R.id.btnIcon);

        awaitDialog("当前封面").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts a document picker. Its result is then fed back with a PNG in
        // the cache folder as the chosen Uri.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File picked = new File(a.getCacheDir(), "new.png");
        Files.copy(new File("stubs/data/covers/cover3.png").toPath(), picked.toPath());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        awaitToast("封面已更换");
        // After the replacement, every other entry must remain byte for byte, including the nested
        // parts/wheel.
        try (ZipFile z = new ZipFile(new File(work, "game.melsave"))) {
            assertArrayEquals(FileHandlerTest.A, z.getInputStream(z.getEntry("Data")).readAllBytes());
            assertArrayEquals(FileHandlerTest.B, z.getInputStream(z.getEntry("MetaData")).readAllBytes());
            assertArrayEquals(FileHandlerTest.A, z.getInputStream(z.getEntry("parts/wheel")).readAllBytes());
            // Robolectric's MediaStore.getBitmap stands in for the picked image, so only a new PNG is checked
            byte[] png = z.getInputStream(z.getEntry("Icon")).readAllBytes();
            assertTrue(!Arrays.equals(icon, png) && BitmapFactory.decodeByteArray(png, 0, png.length) != null);
        }
    }

    @Test
    public void importHandsTheFileToTheGameThroughTheProvider() throws Exception {
        FileManagerActivity a = open();
        click(a, "game.melsave", R.id.btnImport);
        // Without the game package installed, import stops at a toast.
        awaitToast("未安装游戏");

        // Installing DslToolActivityTest.GAME in the shadow package manager makes import send an
        // intent instead of showing the toast.
        PackageInfo game = new PackageInfo();
        game.packageName = DslToolActivityTest.GAME;
        shadowOf(a.getPackageManager()).installPackage(game);
        click(a, "game.melsave", R.id.btnImport);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DslToolActivityTest.GAME, sent.getPackage());
        // The file goes out as a content Uri of the app's provider, built from storage plus its
        // path under external storage. The intent carries exactly the read and write grant flags.
        assertEquals("content://com.WelleLia.provider/storage/work/game.melsave", sent.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, sent.getFlags());
    }
}
