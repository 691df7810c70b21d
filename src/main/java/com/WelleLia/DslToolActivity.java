/*
 * Turns DSL text typed by the user into a .melsave file and offers to open it in one fixed game
 * package, and can also save a tutorial text file to the public Downloads folder. Generation runs
 * either locally, through PipelineEngine fed with bundled asset files, or online, by POSTing the
 * DSL to a remote endpoint; isLocalMode picks the path. A cover picked through onActivityResult is
 * stored in customCoverPath and read later on the worker thread to replace the archive's icon. All
 * network and file work runs on one single-thread executor, and every UI update goes back through
 * mainHandler. Each successful result ends in showImportDialog, which keeps at most one dialog
 * open.
 */
package com.WelleLia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.WelleLia.pipeline.PipelineEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class DslToolActivity extends Activity {
    
    /**
     * Request code that onActivityResult matches to recognise the result of the image picker.
     */
    private static final int REQUEST_PICK_COVER = 1001;
    /**
     * Package that sendToGame targets explicitly and checks for installation before launching.
     */
    private static final String GAME_PKG = "com.studio27.MelonPlayground";
    
    // URL配置
    private static final String CHIP_TUTORIAL_URL = System.getProperty("msut.base", "http://203.0.113.10:3400") + "/api/files/362/download";
    /**
     * Shares the same base as the tutorial URL; generateOnline POSTs a JSON body of the form
     * {"dsl": ...} here.
     */
    private static final String DSL_API_URL = System.getProperty("msut.base", "http://203.0.113.10:3400") + "/api/melsave/generate";
    
    /**
     * Absolute path of the chosen cover image, or null for none. Local mode then uses the bundled
     * Icon asset, and online mode keeps the icon the server returned. It is written on the UI
     * thread and read on the executor thread.
     */
    private String customCoverPath;
    /**
     * Chooses between generateLocal and generateOnline when Generate is tapped; it starts in
     * online mode.
     */
    private boolean isLocalMode = false;
    private EditText etDslInput;
    private EditText etCustomFilename;
    private Button btnToggleMode;
    private TextView tvBadgeMsut;
    private TextView tvCoverStatus;
    private LinearLayout layoutCustomCover;
    private LinearLayout layoutLocalModeNotice;
    /**
     * Dialog shown now, so a newer result can dismiss it before showing its own.
     */
    private AlertDialog currentDialog;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so generations and downloads run one at a time in the order they were tapped;
     * onDestroy shuts it down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dsl_tool);
        
        // 初始化视图
        etDslInput = findViewById(R.id.etDslInput);
        etCustomFilename = findViewById(R.id.etCustomFilename);
        btnToggleMode = findViewById(R.id.btnToggleMode);
        tvBadgeMsut = findViewById(R.id.tvBadgeMsut);
        tvCoverStatus = findViewById(R.id.tvCoverStatus);
        layoutCustomCover = findViewById(R.id.layoutCustomCover);
        layoutLocalModeNotice = findViewById(R.id.layoutLocalModeNotice);
        Button btnDownloadDslGenerator = findViewById(R.id.btnDownloadDslGenerator);
        Button btnClear = findViewById(R.id.btnClear);
        Button btnGenerate = findViewById(R.id.btnGenerate);
        Button btnChipTutorial = findViewById(R.id.btnChipTutorial);
        ImageButton btnBack = findViewById(R.id.btnBack);
        
        // 返回按钮 - 关闭当前Activity
        btnBack.setOnClickListener(v -> finish());
        
        // 切换线上/本地模式
        btnToggleMode.setOnClickListener(v -> {
            // The label, local-mode notice and online badge are all derived from the flipped flag,
            // so they stay consistent after each tap.
            isLocalMode = !isLocalMode;
            btnToggleMode.setText(isLocalMode ? "切换线上模式" : "切换本地模式");
            layoutLocalModeNotice.setVisibility(isLocalMode ? View.VISIBLE : View.GONE);
            tvBadgeMsut.setVisibility(isLocalMode ? View.GONE : View.VISIBLE);
            Toast.makeText(this, isLocalMode ? "已切换到本地模式" : "已切换到线上模式", Toast.LENGTH_SHORT).show();
        });
        
        // 下载DSL生成器
        btnDownloadDslGenerator.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://downloads.example/dsl-generator"));
            startActivity(intent);
        });
        
        // 自定义封面
        layoutCustomCover.setOnClickListener(v -> {
            // The cover row toggles: a tap with a cover selected clears it, and a tap without one
            // opens the gallery picker.
            if (customCoverPath != null) {
                customCoverPath = null;
                tvCoverStatus.setText("未选择");
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_PICK_COVER);
            }
        });
        
        // 清除按钮
        btnClear.setOnClickListener(v -> {
            etDslInput.setText("");
            etCustomFilename.setText("");
        });
        
        // 生成melsave按钮
        btnGenerate.setOnClickListener(v -> {
            // The text is trimmed, so whitespace-only input counts as empty and is rejected.
            String dsl = etDslInput.getText().toString().trim();
            if (dsl.isEmpty()) {
                Toast.makeText(this, "请输入DSL内容", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // A blank filename becomes null, so each generator falls back to its own naming.
            String customFilename = etCustomFilename.getText().toString().trim();
            if (isLocalMode) {
                generateLocal(dsl, customFilename.isEmpty() ? null : customFilename);
            } else {
                generateOnline(dsl, customFilename.isEmpty() ? null : customFilename);
            }
        });
        
        // 下载芯片教程按钮
        btnChipTutorial.setOnClickListener(v -> {
            downloadChipTutorial();
        });
        
        // 按下时阻止父布局拦截触摸事件，使输入框可自行滚动
        etDslInput.setOnTouchListener((v, event) -> {
            // Only ACTION_DOWN stops the parent intercepting; returning false still lets the
            // EditText handle the event itself.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled pick or another request code leaves the current cover unchanged.
        if (requestCode == REQUEST_PICK_COVER && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // A non-null path is used directly; a null result falls through to copying the
                // picked content into the cache.
                String path = FileUtils.getPath(this, uri);
                if (path != null) {
                    customCoverPath = path;
                    tvCoverStatus.setText("已选择");
                } else {
                    try {
                        InputStream is = getContentResolver().openInputStream(uri);
                        File f = new File(getCacheDirFile(), "covers");
                        if (!f.exists()) f.mkdirs();
                        // The timestamp name keeps repeated picks from overwriting each other; the
                        // .png extension is used whatever the source format.
                        File cover = new File(f, "cover_" + System.currentTimeMillis() + ".png");
                        FileOutputStream fos = new FileOutputStream(cover);
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = is.read(buf)) > 0) fos.write(buf, 0, len);
                        fos.close();
                        is.close();
                        customCoverPath = cover.getAbsolutePath();
                        tvCoverStatus.setText("已选择");
                    } catch (Exception e) {
                        Toast.makeText(this, "选择封面失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    /**
     * Loads three JSON configs, the MetaData bytes and an icon from assets, then runs
     * PipelineEngine on the executor thread. The engine's callback renames the output and posts
     * the import dialog, or posts an error toast.
     */
    private void generateLocal(String dsl, String customFilename) {
        Toast.makeText(this, "正在生成melsave文件...", Toast.LENGTH_SHORT).show();
        executorService.execute(() -> {
            try {
                AssetManager am = getAssets();
                JSONObject moduleDefs = new JSONObject(loadAssetString(am, "local_dsl/moduledef.json"));
                JSONObject rules = new JSONObject(loadAssetString(am, "local_dsl/data_type_rules.json"));
                JSONObject dataJson = new JSONObject(loadAssetString(am, "local_dsl/data.json"));
                InputStream metaIs = am.open("local_dsl/MetaData");
                byte[] metaData = new byte[metaIs.available()];
                metaIs.read(metaData);
                metaIs.close();
                
                byte[] iconData;
                // A chosen cover's bytes replace the bundled Icon asset as the engine's icon
                // input.
                if (customCoverPath != null) {
                    File coverFile = new File(customCoverPath);
                    FileInputStream fis = new FileInputStream(coverFile);
                    iconData = new byte[(int) coverFile.length()];
                    fis.read(iconData);
                    fis.close();
                } else {
                    InputStream iconIs = am.open("local_dsl/Icon");
                    iconData = new byte[iconIs.available()];
                    iconIs.read(iconData);
                    iconIs.close();
                }
                
                PipelineEngine engine = new PipelineEngine(this, dsl, moduleDefs, rules, dataJson, metaData, iconData);
                engine.run(new PipelineEngine.CB() {
                    // Progress messages from the engine are discarded.
                    @Override public void log(String m) {}
                    @Override public void ok(File f) {
                        // Example: if the engine writes "abc.melsave" and no name was given,
                        // filename is "abc"; a custom name "car" instead gives "car.melsave"
                        // below.
                        String filename = (customFilename != null && !customFilename.isEmpty()) ? customFilename : f.getName().replace(".melsave", "");
                        // The output is moved into the directory chosen by getCacheDirFile, so
                        // both modes store results in the same place.
                        File renamed = new File(getCacheDirFile(), filename + ".melsave");
                        f.renameTo(renamed);
                        
                        // Dialogs must be built on the main thread, so the callback posts the call
                        // rather than making it directly.
                        mainHandler.post(() -> showImportDialog(renamed, filename));
                    }
                    @Override public void err(String e) {
                        mainHandler.post(() -> Toast.makeText(DslToolActivity.this, "生成失败: " + e, Toast.LENGTH_LONG).show());
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> Toast.makeText(this, "生成失败: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }
    
    /**
     * POSTs the DSL as JSON. On HTTP 200 it streams the response body into a .melsave file in the
     * cache directory, swaps in the custom cover if one is set, and shows the import dialog;
     * anything else becomes a toast.
     */
    private void generateOnline(String dsl, String customFilename) {
        Toast.makeText(this, "正在生成melsave文件...", Toast.LENGTH_SHORT).show();
        executorService.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(DSL_API_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Waits up to 30 s to connect and 60 s for each read, since server-side generation
                // may be slow.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "WelleLia");
                
                // JSONObject escapes quotes and newlines inside the DSL text.
                String jsonInput = new JSONObject().put("dsl", dsl).toString();
                
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonInput.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
                
                // Only 200 counts as success; any other status, including other 2xx codes, is
                // reported with its number.
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    String filename;
                    if (customFilename != null && !customFilename.isEmpty()) {
                        filename = customFilename;
                    } else {
                        // With no custom name, a random 8-character name is drawn from these 62
                        // characters; a name that already exists in the cache is overwritten.
                        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < 8; i++) {
                            sb.append(chars.charAt((int) (Math.random() * chars.length())));
                        }
                        filename = sb.toString();
                    }
                    
                    File dir = getCacheDirFile();
                    File file = new File(dir, filename + ".melsave");
                    try (InputStream is = conn.getInputStream();
                         FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = is.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    }
                    
                    // A null from replaceIconInMelsave means the replacement failed, and the file
                    // reference is left as it was.
                    if (customCoverPath != null) {
                        File resultFile = replaceIconInMelsave(file, customCoverPath);
                        if (resultFile != null) {
                            file = resultFile;
                        }
                    }
                    
                    // The lambda needs an effectively final copy because file may have been
                    // reassigned above.
                    File finalFile = file;
                    mainHandler.post(() -> showImportDialog(finalFile, filename));
                } else {
                    mainHandler.post(() -> Toast.makeText(DslToolActivity.this, "生成失败: HTTP " + code, Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                mainHandler.post(() -> Toast.makeText(DslToolActivity.this, "生成失败: " + e.getMessage(), Toast.LENGTH_LONG).show());
            } finally {
                // The connection is released in finally whether the request succeeded, failed or
                // threw.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }
    
    /**
     * Treats the .melsave as a ZIP archive. It extracts it into a sibling folder named after the
     * file's base name, overwrites or adds the "Icon" entry with the cover bytes, re-zips the
     * folder under the original name and deletes the folder. It returns the new file, or null on
     * any exception.
     */
    private File replaceIconInMelsave(File melsaveFile, String coverPath) {
        try {
            String fileName = melsaveFile.getName();
            // Example: "Ab3dE9xQ.melsave" gives "Ab3dE9xQ"; a name with no dot is used whole.
            String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            
            FileInputStream fis = new FileInputStream(melsaveFile);
            byte[] melsaveData = new byte[(int) melsaveFile.length()];
            fis.read(melsaveData);
            fis.close();
            
            File extractDir = new File(melsaveFile.getParent(), baseName);
            // A leftover folder from an earlier run is removed first so its old entries are not
            // zipped back in.
            if (extractDir.exists()) {
                deleteDir(extractDir);
            }
            extractDir.mkdirs();
            
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(melsaveData));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(extractDir, entry.getName());
                // 跳过解压目录之外的条目
                if (!outFile.getCanonicalPath().startsWith(extractDir.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = zis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                }
                zis.closeEntry();
            }
            zis.close();
            
            // The cover is written as a top-level "Icon" file, replacing the extracted one or
            // creating it if the archive had none.
            try (FileInputStream coverFis = new FileInputStream(new File(coverPath));
                 FileOutputStream iconFos = new FileOutputStream(new File(extractDir, "Icon"))) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = coverFis.read(buf)) > 0) {
                    iconFos.write(buf, 0, len);
                }
            }
            
            // The generated save is replaced only once its entries and the new cover are ready.
            melsaveFile.delete();
            
            // The rebuilt archive reuses the original name, so callers keep the same filename for
            // the dialog.
            File resultFile = new File(melsaveFile.getParent(), fileName);
            try (FileOutputStream fos = new FileOutputStream(resultFile);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {
                // Only the folder's direct children are zipped, each under its bare file name;
                // listFiles gives no guaranteed order.
                File[] files = extractDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        zos.putNextEntry(new ZipEntry(f.getName()));
                        try (FileInputStream efis = new FileInputStream(f)) {
                            byte[] rbuf = new byte[8192];
                            int rl;
                            while ((rl = efis.read(rbuf)) > 0) {
                                zos.write(rbuf, 0, rl);
                            }
                        }
                        zos.closeEntry();
                    }
                }
            }
            
            // This runs after try-with-resources has closed the ZIP stream, so every entry is
            // already written before the folder goes.
            deleteDir(extractDir);
            
            return resultFile;
        } catch (Exception e) {
            // Any I/O or ZIP error ends here; generateOnline then keeps the file reference it
            // already had.
            return null;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish but refuses new ones.
        executorService.shutdown();
    }
    
    /**
     * Deletes depth-first, because File.delete only removes a directory once it is empty.
     */
    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteDir(f);
                else f.delete();
            }
        }
        dir.delete();
    }
    
    /**
     * Fetches the tutorial with a plain GET and writes it to the public Downloads folder as
     * 芯片教程.txt, overwriting any earlier copy; the outcome is reported by toast.
     */
    private void downloadChipTutorial() {
        Toast.makeText(this, "正在下载《芯片教程》...", Toast.LENGTH_SHORT).show();
        
        executorService.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(CHIP_TUTORIAL_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("User-Agent", "WelleLia");
                
                // No request method is set, so HttpURLConnection sends a GET.
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    
                    File outputFile = new File(downloadDir, "芯片教程.txt");
                    try (InputStream is = conn.getInputStream();
                         FileOutputStream fos = new FileOutputStream(outputFile)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = is.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    }
                    
                    mainHandler.post(() -> Toast.makeText(DslToolActivity.this, 
                        "已下载到 Download/芯片教程.txt", Toast.LENGTH_LONG).show());
                } else {
                    mainHandler.post(() -> Toast.makeText(DslToolActivity.this, 
                        "下载失败: HTTP " + code, Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                mainHandler.post(() -> Toast.makeText(DslToolActivity.this, 
                    "下载失败: " + e.getMessage(), Toast.LENGTH_LONG).show());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }
    
    /**
     * Dismisses any earlier dialog first, so two quick generations leave only the newest one
     * showing.
     */
    private void showImportDialog(File file, String filename) {
        dismissCurrentDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("生成成功")
            .setMessage("文件已生成: " + filename + ".melsave")
            .setPositiveButton("导入", (dialog, which) -> {
                // Import hands the file to the game; Cancel just closes the dialog.
                sendToGame(file);
            })
            .setNegativeButton("取消", null)
            .setOnDismissListener(dialog -> currentDialog = null);
        
        // The reference is kept so dismissCurrentDialog can close this dialog later; the dismiss
        // listener clears it however the dialog closes.
        currentDialog = builder.show();
    }
    
    /**
     * Wraps the file in a FileProvider content URI with authority "<package>.provider" and sends
     * an explicit ACTION_VIEW intent to the game package. The installation check comes before
     * launching so a missing game gets its own message.
     */
    private void sendToGame(File file) {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The wildcard MIME type leaves it to the target app to decide whether it accepts the
        // file.
        intent.setDataAndType(uri, "*/*");
        intent.setPackage(GAME_PKG);
        // The receiving app gets temporary read and write access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        
        try {
            // getPackageInfo throws when the package is absent; that path shows a toast and
            // returns.
            getPackageManager().getPackageInfo(GAME_PKG, 0);
        } catch (Exception e) {
            Toast.makeText(this, "未安装游戏", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // Throws when the installed game has no activity for this intent, which is reported as
            // an unsupported file.
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "文件不支持导入", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void dismissCurrentDialog() {
        // Checking isShowing skips a dismiss call on a dialog that is already gone; the field is
        // cleared either way.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }
    
    private File getCacheDirFile() {
        // A directory saved under "cache_dir" in WelleLiaPrefs wins when it exists or can be
        // created; otherwise the app-specific external files directory is used.
        String cachePath = getSharedPreferences("WelleLiaPrefs", MODE_PRIVATE).getString("cache_dir", null);
        if (cachePath != null) {
            File dir = new File(cachePath);
            if (dir.exists() || dir.mkdirs()) {
                return dir;
            }
        }
        return getExternalFilesDir(null);
    }
    
    /**
     * Reads the whole asset into memory before decoding, so UTF-8 characters split across 8 KB
     * buffer boundaries still decode correctly; a missing asset throws from open.
     */
    private String loadAssetString(AssetManager am, String path) throws Exception {
        InputStream is = am.open(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) > 0) {
            baos.write(buf, 0, len);
        }
        is.close();
        return baos.toString("UTF-8");
    }
}
