/*
 * Browses directories on external storage, lists each one in grouped and sorted rows, and lets the
 * user list or unpack archives, send game files to one installed game, and view, save or replace
 * the "Icon" image inside .melmod and .melsave files. All navigation goes through loadDirectory,
 * which saves the directory in preferences so onCreate can reopen it and rebuilds the rows whose
 * buttons FileAdapter wires to the other methods. Archive reading, unpacking and icon work run on
 * new threads and post their results back through mainHandler. Replacing an icon spans an activity
 * result: showIconDialog unpacks to a temporary folder, chooseAndReplaceIcon parks the archive and
 * folder in pendingReplaceData, and onActivityResult passes them to replaceIcon, which zips the
 * folder back over the archive.
 */
package com.WelleLia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * A single activity keeps the browsing state in currentDir, and every background task reports back
 * to the main thread before it touches views or reloads the list.
 */
public class FileManagerActivity extends Activity {

    /**
     * Preference key holding the absolute path last passed to loadDirectory, read once in
     * onCreate.
     */
    private static final String KEY_LAST_DIR = "last_directory";
    private static final String PREFS_NAME = "file_manager_prefs";
    /**
     * Target of importFile, which both checks that this package is installed and sets it on the
     * intent so no other app is offered the file.
     */
    private static final String GAME_PKG = "com.studio27.MelonPlayground";

    /**
     * Matched by suffix against lowercased names, so ".gz" also matches ".tar.gz"; viewArchive is
     * what tells the two apart.
     */
    private static final List<String> ARCHIVE_EXTS = Arrays.asList(
            ".zip", ".7z", ".rar", ".tar", ".gz");
    /**
     * Checked only after the archive list, so a name ending in both kinds of suffix is treated as
     * an archive.
     */
    private static final List<String> IMPORTABLE_EXTS = Arrays.asList(
            ".melsave", ".melmod", ".melmap", ".melrope", ".melworld");

