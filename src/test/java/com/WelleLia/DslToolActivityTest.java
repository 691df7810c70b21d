/*
 * Robolectric tests that drive DslToolActivity only through its views and check the saved files,
 * dialogs, toasts and intents it produces. Each test starts TestServer and a fresh activity.
 * generate types DSL and a file name, taps generate, waits for the result dialog or a failure
 * toast, and reads the saved file's name from the dialog text. The activity starts in the
 * server-backed mode, and a tap on the mode toggle switches to local mode. Saved files are zips,
 * inspected entry by entry.
 */
package com.WelleLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.WelleLia.dsl.DslParser;
import com.WelleLia.model.Graph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DslToolActivityTest {
    /**
     * Covers inputs, a float literal, keyword ports, a lower-case call, a {"Key","Value"} variable
     * and a named output. It parses to 11 nodes: two Inputs, Add, Multiply, Clamp, Max, Output,
     * the variable, and the constants 2.5, 0 and 10.
     */
    static final String DSL = "# speed chip\n"
            + "a = Input(name=\"speed\")\n"
            + "b = Input(name=\"angle\")\n"
            + "s = Add(a, 2.5)\n"
            + "m = Multiply(A=s, B=clamp(b, 0, 10))\n"
            + "v = {\"Key\": \"counter\", \"Value\": 3}\n"
            + "r = Max(m, v)\n"
            + "out = Output(r, name=\"result\")\n";
    /**
     * Package id the import intent must target; the import test installs a package under it to
     * make the game present.
     */
    static final String GAME = "com.studio27.MelonPlayground";

    DslToolActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        activity = Robolectric.buildActivity(DslToolActivity.class).setup().get();
    }

    private File generate(String dsl, String name) throws Exception {
        // Both shadows are reset, so the dialog and toast seen afterwards come from this click and
        // not an earlier one.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.etDslInput)).setText(dsl);
        ((EditText) activity.findViewById(R.id.etCustomFilename)).setText(name);
        activity.findViewById(R.id.btnGenerate).performClick();
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || ShadowToast.getTextOfLatestToast().startsWith("生成失败"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog means generation failed and the failure toast ended the wait.
        if (dialog == null) return null;
        String message = shadowOf(dialog).getMessage().toString();
        // The dialog message ends with the file name after the first ": ". The file is looked up
        // in the app's external files directory.
        return new File(activity.getExternalFilesDir(null), message.substring(message.indexOf(": ") + 2));
    }

    private static byte[] entry(File zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            // Reads one named zip entry whole; used for the Data, MetaData and Icon entries.
            return z.getInputStream(z.getEntry(name)).readAllBytes();
        }
    }

    private void pickCover(Uri uri) {
        // Tapping the cover area starts the picker. The test answers that started intent with
        // RESULT_OK and the given Uri as data.
        activity.findViewById(R.id.layoutCustomCover).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void localModeBuildsOneGraphNodePerDslNodeWiredAsWritten() throws Exception {
        activity.findViewById(R.id.btnToggleMode).performClick();
        File f = generate(DSL, "mychip");
        assertEquals("mychip.melsave", f.getName());
        JSONArray metas = new JSONObject(new String(entry(f, "Data"), "UTF-8"))
                .getJSONArray("saveObjectContainers").getJSONObject(0)
                .getJSONObject("saveObjects").getJSONArray("saveMetaDatas");
        JSONArray nodes = null;
        for (int i = 0; i < metas.length(); i++) {
            if (metas.getJSONObject(i).getString("key").equals("chip_graph")) {
                nodes = new JSONObject(metas.getJSONObject(i).getString("stringValue")).getJSONArray("Nodes");
            }
        }
        Graph g = new DslParser().parse(DSL);
        assertEquals(11, g.nodes.size());
        // The local generator must emit one graph node per parsed node, and as many connected
        // inputs as the parser has edges.
        assertEquals(g.nodes.size(), nodes.length());
        int wired = 0;
        Map<String, JSONObject> byType = new HashMap<>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            // Node ids have the form "Type : rest". Keying by the type part keeps one node per
            // type, which is enough here since Multiply appears once.
            byType.put(n.getString("Id").split(" : ")[0], n);
            JSONArray ins = n.getJSONArray("Inputs");
            for (int k = 0; k < ins.length(); k++) if (!ins.getJSONObject(k).isNull("connectedOutputIdModel")) wired++;
        }
        assertEquals(g.edges.size(), wired);
        // m = Multiply(A=s, B=clamp(...)): port B is Multiply's second input, fed by Clamp
        String from = byType.get("MultiplyNodeViewModel").getJSONArray("Inputs").getJSONObject(1)
                .getJSONObject("connectedOutputIdModel").getString("NodeId");
        assertTrue(from.startsWith("ClampNodeViewModel"));
        // In local mode the MetaData entry is the bundled asset, copied byte for byte.
        assertArrayEquals(activity.getAssets().open("local_dsl/MetaData").readAllBytes(), entry(f, "MetaData"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onlineModeSavesTheServersAnswerUnderEightRandomCharacters() throws Exception {
        File f = generate(DSL, "");
        // With an empty file name, the saved name must be eight letters or digits followed by
        // .melsave.
        assertTrue(f.getName(), f.getName().matches("[A-Za-z0-9]{8}\\.melsave"));
        assertTrue(new String(entry(f, "Data"), "UTF-8").contains("Multiply(A=s"));

        // a cover that can no longer be read leaves the server's save as it came
        File gone = new File(activity.getCacheDir(), "gone.png");
        // The one-byte file exists only while picking. Deleting it before generating makes the
        // cover unreadable at save time.
        Files.write(gone.toPath(), new byte[]{1});
        pickCover(Uri.fromFile(gone));
        gone.delete();
        assertTrue(new String(entry(generate(DSL, "kept"), "Data"), "UTF-8").contains("Multiply(A=s"));
    }

    @Test
    public void customCoverIsTheIconInBothModesAndASecondTapClearsIt() throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/data/covers/cover3.png").toPath());
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png);
        pickCover(Uri.fromFile(picked));
        TextView status = activity.findViewById(R.id.tvCoverStatus);
        assertEquals("已选择", status.getText().toString());
        // The picked PNG must be the Icon entry unchanged.
        assertArrayEquals(png, entry(generate(DSL, "online"), "Icon"));

        // A second tap on the cover area clears the choice instead of opening the picker.
        activity.findViewById(R.id.layoutCustomCover).performClick();
        assertEquals("未选择", status.getText().toString());

        // a content Uri that FileUtils.getPath can't map is copied into the cache dir
        Uri content = Uri.parse("content://com.example.pictures/cover");
        shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(png));
        pickCover(content);
        // After the content Uri is picked, exactly one file is in the covers folder under external
        // files.
        assertEquals(1, new File(activity.getExternalFilesDir(null), "covers").list().length);
        activity.findViewById(R.id.btnToggleMode).performClick();
        assertArrayEquals(png, entry(generate(DSL, "local"), "Icon"));
    }

    @Test
    public void emptyDslClearAndModeSwitch() {
        activity.findViewById(R.id.btnGenerate).performClick();
        // Generating with an empty input only shows a toast.
        assertEquals("请输入DSL内容", ShadowToast.getTextOfLatestToast());

        EditText dsl = activity.findViewById(R.id.etDslInput), name = activity.findViewById(R.id.etCustomFilename);
        dsl.setText("a = Input()");
        name.setText("x");
        activity.findViewById(R.id.btnClear).performClick();
        assertEquals("", dsl.getText().toString());
        assertEquals("", name.getText().toString());

        // After toggling, the local notice shows and the MSUT badge hides.
        activity.findViewById(R.id.btnToggleMode).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLocalModeNotice).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvBadgeMsut).getVisibility());
        assertEquals("已切换到本地模式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badDslEndsInTheEnginesMessage() throws Exception {
        activity.findViewById(R.id.btnToggleMode).performClick();
        // Unknown modules and undefined variables reach the user as the engine's message prefixed
        // with "生成失败: ".
        assertNull(generate("x = Qqq(1)", ""));
        assertEquals("生成失败: 找不到模块: Qqq", ShadowToast.getTextOfLatestToast());
        assertNull(generate("x = Add(y, 1)", ""));
        assertEquals("生成失败: 引用了未定义变量 'y'", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chipTutorialDownloadsAndGeneratorPageOpens() throws Exception {
        activity.findViewById(R.id.btnChipTutorial).performClick();
        // Waits for either outcome, so a failed download ends in the byte comparison instead of
        // waiting for a toast that never comes.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast().startsWith("已下载") || ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
        // The tutorial is saved under this name in the public Download folder and must match the
        // served file byte for byte.
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "芯片教程.txt");
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/chip-tutorial.txt").toPath()), Files.readAllBytes(out.toPath()));

        activity.findViewById(R.id.btnDownloadDslGenerator).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The generator button only opens an https page with ACTION_VIEW.
        assertEquals("https", page.getData().getScheme());
    }

    @Test
    public void importHandsTheFileToTheGameOrSaysItIsMissing() throws Exception {
        File f = generate(DSL, "game");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the dialog's positive button attempts the import. Idling the main looper runs
        // any posted work before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未安装游戏", ShadowToast.getTextOfLatestToast());
        // Without the game package, no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        shadowOf(activity.getPackageManager()).installPackage(game);
        generate(DSL, "game");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(GAME, sent.getPackage());
        assertEquals("content://com.WelleLia.provider", sent.getData().toString().substring(0, 31));
        assertTrue(sent.getData().toString().endsWith("/" + f.getName()));
        // The flags must be exactly the read and write grants, nothing more.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, sent.getFlags());
    }
}
