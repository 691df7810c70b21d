/*
 * Runs PipelineEngine on short DSL programs, together with the app's bundled definition assets,
 * and checks the chip graph it writes into the produced save zip. run collects the engine's output
 * file or error through the CB callbacks. It then parses the Data entry, finds the chip_graph
 * metadata and indexes the nodes by the part of Id before " : ". source follows an input's
 * connection back to the key of the node feeding it, so tests can check wiring, data type codes
 * and layout positions.
 */
package com.WelleLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetManager;

import com.WelleLia.pipeline.PipelineEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PipelineEngineTest {

    /**
     * Assets are read from the local_dsl folder and parsed as UTF-8 JSON.
     */
    private static JSONObject asset(AssetManager am, String name) throws Exception {
        return new JSONObject(new String(am.open("local_dsl/" + name).readAllBytes(), "UTF-8"));
    }

    /** Runs the engine on the app's assets; the graph's nodes by view-model name. */
    private static Map<String, JSONObject> run(String dsl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssetManager am = app.getAssets();
        // One-element arrays let the anonymous callback store values that run reads afterwards.
        File[] out = new File[1];
        String[] err = new String[1];
        // The two byte arrays are fixed one-byte contents; the tests only read the Data entry of
        // the result.
        new PipelineEngine(app, dsl, asset(am, "moduledef.json"), asset(am, "data_type_rules.json"),
                asset(am, "data.json"), new byte[]{1}, new byte[]{2}).run(new PipelineEngine.CB() {
            @Override public void log(String m) {}
            @Override public void ok(File f) { out[0] = f; }
            @Override public void err(String e) { err[0] = e; }
        });
        // Reading err and out right after run assumes the callbacks fired during run; a reported
        // error fails here, before the zip is opened.
        assertEquals(null, err[0]);
        try (ZipFile z = new ZipFile(out[0])) {
            JSONArray metas = new JSONObject(new String(z.getInputStream(z.getEntry("Data")).readAllBytes(), "UTF-8"))
                    .getJSONArray("saveObjectContainers").getJSONObject(0).getJSONObject("saveObjects").getJSONArray("saveMetaDatas");
            Map<String, JSONObject> nodes = new HashMap<>();
            for (int i = 0; i < metas.length(); i++) {
                if (!metas.getJSONObject(i).getString("key").equals("chip_graph")) continue;
                JSONArray arr = new JSONObject(metas.getJSONObject(i).getString("stringValue")).getJSONArray("Nodes");
                // Nodes are keyed by the text before " : " in their Id, so when two nodes share a
                // view model, the map keeps only the later one.
                for (int k = 0; k < arr.length(); k++) nodes.put(arr.getJSONObject(k).getString("Id").split(" : ")[0], arr.getJSONObject(k));
            }
            return nodes;
        }
    }

    private static String source(JSONObject node, int input) throws Exception {
        JSONObject in = node.getJSONArray("Inputs").getJSONObject(input);
        // Returns null for an unconnected input, otherwise the key of the node whose output feeds
        // it.
        return in.isNull("connectedOutputIdModel") ? null
                : in.getJSONObject("connectedOutputIdModel").getString("NodeId").split(" : ")[0];
    }

    @Test
    public void portsAreMatchedByIndexAndName() throws Exception {
        // Arguments are matched by position, then by keyword: a fills input 0, max=5 fills input 2
        // through a constant, and input 1 stays open.
        Map<String, JSONObject> n = run("a = Input()\nc = Clamp(a, max=5)\no = Output(c)\n");
        JSONObject clamp = n.get("ClampNodeViewModel");
        assertEquals("RootNodeViewModel", source(clamp, 0));
        assertEquals(null, source(clamp, 1));
        assertEquals("ConstantNodeViewModel", source(clamp, 2));
    }

    @Test
    public void vectorTypeFlowsThroughSameRulesAndLayoutGoesLeftToRight() throws Exception {
        // An object with x, y and z is taken as a vector constant. Type code 8 must pass from it
        // through Negate's gate and output to the exit's input.
        Map<String, JSONObject> n = run("v = {\"x\":1,\"y\":2,\"z\":3}\ns = Negate(v)\no = Output(s, name=\"out\")\n");
        JSONObject negate = n.get("NegateNodeViewModel"), exit = n.get("ExitNodeViewModel"), constant = n.get("ConstantNodeViewModel");
        assertEquals(8, negate.getInt("GateDataType"));
        assertEquals(8, negate.getJSONArray("Outputs").getJSONObject(0).getInt("DataType"));
        assertEquals(8, exit.getJSONArray("Inputs").getJSONObject(0).getInt("DataType"));
        // SaveData holds the constant as an escaped JSON string, which is why the quotes are
        // escaped.
        assertTrue(constant.getString("SaveData").contains("\\\"z\\\":3"));
        double cx = constant.getJSONObject("VisualPosition").getDouble("x");
        double nx = negate.getJSONObject("VisualPosition").getDouble("x");
        double ex = exit.getJSONObject("VisualPosition").getDouble("x");
        // The layout places each node to the right of the one feeding it: constant, then Negate,
        // then exit.
        assertTrue(cx < nx && nx < ex);
    }

    @Test
    public void aVariableKeepsTheNumericTemplatesTypeCodes() throws Exception {
        // Type code 4 is expected on the constant node the map kept and on Add's second input.
        Map<String, JSONObject> n = run("v = {\"Key\": \"k\", \"Value\": 1}\ns = Add(v, \"t\")\n");
        assertEquals(4, n.get("ConstantNodeViewModel").get("GateDataType"));
        assertEquals(4, n.get("AddNodeViewModel").getJSONArray("Inputs").getJSONObject(1).get("DataType"));
    }
}