    /**
     * Bound to the main looper, so Runnables posted from the worker threads below may show toasts
     * and dialogs and call loadDirectory.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only by loadDirectory; extraction targets and post-task refreshes read it when they run,
     * not when the task began.
     */
    private File currentDir;
    private TextView tvCurrentDir;
    private RecyclerView recyclerView;
    private FileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);

        ImageButton btnBack = findViewById(R.id.btnBack);
        tvCurrentDir = findViewById(R.id.tvCurrentDir);
        recyclerView = findViewById(R.id.recyclerView);

        btnBack.setOnClickListener(v -> finish());
        // Tapping the path heading opens a list of its readable ancestors to jump to.
        tvCurrentDir.setOnClickListener(v -> showPathPicker());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FileAdapter();
        recyclerView.setAdapter(adapter);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedPath = prefs.getString(KEY_LAST_DIR, null);
        File startDir;
        if (savedPath != null) {
            File saved = new File(savedPath);
            if (saved.exists() && saved.isDirectory()) {
                startDir = saved;
            } else {
                startDir = Environment.getExternalStorageDirectory();
            }
        } else {
            startDir = Environment.getExternalStorageDirectory();
        }
        loadDirectory(startDir);
    }

    /**
     * Walks up from currentDir, inserting each directory at index 0 so the list runs from the top
     * down, and stops at the first unreadable one. For /storage/emulated/0/Download with
     * /storage/emulated unreadable, the list is /storage/emulated/0 then
     * /storage/emulated/0/Download, and readable directories above the gap are left out.
     */
    private void showPathPicker() {
        if (currentDir == null) return;
        List<File> paths = new ArrayList<>();
        File p = currentDir;
        while (p != null && p.canRead()) {
            paths.add(0, p);
            p = p.getParentFile();
        }
        String[] names = new String[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            names[i] = paths.get(i).getAbsolutePath();
        }
        // The dialog's item index matches the index in paths, because names is filled from paths
        // in the same order.
        new AlertDialog.Builder(this)
                .setTitle("选择目录")
                .setItems(names, (dialog, which) -> loadDirectory(paths.get(which)))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Makes dir the current directory, stores its path, and rebuilds the full row list in a fixed
     * group order: parent, folders, archives, importable files, then everything else.
     */
    private void loadDirectory(File dir) {
        currentDir = dir;
        tvCurrentDir.setText(dir.getAbsolutePath());
        // apply() writes asynchronously, so navigation never waits on disk.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().putString(KEY_LAST_DIR, dir.getAbsolutePath()).apply();

        // listFiles returns null when the directory cannot be read; the empty array then gives a
        // list holding at most the parent row.
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];

        List<File> folders = new ArrayList<>();
        List<File> archives = new ArrayList<>();
        List<File> importables = new ArrayList<>();
        List<File> others = new ArrayList<>();

        // The directory test comes first, so a folder named "maps.zip" is still listed as a
        // folder.
        for (File f : files) {
            String nameLower = f.getName().toLowerCase();
            if (f.isDirectory()) {
                folders.add(f);
            } else if (isArchiveExt(nameLower)) {
                archives.add(f);
            } else if (isImportableExt(nameLower)) {
                importables.add(f);
            } else {
                others.add(f);
            }
        }

        // Sorting is case-insensitive and per group, so "b.zip" never comes before the folder "Z".
        Comparator<File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Collections.sort(folders, byName);
        Collections.sort(archives, byName);
        Collections.sort(importables, byName);
        Collections.sort(others, byName);

        List<FileItem> items = new ArrayList<>();
        // Uses the same readability rule as showPathPicker, so the ".." row never leads to a
        // directory the picker would also hide.
        if (dir.getParentFile() != null && dir.getParentFile().canRead()) {
            items.add(new FileItem(dir.getParentFile(), ItemType.PARENT));
        }
        for (File f : folders) items.add(new FileItem(f, ItemType.FOLDER));
        for (File f : archives) items.add(new FileItem(f, ItemType.ARCHIVE));
        for (File f : importables) items.add(new FileItem(f, ItemType.IMPORTABLE));
        for (File f : others) items.add(new FileItem(f, ItemType.OTHER));

        // The new list replaces the adapter's list outright rather than being merged into it.
        adapter.setData(items);
    }

    /**
     * Expects a name that is already lowercased; true on the first matching suffix.
     */
    private static boolean isArchiveExt(String nameLower) {
        for (String ext : ARCHIVE_EXTS) {
            if (nameLower.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * Same suffix test as isArchiveExt, against the game file extensions; the caller lowercases
     * the name.
     */
    private static boolean isImportableExt(String nameLower) {
        for (String ext : IMPORTABLE_EXTS) {
            if (nameLower.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * Lists the names of the file entries in an archive on a worker thread, choosing a reader by
     * extension; directory entries are skipped, so an archive holding only folders counts as
     * empty.
     */
    private void viewArchive(File archive) {
        new Thread(() -> {
            try {
                StringBuilder sb = new StringBuilder();
                String lower = archive.getName().toLowerCase();
                if (lower.endsWith(".7z")) {
                    // 7z needs random access to the file, so it is read through SevenZFile rather
                    // than the stream factory.
                    try (SevenZFile szf = new SevenZFile(archive)) {
                        ArchiveEntry entry;
                        while ((entry = szf.getNextEntry()) != null) {
                            if (!entry.isDirectory()) {
                                sb.append(entry.getName()).append("\n");
                            }
                        }
                    }
                } else if (lower.endsWith(".rar")) {
                    try (Archive rar = new Archive(archive)) {
                        for (FileHeader fh : rar.getFileHeaders()) {
                            // RAR headers may use backslashes as separators; they are turned into
                            // "/" so every format lists paths the same way.
                            if (!fh.isDirectory()) sb.append(fh.getFileName().replace('\\', '/')).append("\n");
                        }
                    }
                } else if (lower.endsWith(".gz") && !lower.endsWith(".tar.gz")) {
                    // A plain .gz holds one file, named without ".gz".
                    sb.append(archive.getName(), 0, archive.getName().length() - 3).append("\n");
                } else {
                    // The stream factory has no gzip archiver, so a .tar.gz is unpacked to its tar first.
                    InputStream in = new BufferedInputStream(new FileInputStream(archive));
                    if (lower.endsWith(".gz")) in = new BufferedInputStream(new GzipCompressorInputStream(in));
                    // With no format named, the factory sniffs the header by marking and resetting
                    // the stream, which is why the input is wrapped in BufferedInputStream; this
                    // branch handles .zip, .tar and .tar.gz.
                    try (ArchiveInputStream ais = new ArchiveStreamFactory().createArchiveInputStream(in)) {
                        ArchiveEntry entry;
                        while ((entry = ais.getNextEntry()) != null) {
                            if (!entry.isDirectory()) {
                                sb.append(entry.getName()).append("\n");
                            }
                        }
                    }
                }
                String result = sb.toString();
                mainHandler.post(() -> {
                    // An empty string means no file entries were found, so a toast is shown
                    // instead of an empty dialog.
                    if (result.isEmpty()) {
                        Toast.makeText(this, "压缩包为空", Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(archive.getName())
                                .setMessage(result)
                                .setPositiveButton("关闭", null)
                                .show();
                    }
                });
            } catch (Exception e) {
                // Any failure, including a format the factory cannot detect, ends in one toast
                // carrying the exception message.
                mainHandler.post(() ->
                        Toast.makeText(this, "无法读取压缩包: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * The suggested folder name drops only the last extension: "pack.tar.gz" gives "pack.tar".
     * Because of dot > 0, a name such as ".hidden" is kept whole.
     */
    private void showExtractDialog(File archive) {
        String baseName = archive.getName();
        int dot = baseName.lastIndexOf('.');
        if (dot > 0) baseName = baseName.substring(0, dot);
        final String folderName = baseName;
        new AlertDialog.Builder(this)
                .setTitle("解压" + archive.getName())
                .setItems(new String[]{
                        "解压到/" + folderName,
                        "解压到当前目录"
                }, (dialog, which) -> {
                    if (which == 0) {
                        // Option 0 unpacks into a subfolder of the directory shown when the option
                        // is picked; option 1 unpacks straight into it.
                        extractArchive(archive, new File(currentDir, folderName));
                    } else {
                        extractArchive(archive, currentDir);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Creates the target if needed and hands both files to FileHandler.extract off the main
     * thread, then reloads currentDir, which is whatever directory is showing by the time the work
     * ends.
     */
    private void extractArchive(File archive, File targetDir) {
        new Thread(() -> {
            try {
                if (!targetDir.exists()) targetDir.mkdirs();
                FileHandler.extract(archive, targetDir);
                mainHandler.post(() -> {
                    Toast.makeText(this, "解压完成", Toast.LENGTH_SHORT).show();
                    loadDirectory(currentDir);
                });
            } catch (Exception e) {
                mainHandler.post(() ->
                        Toast.makeText(this, "解压失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Unpacks the game file into a folder with a random name under the work directory, then looks
     * only at its top level for an entry named exactly "Icon", ignoring case.
     */
    private void showIconDialog(File file) {
        new Thread(() -> {
            // The eight UUID characters give each call its own folder, so two dialogs opened in a
            // row cannot share files.
            File tmpDir = new File(getWorkDir(), "icon_tmp_" + UUID.randomUUID().toString().substring(0, 8));
            try {
                tmpDir.mkdirs();
                FileHandler.extract(file, tmpDir);

                File iconFile = null;
                File[] files = tmpDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().equalsIgnoreCase("Icon")) {
                            iconFile = f;
                            break;
                        }
                    }
                }

                // Every exit from here must delete tmpDir unless it has been handed on. That means
                // not found, undecodable bitmap, "save", "close", a cancelled dialog, a failure, or
                // handing it to chooseAndReplaceIcon.
                if (iconFile == null) {
                    deleteRecursive(tmpDir);
                    mainHandler.post(() ->
                            Toast.makeText(this, "未找到Icon文件", Toast.LENGTH_SHORT).show());
                    return;
                }

                // Decoding happens on the worker thread; a null result means the file is not an
                // image BitmapFactory can read, and it is handled on the main thread.
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());

                String archiveName = file.getName();
                mainHandler.post(() -> {
                    if (bitmap == null) {
                        deleteRecursive(tmpDir);
                        Toast.makeText(this, "无法读取Icon", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ImageView iv = new ImageView(this);
                    iv.setImageBitmap(bitmap);
                    iv.setAdjustViewBounds(true);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Caps the preview at 85% of the screen width and 70% of its height; on a
                    // 1080×2400 display that is 918×1680 pixels.
                    int maxW = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
                    int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
                    iv.setMaxWidth(maxW);
                    iv.setMaxHeight(maxH);

                    new AlertDialog.Builder(this)
                            .setTitle("当前封面")
                            .setView(iv)
                            .setNeutralButton("保存", (d, w) -> {
                                // The JPEG takes the game file's name without its last extension,
                                // so "car.melmod" is saved as Download/car.jpg, overwriting any
                                // file with that name.
                                String base = archiveName;
                                int dot = base.lastIndexOf('.');
                                if (dot > 0) base = base.substring(0, dot);
                                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                downloadDir.mkdirs();
                                File saveFile = new File(downloadDir, base + ".jpg");
                                try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                                    Toast.makeText(this, "已保存到Download/" + saveFile.getName(), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                                // Runs whether or not the save worked, since the dialog closes
                                // either way.
                                deleteRecursive(tmpDir);
                            })
                            .setPositiveButton("更换封面", (d, w) -> {
                                // tmpDir is not deleted here; from now on chooseAndReplaceIcon and
                                // onActivityResult own it.
                                chooseAndReplaceIcon(file, tmpDir);
                            })
                            .setNegativeButton("关闭", (d, w) -> deleteRecursive(tmpDir))
                            .setOnCancelListener(d -> deleteRecursive(tmpDir))
                            .show();
                });
            } catch (Exception e) {
                // Also reached when FileHandler.extract fails, which removes any part it had
                // already unpacked.
                deleteRecursive(tmpDir);
                mainHandler.post(() ->
                        Toast.makeText(this, "读取封面失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Request code that onActivityResult checks to know the result came from the image picker.
     */
    private static final int REQUEST_PICK_IMAGE = 1001;
    /**
     * Holds the state across the picker, since the result arrives in a separate callback; it holds
     * one replacement at a time.
     */
    private Object[] pendingReplaceData; // [archiveFile, extractedDir]

    /**
     * Opens the system document picker limited to images; its answer comes back through
     * onActivityResult.
     */
    private void chooseAndReplaceIcon(File archiveFile, File extractedDir) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
        pendingReplaceData = new Object[]{archiveFile, extractedDir};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && pendingReplaceData != null) {
            File archiveFile = (File) pendingReplaceData[0];
            File extractedDir = (File) pendingReplaceData[1];
            // Cleared before any further step, so a later result cannot reuse a folder that is
            // about to be deleted.
            pendingReplaceData = null;

            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                deleteRecursive(extractedDir);
                return;
            }

            Uri imageUri = data.getData();
            replaceIcon(archiveFile, extractedDir, imageUri);
        }
    }

    /**
     * The new image is stored as a PNG under the exact name "Icon", replacing the extracted one.
     * The folder's contents are then zipped, subfolders included, each entry named by its path
     * inside the folder, so the result is always a zip, whatever the original format was.
     */
    private void replaceIcon(File archiveFile, File extractedDir, Uri imageUri) {
        // All work runs off the main thread; on success both the packing folder and the unpacked
        // folder are deleted and the listing is reloaded.
        new Thread(() -> {
            try {
                // Loads the chosen image at full size through the content resolver, so the URI
                // needs only read access.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                File iconFile = new File(extractedDir, "Icon");
                try (FileOutputStream fos = new FileOutputStream(iconFile)) {
                    // PNG is lossless, so Bitmap.compress ignores the quality value here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }

                String archiveName = archiveFile.getName();
                // A fresh folder lets the temporary zip keep the archive's own name without
                // clashing with the original file in its own directory.
                String randomFolderName = UUID.randomUUID().toString().substring(0, 12);
                File tempPackDir = new File(getWorkDir(), randomFolderName);
                tempPackDir.mkdirs();
                File tempArchive = new File(tempPackDir, archiveName);

                try (FileOutputStream fos = new FileOutputStream(tempArchive);
                     ZipOutputStream zos = new ZipOutputStream(fos)) {
                    // One buffer is reused for every entry to save allocations.
                    byte[] buffer = new byte[8192];
                    File[] files = extractedDir.listFiles();
                    if (files != null) {
                        // The list grows while it is walked, so it is read by index; an iterator
                        // would throw ConcurrentModificationException. Entries come out
                        // breadth-first, top level first.
                        List<File> queue = new ArrayList<>(Arrays.asList(files));
                        for (int i = 0; i < queue.size(); i++) {
                            File f = queue.get(i);
                            // A folder is written as its own entry ("dir/") and its contents are
                            // queued after it.
                            ZipEntry ze = new ZipEntry(extractedDir.toURI().relativize(f.toURI()).getPath());
                            zos.putNextEntry(ze);
                            if (f.isDirectory()) {
                                queue.addAll(Arrays.asList(f.listFiles()));
                                zos.closeEntry();
                                continue;
                            }
                            try (FileInputStream fis = new FileInputStream(f)) {
                                int len;
                                while ((len = fis.read(buffer)) > 0) {
                                    zos.write(buffer, 0, len);
                                }
                            }
                            zos.closeEntry();
                        }
                    }
                } catch (Exception e) {
                    // The half-written zip is removed and the exception rethrown, so the outer
                    // catch also deletes the unpacked folder and reports the failure.
                    deleteRecursive(tempPackDir);
                    throw e;
                }

                File parentDir = archiveFile.getParentFile();
                // Same name in the same directory as the source, so the list shows the new zip
                // under the old name.
                File finalArchive = new File(parentDir, archiveName);
                // The old archive is removed first so the rename can take its exact name in the
                // same directory. Where the rename fails, as across storage volumes, the new
                // archive is copied into place; should that fail too, it stays in tempPackDir.
                if (finalArchive.exists()) finalArchive.delete();
                if (!tempArchive.renameTo(finalArchive)) {
                    try (FileInputStream in = new FileInputStream(tempArchive);
                         FileOutputStream out = new FileOutputStream(finalArchive)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
                    }
                }

                // Deleting the packing folder also removes the temporary zip once it has been
                // moved or copied.
                deleteRecursive(tempPackDir);
                deleteRecursive(extractedDir);

                mainHandler.post(() -> {
                    Toast.makeText(this, "封面已更换", Toast.LENGTH_SHORT).show();
                    // Reloads to show the rewritten file's new size and date.
                    loadDirectory(currentDir);
                });
            } catch (Exception e) {
                deleteRecursive(extractedDir);
                mainHandler.post(() ->
                        Toast.makeText(this, "更换封面失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * App-specific external storage, which needs no storage permission; Android returns null here
     * when that storage is not available.
     */
    private File getWorkDir() {
        return getExternalFilesDir(null);
    }

    /**
     * Deletes depth-first, because File.delete fails on a folder that still has contents. A null
     * or missing file is a no-op, and failed deletes are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteRecursive(c);
        }
        f.delete();
    }

    private void importFile(File file) {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "*/*");
        intent.setPackage(GAME_PKG);
        // The grant flags give the receiving app access to this one URI only for as long as it
        // handles the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            // getPackageInfo throws when the package is not installed, which gives a clear toast
            // before any launch is attempted.
            getPackageManager().getPackageInfo(GAME_PKG, 0);
        } catch (Exception e) {
            Toast.makeText(this, "未安装游戏", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Fails when the installed game has no activity that accepts this VIEW intent, which
            // is reported as an unsupported file.
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "文件不支持导入", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Values in the order loadDirectory emits the groups; onBindViewHolder picks the icon, colour
     * and buttons from them.
     */
    private enum ItemType { PARENT, FOLDER, ARCHIVE, IMPORTABLE, OTHER }

    /**
     * One row: the file it stands for and the group that decides how it is drawn and which actions
     * it offers.
     */
    private static class FileItem {
        File file;
        ItemType type;

        FileItem(File file, ItemType type) {
            this.file = file;
            this.type = type;
        }
    }

    /**
     * Inner class so the row buttons can call the activity's navigation and archive methods
     * directly.
     */
    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

        private List<FileItem> items = new ArrayList<>();

        /**
         * Redraws every row, because the whole list changes on each directory load.
         */
        void setData(List<FileItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_file_manager, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            FileItem item = items.get(position);
            File file = item.file;

            holder.tvName.setText(file.getName());

            holder.btnView.setVisibility(View.GONE);
            holder.btnExtract.setVisibility(View.GONE);
            holder.btnImport.setVisibility(View.GONE);
            holder.btnIcon.setVisibility(View.GONE);
            holder.itemView.setAlpha(1.0f);

            switch (item.type) {
                case PARENT:
                    holder.ivIcon.setImageResource(R.drawable.ic_folder);
                    holder.ivIcon.setColorFilter(0xFF6A1B9A, PorterDuff.Mode.SRC_IN);
                    holder.tvName.setTextColor(0xFF6A1B9A);
                    // Overrides the parent's name set above, so the row reads ".." while still
                    // navigating to the real parent.
                    holder.tvName.setText("..");
                    holder.btnView.setVisibility(View.VISIBLE);
                    holder.btnView.setOnClickListener(v -> loadDirectory(file));
                    break;

                case FOLDER:
                    holder.ivIcon.setImageResource(R.drawable.ic_folder);
                    holder.ivIcon.setColorFilter(0xFF6A1B9A, PorterDuff.Mode.SRC_IN);
                    holder.tvName.setTextColor(0xFF1A1A1A);
                    holder.btnView.setVisibility(View.VISIBLE);
                    holder.btnView.setOnClickListener(v -> loadDirectory(file));
                    break;

                case ARCHIVE:
                    holder.ivIcon.setImageResource(R.drawable.ic_zip);
                    holder.ivIcon.setColorFilter(0xFFE65100, PorterDuff.Mode.SRC_IN);
                    holder.tvName.setTextColor(0xFF1A1A1A);
                    holder.btnView.setVisibility(View.VISIBLE);
                    holder.btnView.setOnClickListener(v -> viewArchive(file));
                    holder.btnExtract.setVisibility(View.VISIBLE);
                    holder.btnExtract.setOnClickListener(v -> showExtractDialog(file));
                    break;

                case IMPORTABLE:
                    holder.ivIcon.setImageResource(R.drawable.ic_file);
                    holder.ivIcon.setColorFilter(0xFF4CAF50, PorterDuff.Mode.SRC_IN);
                    holder.tvName.setTextColor(0xFF1A1A1A);
                    holder.btnImport.setVisibility(View.VISIBLE);
                    holder.btnImport.setOnClickListener(v -> importFile(file));
                    String nameLower = file.getName().toLowerCase();
                    // Only these two game file types get the cover button; the other importable
                    // types can only be sent to the game.
                    if (nameLower.endsWith(".melmod") || nameLower.endsWith(".melsave")) {
                        holder.btnIcon.setVisibility(View.VISIBLE);
                        holder.btnIcon.setOnClickListener(v -> showIconDialog(file));
                    }
                    break;

                case OTHER:
                    holder.ivIcon.setImageResource(R.drawable.ic_file);
                    holder.ivIcon.setColorFilter(0xFFCCCCCC, PorterDuff.Mode.SRC_IN);
                    holder.tvName.setTextColor(0xFFCCCCCC);
                    // Unrecognised files are dimmed and get no buttons, so they show but cannot be
                    // opened.
                    holder.itemView.setAlpha(0.5f);
                    break;

                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's views once when it is created, so binding does no findViewById calls.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivIcon;
            TextView tvName;
            ImageButton btnView, btnExtract, btnImport, btnIcon;

            ViewHolder(@NonNull View v) {
                super(v);
                ivIcon = v.findViewById(R.id.ivIcon);
                tvName = v.findViewById(R.id.tvName);
                btnView = v.findViewById(R.id.btnView);
                btnExtract = v.findViewById(R.id.btnExtract);
                btnImport = v.findViewById(R.id.btnImport);
                btnIcon = v.findViewById(R.id.btnIcon);
            }
        }
    }
}
