/*
 * Builds a packaged chip save from DSL text. The DSL is parsed into a Graph, and the module
 * definitions are indexed by normalized friendly name. rebuild replaces the template save's
 * chip_inputs, chip_outputs, chip_variables and chip_graph entries with nodes made from the graph.
 * Then a fixed chain of passes (data type overrides, constant values, edges, type propagation,
 * layout) each re-parse the chip_graph stringValue, edit it and write it back. The result is
 * zipped with the meta and icon bytes into a .melsave file and reported through CB. The passes
 * share g, idx, modDefCache, n2f, n2fn and useStr, so rebuild must run after buildIdx and before
 * every later pass.
 */
package com.WelleLia.pipeline;

import android.content.Context;

import com.WelleLia.dsl.DslParser;
import com.WelleLia.model.Graph;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PipelineEngine {

    /**
     * Maps numeric type codes to the names a string-format template uses. T_STR_INT is the reverse
     * map, which getDtInt reads.
     */
    private static final Map<Integer, String> T_INT_STR = new HashMap<Integer, String>();
    private static final Map<String, Integer> T_STR_INT = new HashMap<String, Integer>();
    static {
        T_INT_STR.put(1, "Entity");
        T_INT_STR.put(2, "Number");
        T_INT_STR.put(4, "String");
        T_INT_STR.put(8, "Vector");
        T_INT_STR.put(128, "ArrayNumber");
        T_INT_STR.put(256, "ArrayString");
        T_INT_STR.put(512, "ArrayVector");
        T_INT_STR.put(1024, "ArrayEntity");
        // The reverse map is filled from the forward map before the aliases are added. "Decimal"
        // and "IntegerNumber" therefore only add extra keys that read as 2, and coerceDT(2, true)
        // still yields "Number".
        for (Map.Entry<Integer, String> e : T_INT_STR.entrySet()) T_STR_INT.put(e.getValue(), e.getKey());
        T_STR_INT.put("Decimal", 2);
        T_STR_INT.put("IntegerNumber", 2);
    }

    /**
     * Used only by getCacheDirFile to find where the archive is written.
     */
    private Context ctx;
    private String dsl;
    /**
     * modDefs is keyed by module id, and that id becomes the op_type. rules is keyed by the
     * OperationType as a string. dataJson is the template save; rebuild works on a deep copy, so
     * the template itself is left as it is.
     */
    private JSONObject modDefs, rules, dataJson;
    /**
     * Written unchanged as the MetaData and Icon zip entries by archive.
     */
    private byte[] metaBytes, iconBytes;
    private Graph g;
    /**
     * Maps a normalized friendly name to an mkIdx entry holding op_type, game_name, port names and
     * can_modify_data_type. The built-ins Input, Output and Constant go in first, so a module
     * whose friendly name normalizes to the same key replaces them.
     */
    private Map<String, JSONObject> idx = new HashMap<String, JSONObject>();
    /**
     * Maps a DSL node id to the full node Id "<view model> : <GUID>" that rebuild generated. Every
     * later pass finds a node only through this map, and a DSL node without an entry is skipped.
     */
    private Map<String, String> n2f = new HashMap<String, String>();
    /**
     * Maps a DSL node id to the friendly name whose idx entry connect uses for port names. It is
     * filled together with n2f, so the two maps have the same keys. Variable nodes store
     * "Variable", which has an idx entry only if some module normalizes to that name; otherwise
     * their ports resolve to index 0.
     */
    private Map<String, String> n2fn = new HashMap<String, String>();
    /**
     * Holds the raw module definition under the same normalized key, for port type strings and
     * gate_data_type. rebuild looks it up with the DSL's own key, so a module found only through
     * fuzzy gets no definition here, and its ports fall back to type 2.
     */
    private Map<String, JSONObject> modDefCache = new HashMap<String, JSONObject>();
    /**
     * The template's type format, read once by rebuild and kept by every later step. The rebuilt
     * graph is not read again for it: its Variable nodes always get the string OperationType
     * "Variable", which would read as string mode in a numeric template.
     */
    private boolean useStr;

    /**
     * run sends one progress line per step to log. The written file goes to ok, and the message of
     * any exception thrown by a step, or by ok itself, goes to err.
     */
    public interface CB { void log(String msg); void ok(File f); void err(String msg); }

    /**
     * Only stores the references; nothing is parsed or built until run.
     */
    public PipelineEngine(Context ctx, String dsl, JSONObject mDefs, JSONObject rules,
                          JSONObject dataJson, byte[] meta, byte[] icon) {
        this.ctx = ctx; this.dsl = dsl; this.modDefs = mDefs; this.rules = rules;
        this.dataJson = dataJson; this.metaBytes = meta; this.iconBytes = icon;
    }

    /**
     * The order matters. modDT and modConst set node types before connect links the ports,
     * propagateDT needs those links to spread types, and layout reads the links to place nodes.
     * The first exception stops the chain. err then gets its message, or toString when the message
     * is null, as with a bare NullPointerException.
     */
    public void run(CB cb) {
        try {
            cb.log("解析 DSL..."); g = new DslParser().parse(dsl);
            cb.log("图: " + g.nodes.size() + " 节点, " + g.edges.size() + " 连线");
            cb.log("构建索引..."); buildIdx();
            cb.log("重建芯片..."); JSONObject data = rebuild();
            cb.log("修改数据类型..."); data = modDT(data);
            cb.log("修改常量..."); data = modConst(data);
            cb.log("连线..."); data = connect(data);
            cb.log("类型传播..."); data = propagateDT(data);
            cb.log("自动布局..."); data = layout(data);
            cb.log("打包..."); File f = archive(data); cb.ok(f);
        } catch (Exception e) { e.printStackTrace(); cb.err(e.getMessage() == null ? e.toString() : e.getMessage()); }
    }

    /**
     * The built-ins use op types "256", "512" and "257". Input gets one output named "Number",
     * Output one input named "Number", and Constant one output "OUT" with can_modify_data_type
     * false.
     */
    private void buildIdx() throws Exception {
        idx.put(norm("Input"), mkIdx("256", "Input", "RootNodeViewModel", new String[0], new String[]{"Number"}, true));
        idx.put(norm("Output"), mkIdx("512", "Output", "ExitNodeViewModel", new String[]{"Number"}, new String[0], true));
        idx.put(norm("Constant"), mkIdx("257", "Constant", "ConstantNodeViewModel", new String[0], new String[]{"OUT"}, false));
        Iterator<String> ks = modDefs.keys();
        while (ks.hasNext()) {
            // The definition key becomes op_type; rebuild later parses it as an int and uses 0
            // when it is not numeric.
            String mid = ks.next(); JSONObject m = modDefs.getJSONObject(mid);
            // A module is indexed only if it has source_info holding both a friendly name and a
            // view model name; any other module is skipped and cannot be named in the DSL.
            JSONObject si = m.optJSONObject("source_info"); if (si == null) continue;
            String fn = si.optString("chip_names_friendly_name", null);
            String gn = si.optString("allmod_viewmodel", null);
            if (fn == null || gn == null) continue;
            JSONArray inps = m.optJSONArray("inputs"), outs = m.optJSONArray("outputs");
            List<String> inpNames = new ArrayList<String>(), outNames = new ArrayList<String>();
            // A port without a name is listed as "Input" or "Output", so portIndex can still reach
            // it by position.
            if (inps != null) for (int i = 0; i < inps.length(); i++) inpNames.add(inps.getJSONObject(i).optString("name", "Input"));
            if (outs != null) for (int i = 0; i < outs.length(); i++) outNames.add(outs.getJSONObject(i).optString("name", "Output"));
            // can_modify_data_type defaults to true when the definition does not say.
            idx.put(norm(fn), mkIdx(mid, fn, gn, inpNames.toArray(new String[0]), outNames.toArray(new String[0]),
                    m.optBoolean("can_modify_data_type", true)));
            modDefCache.put(norm(fn), m);
        }
    }

    /**
     * Packs one index entry; port names become JSON arrays so portIndex can read them with
     * optString by position.
     */
    private JSONObject mkIdx(String ot, String fn, String gn, String[] inps, String[] outs, boolean cmd) throws Exception {
        JSONObject e = new JSONObject();
        e.put("op_type", ot); e.put("friendly_name", fn); e.put("game_name", gn);
        e.put("inputs", new JSONArray(inps)); e.put("outputs", new JSONArray(outs)); e.put("can_modify_data_type", cmd);
        return e;
    }

    /**
     * Returns true as soon as any node has a string OperationType or GateDataType, or any port has
     * a string DataType. An empty array returns false, which means numeric mode. Example: a
     * template node holding "OperationType":"Root" makes the whole build use type names.
     */
    private boolean usesStr(JSONArray nodes) {
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.optJSONObject(i); if (n == null) continue;
            if (n.opt("OperationType") instanceof String) return true;
            if (n.opt("GateDataType") instanceof String) return true;
            JSONArray ins = n.optJSONArray("Inputs");
            if (ins != null) for (int j = 0; j < ins.length(); j++)
                if (ins.optJSONObject(j).opt("DataType") instanceof String) return true;
            JSONArray outs = n.optJSONArray("Outputs");
            if (outs != null) for (int j = 0; j < outs.length(); j++)
                if (outs.optJSONObject(j).opt("DataType") instanceof String) return true;
        }
        return false;
    }

    /**
     * Matching is case-insensitive. Integer, decimal and boolean names all collapse to 2, and a
     * bare "ARRAY" counts as ArrayNumber (128). Example: "vec3" gives 8, and an unknown name such
     * as "Color" gives 2.
     */
    private int parseTypeStr(String t) {
        String ut = t.toUpperCase();
        if (ut.equals("VECTOR") || ut.equals("VEC3")) return 8;
        if (ut.equals("ENTITY")) return 1;
        if (ut.equals("STRING")) return 4;
        if (ut.equals("INTEGER") || ut.equals("INTEGERNUMBER") || ut.equals("INT")) return 2;
        if (ut.equals("DECIMAL") || ut.equals("NUMBER") || ut.equals("DOUBLE")) return 2;
        if (ut.equals("BOOLEAN") || ut.equals("BOOL")) return 2;
        if (ut.equals("ARRAYNUMBER")) return 128;
        if (ut.equals("ARRAYSTRING")) return 256;
        if (ut.equals("ARRAYVECTOR")) return 512;
        if (ut.equals("ARRAYENTITY")) return 1024;
        if (ut.equals("ARRAY")) return 128;
        return 2;
    }

    /**
     * In string mode a code becomes its name, and a code with no name such as 16 becomes "16"; in
     * numeric mode the Integer is returned. Example: coerceDT(8, true) is "Vector" and coerceDT(8,
     * false) is 8.
     */
    private Object coerceDT(int dt, boolean useStr) { if (useStr) { String s = T_INT_STR.get(dt); return s != null ? s : String.valueOf(dt); } return dt; }

    /**
     * Builds the SaveData string, whose DataValue is always a quoted string, even for numbers.
     * Example: 3.5 gives {"DataValue":"3.5"}.
     */
    private String fmtConstJson(Object val) {
        if (val == null) return "{\"DataValue\":null}";
        if (val instanceof Integer || val instanceof Long || val instanceof Double || val instanceof Float)
            return "{\"DataValue\":\"" + val + "\"}";
        if (val instanceof String) return "{\"DataValue\":\"" + jsonEscape((String) val) + "\"}";
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            // An object with x, y and z is treated as a vector and rewritten with w (default 0)
            // and zeroed magnitude fields. It is serialized and escaped into the string. If any of
            // x, y or z is not numeric, getDouble throws and the raw object text is used instead.
            if (obj.has("x") && obj.has("y") && obj.has("z")) {
                try {
                    double x = obj.getDouble("x"), y = obj.getDouble("y"), z = obj.getDouble("z"), w = obj.optDouble("w", 0);
                    JSONObject vec = new JSONObject();
                    vec.put("x", x); vec.put("y", y); vec.put("z", z); vec.put("w", w); vec.put("magnitude", 0.0); vec.put("sqrMagnitude", 0.0);
                    return "{\"DataValue\":\"" + jsonEscape(vec.toString()) + "\"}";
                } catch (Exception e) {}
            }
            return "{\"DataValue\":\"" + jsonEscape(obj.toString()) + "\"}";
        }
        // Arrays alone get the extra IsMultiline field.
        if (val instanceof JSONArray) return "{\"DataValue\":\"" + jsonEscape(val.toString()) + "\",\"IsMultiline\":null}";
        // Any other value, such as a Boolean, is inserted through toString without escaping; true
        // gives {"DataValue":"true"}.
        return "{\"DataValue\":\"" + val + "\"}";
    }

    private String jsonEscape(String s) {
        // Backslashes are doubled first, so the backslashes added for quotes and control
        // characters are not doubled again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Starts from a deep copy of the template, made by re-parsing its text, and reads the first
     * container's saveMetaDatas; fm adds any of the four entries that is missing. The chip graph,
     * variables, inputs and outputs are rebuilt from scratch. Each DSL node becomes one node in
     * graph order, stacked 200 apart from y = 180, and layout later replaces these positions.
     */
    private JSONObject rebuild() throws Exception {
        JSONObject gd = new JSONObject(dataJson.toString());
        JSONArray ms = gd.getJSONArray("saveObjectContainers")
                .getJSONObject(0).getJSONObject("saveObjects").getJSONArray("saveMetaDatas");
        JSONObject mi = fm(ms, "chip_inputs"), mo = fm(ms, "chip_outputs");
        JSONObject mg = fm(ms, "chip_graph"), mv = fm(ms, "chip_variables");
        JSONArray ci = new JSONArray(), co = new JSONArray(), cv = new JSONArray();
        JSONObject cg = new JSONObject(); cg.put("ValidationState", 1); cg.put("Nodes", new JSONArray());
        // 读取原有节点判定数据类型格式
        JSONArray existing = new JSONArray();
        // A template graph that fails to parse, or has no Nodes, leaves existing empty, which
        // selects numeric mode.
        try { existing = new JSONObject(mg.optString("stringValue", "{}")).optJSONArray("Nodes"); } catch (Exception e) {}
        if (existing == null) existing = new JSONArray();
        // Must run before any node is built, because every OperationType and DataType below
        // depends on it.
        useStr = usesStr(existing);
        // 保留 activation 和 entity
        try {
            // Only the template's "activation" and "entity" inputs and outputs survive; a
            // malformed list keeps none of them.
            JSONArray tmplInputs = new JSONArray(mi.optString("stringValue", "[]"));
            for (int t = 0; t < tmplInputs.length(); t++) {
                JSONObject ti = tmplInputs.getJSONObject(t);
                String tk = ti.optString("Key", "");
                if (tk.equals("activation") || tk.equals("entity")) ci.put(ti);
            }
        } catch (Exception e) {}
        try {
            JSONArray tmplOutputs = new JSONArray(mo.optString("stringValue", "[]"));
            for (int t = 0; t < tmplOutputs.length(); t++) {
                JSONObject to = tmplOutputs.getJSONObject(t);
                String tk = to.optString("Key", "");
                if (tk.equals("activation") || tk.equals("entity")) co.put(to);
            }
        } catch (Exception e) {}
        double y = 180.0;
        // Node types are compared in lower case, so "Input" and "input" build the same node.
        for (int i = 0; i < g.nodes.size(); i++) {
            Map<String, Object> gn = g.nodes.get(i);
            String type = (String) gn.get("type"), nid = (String) gn.get("id");
            Map<String, Object> at = (Map<String, Object>) gn.getOrDefault("attrs", new HashMap<String, Object>());
            String tl = type.toLowerCase();
            if (tl.equals("input")) {
                // safeKey makes a unique key such as "speed_3fa2", while DataName keeps the raw
                // name behind a "#".
                String name = (String) at.getOrDefault("name", "Input"), sk = safeKey(name);
                String guid = UUID.randomUUID().toString().toUpperCase(), pguid = UUID.randomUUID().toString().toUpperCase();
                int gv = 2;
                // data_type must be an integer code; a value such as "Vector" fails to parse and
                // leaves Number (2).
                if (at.get("data_type") != null) try { gv = Integer.parseInt(at.get("data_type").toString()); } catch (Exception e) {}
                JSONObject inp = new JSONObject(); inp.put("Key", sk); inp.put("DataName", "#" + name);
                // Entity (1), Vector (8) and String (4) ports get a null SerializedValue. Every
                // other code gets a numeric range record with value 0 and bounds of plus or minus
                // the largest float.
                if (gv == 1) inp.put("SerializedValue", JSONObject.NULL);
                else if (gv == 8 || gv == 4) inp.put("SerializedValue", JSONObject.NULL);
                else inp.put("SerializedValue", "{\"Value\":0.0,\"Default\":0.0,\"Min\":-3.40282347E+38,\"Max\":3.40282347E+38,\"IsCheckbox\":false}");
                // The chip_inputs entry stores the integer code even in string mode; only the
                // graph node goes through coerceDT.
                inp.put("GateDataType", gv); ci.put(inp);
                String fid = "RootNodeViewModel : " + guid;
                JSONObject nd = new JSONObject(); nd.put("Id", fid); nd.put("ModelVersion", 1); nd.put("Version", "0.1");
                nd.put("OperationType", useStr ? "Root" : 256); nd.put("Inputs", new JSONArray());
                // The output port Id embeds the type, e.g. "...\nOutput : Vector <GUID>" in string
                // mode and "...\nOutput : 8 <GUID>" in numeric mode.
                JSONObject op = new JSONObject(); op.put("Id", fid + "\nOutput : " + (useStr ? T_INT_STR.getOrDefault(gv, String.valueOf(gv)) : gv) + " " + pguid);
                op.put("DataType", coerceDT(gv, useStr)); op.put("ConnectedInputsIds", new JSONArray()); nd.put("Outputs", new JSONArray().put(op));
                nd.put("MechanicConnectionId", sk); nd.put("GateDataType", coerceDT(gv, useStr)); nd.put("SaveData", JSONObject.NULL);
                nd.put("VisualPosition", new JSONObject().put("x", 1000.0).put("y", y)); nd.put("VisualCollapsed", false);
                // Registering the node in n2f and n2fn is what lets modDT, modConst and connect
                // find it later.
                cg.getJSONArray("Nodes").put(nd); n2f.put(nid, fid); n2fn.put(nid, "Input"); y += 200;

            } else if (tl.equals("output")) {
                String name = (String) at.getOrDefault("name", "Output"), sk = safeKey(name);
                String guid = UUID.randomUUID().toString().toUpperCase(), pguid = UUID.randomUUID().toString().toUpperCase();
                int gv = 2;
                if (at.get("data_type") != null) try { gv = Integer.parseInt(at.get("data_type").toString()); } catch (Exception e) {}
                JSONObject oup = new JSONObject(); oup.put("Key", sk); oup.put("DataName", "#" + name);
                if (gv == 1) oup.put("SerializedValue", JSONObject.NULL);
                else if (gv == 8 || gv == 4) oup.put("SerializedValue", JSONObject.NULL);
                else oup.put("SerializedValue", "{\"Value\":0.0,\"Default\":0.0,\"Min\":-3.40282347E+38,\"Max\":3.40282347E+38,\"IsCheckbox\":false}");
                oup.put("GateDataType", gv); co.put(oup);
                // Mirrors the Input case: one input port whose label always reads "Number",
                // whatever gv is.
                String fid = "ExitNodeViewModel : " + guid;
                JSONObject nd = new JSONObject(); nd.put("Id", fid); nd.put("ModelVersion", 1); nd.put("Version", "0.1");
                nd.put("OperationType", useStr ? "Exit" : 512);
                JSONObject ip = new JSONObject(); ip.put("Id", fid + "\nInput : Number " + pguid);
                ip.put("DataType", coerceDT(gv, useStr)); ip.put("connectedOutputIdModel", JSONObject.NULL);
                nd.put("Inputs", new JSONArray().put(ip)); nd.put("Outputs", new JSONArray());
                nd.put("MechanicConnectionId", sk); nd.put("GateDataType", coerceDT(gv, useStr)); nd.put("SaveData", JSONObject.NULL);
                nd.put("VisualPosition", new JSONObject().put("x", 1000.0).put("y", y)); nd.put("VisualCollapsed", false);
                cg.getJSONArray("Nodes").put(nd); n2f.put(nid, fid); n2fn.put(nid, "Output"); y += 200;

            } else if (tl.equals("constant")) {
                String guid = UUID.randomUUID().toString().toUpperCase(), pguid = UUID.randomUUID().toString().toUpperCase();
                // Starts as a Number constant holding "0". modConst replaces the value and type
                // when the DSL node has a value attribute, and modDT skips constants.
                int gv = 2; String fid = "ConstantNodeViewModel : " + guid;
                JSONObject nd = new JSONObject(); nd.put("Id", fid); nd.put("ModelVersion", 1); nd.put("Version", "0.1");
                nd.put("OperationType", useStr ? "Constant" : 257); nd.put("Inputs", new JSONArray());
                JSONObject op = new JSONObject(); op.put("Id", fid + "\nOutput : Number " + pguid);
                op.put("DataType", coerceDT(gv, useStr)); op.put("ConnectedInputsIds", new JSONArray()); nd.put("Outputs", new JSONArray().put(op));
                nd.put("MechanicConnectionId", JSONObject.NULL); nd.put("GateDataType", coerceDT(gv, useStr)); nd.put("SaveData", "{\"DataValue\":\"0\"}");
                nd.put("VisualPosition", new JSONObject().put("x", 1000.0).put("y", y)); nd.put("VisualCollapsed", false);
                cg.getJSONArray("Nodes").put(nd); n2f.put(nid, fid); n2fn.put(nid, "Constant"); y += 200;

            } else if (tl.equals("variable")) {
                // Variables are always type 2. A numeric value attribute sets only Value (e.g. 5
                // gives "Value":5.0), and any other value keeps 0.0.
                String name = (String) at.getOrDefault("name", "var"), sk = safeKey(name);
                String guid = UUID.randomUUID().toString().toUpperCase(), pguid = UUID.randomUUID().toString().toUpperCase();
                int gv = 2; Object valObj = at.get("value");
                String varSaveData = "{\"Value\":0.0,\"Default\":0.0,\"Min\":-3.40282347E+38,\"Max\":3.40282347E+38,\"IsCheckbox\":false}";
                if (valObj instanceof Number) {
                    double dv = ((Number) valObj).doubleValue();
                    varSaveData = "{\"Value\":" + dv + ",\"Default\":0.0,\"Min\":-3.40282347E+38,\"Max\":3.40282347E+38,\"IsCheckbox\":false}";
                }
                // The chip_variables entry also stores the integer code in every mode.
                JSONObject vd = new JSONObject(); vd.put("Key", sk); vd.put("DataName", name); vd.put("DataType", gv); vd.put("SaveData", varSaveData); cv.put(vd);
                String fid = "VariableNodeViewModel : " + guid;
                // Unlike the other node kinds, a Variable node uses ModelVersion 2 and gets two
                // inputs and one output.
                JSONObject nd = new JSONObject(); nd.put("Id", fid); nd.put("ModelVersion", 2); nd.put("Version", "0.1");
                nd.put("OperationType", "Variable");
                JSONArray inps = new JSONArray();
                JSONObject ip1 = new JSONObject(); ip1.put("Id", fid + "\nInput : Number " + UUID.randomUUID().toString().toUpperCase());
                ip1.put("DataType", coerceDT(gv, useStr)); ip1.put("connectedOutputIdModel", JSONObject.NULL); inps.put(ip1);
                JSONObject ip2 = new JSONObject(); ip2.put("Id", fid + "\nInput : Number " + UUID.randomUUID().toString().toUpperCase());
                ip2.put("DataType", coerceDT(gv, useStr)); ip2.put("connectedOutputIdModel", JSONObject.NULL); inps.put(ip2);
                nd.put("Inputs", inps);
                JSONObject op = new JSONObject(); op.put("Id", fid + "\nOutput : Number " + pguid);
                op.put("DataType", coerceDT(gv, useStr)); op.put("ConnectedInputsIds", new JSONArray()); nd.put("Outputs", new JSONArray().put(op));
                nd.put("MechanicConnectionId", sk); nd.put("GateDataType", coerceDT(gv, useStr)); nd.put("SaveData", JSONObject.NULL);
                nd.put("VisualPosition", new JSONObject().put("x", 1000.0).put("y", y)); nd.put("VisualCollapsed", false);
                cg.getJSONArray("Nodes").put(nd); n2f.put(nid, fid); n2fn.put(nid, "Variable"); y += 200;

            } else {
                // Lookup uses the normalized name, e.g. "Add Numbers" becomes "addnumbers", and
                // falls back to fuzzy. An unknown type throws, which aborts run through err.
                String k = norm(type);
                JSONObject info = idx.get(k);
                if (info == null) info = fuzzy(k);
                if (info == null) throw new RuntimeException("找不到模块: " + type);
                String gname = info.optString("game_name", ""), ot = info.optString("op_type", "0");
                String guid = UUID.randomUUID().toString().toUpperCase(), fid = gname + " : " + guid;
                JSONObject nd = new JSONObject(); nd.put("Id", fid); nd.put("ModelVersion", 1); nd.put("Version", "0.1");
                int otint = 0; try { otint = Integer.parseInt(ot); } catch (Exception e) {}
                // In string mode OperationType is the view model name, and that name is also the
                // key applySameRule looks up in rules.
                nd.put("OperationType", useStr ? gname : otint);
                JSONArray inps = new JSONArray();
                // 原始 inputs
                JSONArray inn = info.optJSONArray("inputs");
                JSONObject modDef = modDefCache.get(k);
                JSONArray mdInps = modDef != null ? modDef.optJSONArray("inputs") : null;
                JSONArray mdOuts = modDef != null ? modDef.optJSONArray("outputs") : null;
                // Port names come from the index, and each port's type comes from the definition
                // port at the same position; a missing type reads as "Number" (2).
                if (inn != null) for (int j = 0; j < inn.length(); j++) {
                    String pn = inn.optString(j, "Input");
                    JSONObject po = new JSONObject();
                    po.put("Id", fid + "\nInput : " + pn + " " + UUID.randomUUID().toString().toUpperCase());
                    int dt = 2;
                    if (mdInps != null && j < mdInps.length()) { String ts = mdInps.getJSONObject(j).optString("type", "Number"); dt = parseTypeStr(ts); }
                    po.put("DataType", coerceDT(dt, useStr));
                    po.put("connectedOutputIdModel", JSONObject.NULL); inps.put(po);
                }
                nd.put("Inputs", inps);

                JSONArray outs = new JSONArray();
                JSONArray on = info.optJSONArray("outputs");
                if (on != null) for (int j = 0; j < on.length(); j++) {
                    String pn = on.optString(j, "Output");
                    JSONObject po = new JSONObject();
                    po.put("Id", fid + "\nOutput : " + pn + " " + UUID.randomUUID().toString().toUpperCase());
                    int dt = 2;
                    if (mdOuts != null && j < mdOuts.length()) { String ts = mdOuts.getJSONObject(j).optString("type", "Number"); dt = parseTypeStr(ts); }
                    po.put("DataType", coerceDT(dt, useStr));
                    po.put("ConnectedInputsIds", new JSONArray()); outs.put(po);
                }
                nd.put("Outputs", outs);
                nd.put("MechanicConnectionId", JSONObject.NULL);
                // gate_data_type wins when it parses to anything other than 2. When it is missing,
                // not numeric or exactly 2, the first output's type decides. Example: no
                // gate_data_type and a first output of "Vector" gives 8.
                int nodeDt = 2;
                if (modDef != null) { Object gdt = modDef.opt("gate_data_type"); if (gdt != null) try { nodeDt = Integer.parseInt(gdt.toString()); } catch (Exception e) {} }
                if (nodeDt == 2 && mdOuts != null && mdOuts.length() > 0) { String ts = mdOuts.getJSONObject(0).optString("type", "Number"); nodeDt = parseTypeStr(ts); }
                nd.put("GateDataType", coerceDT(nodeDt, useStr));
                nd.put("SaveData", JSONObject.NULL);
                nd.put("VisualPosition", new JSONObject().put("x", 1000.0).put("y", y));
                nd.put("VisualCollapsed", false);
                cg.getJSONArray("Nodes").put(nd);
                n2f.put(nid, fid); n2fn.put(nid, info.optString("friendly_name", type));
                y += 200;
            }
        }
        // Each entry is written back as a JSON string; the lists and graph use an indent of 2, and
        // the variables are written compact.
        mi.put("stringValue", ci.toString(2)); mo.put("stringValue", co.toString(2));
        mv.put("stringValue", cv.toString()); mg.put("stringValue", cg.toString(2));
        return gd;
    }

    // ===== 端口匹配: 支持名称、下标、自动(0) =====
    private int portIndex(JSONArray ports, String name) {
        // 1) 自动(0) 或 null → 索引0
        if (name == null || name.equals("__auto__")) return 0;
        // 2) 下标形式 "_0" "_1"
        if (name.matches("^_\\d+$")) {
            // An index form such as "_1" picks that port directly. A number too large for an int
            // fails to parse and falls through to name matching. The result is not bounds-checked
            // here; connect skips an index past the end.
            try { return Integer.parseInt(name.substring(1)); } catch (Exception e) {}
        }
        // 3) 名称精确匹配
        String pn = name.trim().toLowerCase();
        // The first port in stored order whose trimmed, lower-cased name equals the query wins.
        for (int i = 0; i < ports.length(); i++) {
            String stored = ports.optString(i, "").toLowerCase().trim();
            if (stored.equals(pn)) return i;
        }
        // 4) 模糊: 包含匹配
        for (int i = 0; i < ports.length(); i++) {
            // Containment goes both ways, so "val" matches "Value" and "value_out" matches
            // "Value". The first port in order that matches wins.
            String stored = ports.optString(i, "").toLowerCase().trim();
            if (stored.contains(pn) || pn.contains(stored)) return i;
        }
        // 5) 归一化后匹配: 去除空格下划线等特殊字符
        String pnClean = pn.replaceAll("[^a-z0-9]", "");
        for (int i = 0; i < ports.length(); i++) {
            String stored = ports.optString(i, "").toLowerCase().trim();
            String storedClean = stored.replaceAll("[^a-z0-9]", "");
            if (storedClean.equals(pnClean)) return i;
        }
        // 6) 都匹配不上 → 默认索引0
        return 0;
    }

    /**
     * Runs after the graph is rebuilt and types are set. Each DSL edge is resolved through n2f to
     * full node Ids. An edge whose nodes or ports cannot be found is skipped, with no error.
     */
    private JSONObject connect(JSONObject gd) throws Exception {
        JSONArray ms = gd.getJSONArray("saveObjectContainers").getJSONObject(0).getJSONObject("saveObjects").getJSONArray("saveMetaDatas");
        JSONObject mg = fm(ms, "chip_graph");
        JSONObject cg = new JSONObject(mg.getString("stringValue"));
        JSONArray nodes = cg.optJSONArray("Nodes"); if (nodes == null) return gd;
        Map<String, JSONObject> map = new HashMap<String, JSONObject>();
        // Node Ids embed a fresh GUID, so each Id keys exactly one node.
        for (int i = 0; i < nodes.length(); i++) map.put(nodes.getJSONObject(i).optString("Id", ""), nodes.getJSONObject(i));
        for (Map<String, String> edge : g.edges) {
            String fn = edge.get("from_node"), fp = edge.get("from_port"), tn = edge.get("to_node"), tp = edge.get("to_port");
            String ff = n2f.get(fn), tf = n2f.get(tn);
            if (ff == null || tf == null) continue;
            JSONObject fNd = map.get(ff), tNd = map.get(tf);
            if (fNd == null || tNd == null) continue;
            JSONArray fOuts = fNd.optJSONArray("Outputs"), tIns = tNd.optJSONArray("Inputs");
            if (fOuts == null || tIns == null) continue;

            // 端口匹配
            int fpi = 0;  // from output port index
            int tpi = 0;  // to input port index
            String fFriendly = n2fn.get(fn), tFriendly = n2fn.get(tn);
            // n2fn has an entry for every id that passed the n2f check, so norm never receives
            // null here.
            JSONObject fInfo = idx.get(norm(fFriendly)), tInfo = idx.get(norm(tFriendly));

            // "__auto__", a null port name or a node without an index entry keeps index 0, the
            // first port.
            if (fp != null && !fp.equals("__auto__") && fInfo != null) {
                JSONArray fOutNames = fInfo.optJSONArray("outputs");
                if (fOutNames != null) fpi = portIndex(fOutNames, fp);
            }
            if (tp != null && !tp.equals("__auto__") && tInfo != null) {
                JSONArray tInNames = tInfo.optJSONArray("inputs");
                if (tInNames != null) tpi = portIndex(tInNames, tp);
            }

            // An index past the node's real ports skips the edge rather than throwing.
            if (fpi >= fOuts.length() || tpi >= tIns.length()) continue;
            JSONObject fPo = fOuts.getJSONObject(fpi), tPo = tIns.getJSONObject(tpi);
            // The link is written on both ends. The input gets the source output's Id and NodeId,
            // which propagateDT and layout read, and the output's ConnectedInputsIds gets the
            // target input's Id and NodeId.
            JSONObject co = new JSONObject(); co.put("Id", fPo.getString("Id")); co.put("NodeId", ff);
            tPo.put("connectedOutputIdModel", co);
            JSONArray cis = fPo.optJSONArray("ConnectedInputsIds");
            if (cis == null) { cis = new JSONArray(); fPo.put("ConnectedInputsIds", cis); }
            JSONObject ci = new JSONObject(); ci.put("Id", tPo.getString("Id")); ci.put("NodeId", tf); cis.put(ci);
        }
        mg.put("stringValue", cg.toString(2)); return gd;
    }

    /**
     * Applies a data_type or datatype attribute, given as an integer code, to module nodes only;
     * constants, variables, inputs and outputs are skipped. The gate and every input and output
     * port take that one code, and a non-numeric attribute is ignored.
     */
    private JSONObject modDT(JSONObject gd) throws Exception {
        JSONArray ms = gd.getJSONArray("saveObjectContainers").getJSONObject(0).getJSONObject("saveObjects").getJSONArray("saveMetaDatas");
        JSONObject mg = fm(ms, "chip_graph");
        JSONObject cg = new JSONObject(mg.getString("stringValue"));
        JSONArray nodes = cg.optJSONArray("Nodes"); if (nodes == null) return gd;
        for (int i = 0; i < g.nodes.size(); i++) {
            Map<String, Object> gn = g.nodes.get(i);
            String nid = (String) gn.get("id"), fid = n2f.get(nid);
            if (fid == null) continue;
            String type = (String) gn.get("type");
            if (type != null && (type.equalsIgnoreCase("Constant") || type.equalsIgnoreCase("Variable") ||
                type.equalsIgnoreCase("Input") || type.equalsIgnoreCase("Output"))) continue;
            Map<String, Object> at = (Map<String, Object>) gn.getOrDefault("attrs", new HashMap<String, Object>());
            String dt = ""; if (at.get("data_type") != null) dt = at.get("data_type").toString();
            if (dt.isEmpty() && at.get("datatype") != null) dt = at.get("datatype").toString();
            if (dt.isEmpty()) continue;
            int dv; try { dv = Integer.parseInt(dt); } catch (Exception e) { continue; }
            for (int j = 0; j < nodes.length(); j++) {
                JSONObject nd = nodes.getJSONObject(j);
                if (!fid.equals(nd.optString("Id"))) continue;
                nd.put("GateDataType", coerceDT(dv, useStr));
                JSONArray inputs = nd.optJSONArray("Inputs");
                if (inputs != null) for (int k = 0; k < inputs.length(); k++) inputs.getJSONObject(k).put("DataType", coerceDT(dv, useStr));
                JSONArray outputs = nd.optJSONArray("Outputs");
                if (outputs != null) for (int k = 0; k < outputs.length(); k++) outputs.getJSONObject(k).put("DataType", coerceDT(dv, useStr));
                // A Vector node also gets its SaveData reset to a zero vector in the same nested
                // form fmtConstJson uses.
                if (dv == 8) {
                    JSONObject vec = new JSONObject(); vec.put("x", 0.0); vec.put("y", 0.0); vec.put("z", 0.0); vec.put("w", 0.0);
                    vec.put("magnitude", 0.0); vec.put("sqrMagnitude", 0.0);
                    nd.put("SaveData", "{\"DataValue\":\"" + jsonEscape(vec.toString()) + "\"}");
                }
                break;
            }
        }
        mg.put("stringValue", cg.toString(2)); return gd;
    }

    /**
     * Repeats passes until one changes nothing, up to 20. In each pass every connected input whose
     * type differs from its source output takes the source type, and applySameRule spreads that
     * type across the node's "same" ports. Output changes reach downstream inputs in the same pass
     * when the downstream node comes later in the list, or otherwise in the next pass. A graph
     * that needs more than 20 passes keeps the state the last pass left.
     */
    private JSONObject propagateDT(JSONObject gd) throws Exception {
        JSONArray ms = gd.getJSONArray("saveObjectContainers").getJSONObject(0).getJSONObject("saveObjects").getJSONArray("saveMetaDatas");
        JSONObject mg = fm(ms, "chip_graph");
        JSONObject cg = new JSONObject(mg.getString("stringValue"));
        JSONArray nodes = cg.optJSONArray("Nodes"); if (nodes == null) return gd;
        boolean changed = true; int i = 20;
        while (changed && i-- > 0) {
            changed = false;
            for (int j = 0; j < nodes.length(); j++) {
                JSONObject nd = nodes.getJSONObject(j); String nid = nd.optString("Id", "");
                JSONArray ins = nd.optJSONArray("Inputs"); if (ins == null) continue;
                for (int k = 0; k < ins.length(); k++) {
                    JSONObject inp = ins.getJSONObject(k);
                    JSONObject conn = inp.optJSONObject("connectedOutputIdModel"); if (conn == null) continue;
                    String srcId = conn.optString("Id", ""); if (srcId.isEmpty()) continue;
                    // The source output is found by scanning every node's outputs for the Id
                    // stored in the link.
                    for (int m = 0; m < nodes.length(); m++) {
                        JSONObject srcNd = nodes.getJSONObject(m);
                        JSONArray srcOuts = srcNd.optJSONArray("Outputs"); if (srcOuts == null) continue;
                        for (int oi = 0; oi < srcOuts.length(); oi++) {
                            JSONObject srcOut = srcOuts.getJSONObject(oi);
                            if (!srcOut.optString("Id", "").equals(srcId)) continue;
                            // Types are compared as codes, so "Number" and 2 count as equal and
                            // trigger no change.
                            int srcDt = getDtInt(srcOut), tgtDt = getDtInt(inp);
                            if (srcDt != tgtDt) { inp.put("DataType", coerceDT(srcDt, useStr)); changed = true; applySameRule(nd, srcDt, useStr); }
                            break;
                        }
                    }
                }
            }
        }
        mg.put("stringValue", cg.toString(2)); return gd;
    }

    /**
     * Numbers are read with intValue, and names go through T_STR_INT, aliases included; a missing
     * or unknown type reads as 2.
     */
    private int getDtInt(JSONObject port) {
        Object obj = port.opt("DataType");
        if (obj instanceof Number) return ((Number) obj).intValue();
        if (obj instanceof String) { Integer p = T_STR_INT.get((String) obj); if (p != null) return p; }
        return 2;
    }

    /**
     * Looks up the rule under String.valueOf(OperationType), e.g. "256" in numeric mode or the
     * view model name in string mode; a node without a rule is left as it is. Each input or output
     * whose rule entry at the same position is "same" takes dt, and positions beyond the shorter
     * array are ignored.
     */
    private void applySameRule(JSONObject nd, int dt, boolean useStr) throws Exception {
        String otKey = String.valueOf(nd.opt("OperationType"));
        JSONObject rule = rules.optJSONObject(otKey); if (rule == null) return;
        JSONArray ruleInputs = rule.optJSONArray("inputs"), ruleOutputs = rule.optJSONArray("outputs");
        JSONArray inputs = nd.optJSONArray("Inputs"), outputs = nd.optJSONArray("Outputs");
        if (ruleInputs != null && inputs != null) for (int i = 0; i < ruleInputs.length() && i < inputs.length(); i++) {
            if ("same".equals(ruleInputs.optString(i, ""))) { int cur = getDtInt(inputs.getJSONObject(i)); if (cur != dt) inputs.getJSONObject(i).put("DataType", coerceDT(dt, useStr)); }
        }
        if (ruleOutputs != null && outputs != null) for (int i = 0; i < ruleOutputs.length() && i < outputs.length(); i++) {
            if ("same".equals(ruleOutputs.optString(i, ""))) { int cur = getDtInt(outputs.getJSONObject(i)); if (cur != dt) outputs.getJSONObject(i).put("DataType", coerceDT(dt, useStr)); }
        }
        // The gate follows dt only when the rule's first output is "same".
        if (ruleOutputs != null && ruleOutputs.length() > 0 && "same".equals(ruleOutputs.optString(0, ""))) nd.put("GateDataType", coerceDT(dt, useStr));
    }

    /**
     * Only Constant nodes with a value attribute change. The type is inferred from the value's
     * Java class: a String gives 4, an object with x, y and z gives 8, an array gives 128, and
     * anything else gives 2. So an object without x, y and z stays Number while its SaveData holds
     * the object's JSON.
     */
    private JSONObject modConst(JSONObject gd) throws Exception {
        JSONArray ms = gd.getJSONArray("saveObjectContainers").getJSONObject(0).getJSONObject("saveObjects").getJSONArray("saveMetaDatas");
        JSONObject mg = fm(ms, "chip_graph");
        JSONObject cg = new JSONObject(mg.getString("stringValue"));
        JSONArray nodes = cg.optJSONArray("Nodes"); if (nodes == null) return gd;
        for (int i = 0; i < g.nodes.size(); i++) {
            Map<String, Object> gn = g.nodes.get(i);
            String type = (String) gn.get("type");
            if (type == null || !type.equalsIgnoreCase("Constant")) continue;
            String nid = (String) gn.get("id"), fid = n2f.get(nid); if (fid == null) continue;
            Map<String, Object> at = (Map<String, Object>) gn.getOrDefault("attrs", new HashMap<String, Object>());
            Object val = at.get("value"); if (val == null) continue;
            String saveDataStr = fmtConstJson(val);
            int dv = 2;
            if (val instanceof String) dv = 4;
            else if (val instanceof JSONObject) { JSONObject obj = (JSONObject) val; if (obj.has("x") && obj.has("y") && obj.has("z")) dv = 8; }
            else if (val instanceof JSONArray) dv = 128;
            for (int j = 0; j < nodes.length(); j++) {
                JSONObject nd = nodes.getJSONObject(j);
                if (!fid.equals(nd.optString("Id"))) continue;
                nd.put("SaveData", saveDataStr); nd.put("GateDataType", coerceDT(dv, useStr));
                JSONArray outputs = nd.optJSONArray("Outputs");
                // The outputs take the same code, so propagateDT later pushes the constant's type
                // downstream.
                if (outputs != null) for (int k = 0; k < outputs.length(); k++) outputs.getJSONObject(k).put("DataType", coerceDT(dv, useStr));
                break;
            }
        }
        mg.put("stringValue", cg.toString(2)); return gd;
    }

    /**
     * Places nodes in columns. Links from connectedOutputIdModel give predecessors and successors.
     * A forward pass gives each node its longest distance from a source, and a backward pass from
     * the sinks then moves each node as late as its successors allow. Columns use that late layer.
     */
    private JSONObject layout(JSONObject gd) throws Exception {
        JSONArray ms = gd.getJSONArray("saveObjectContainers").getJSONObject(0).getJSONObject("saveObjects").getJSONArray("saveMetaDatas");
        JSONObject mg = fm(ms, "chip_graph");
        JSONObject cg = new JSONObject(mg.getString("stringValue"));
        JSONArray nodes = cg.optJSONArray("Nodes"); if (nodes == null || nodes.length() == 0) return gd;
        Map<String, List<String>> pred = new HashMap<String, List<String>>(), succ = new HashMap<String, List<String>>();
        Map<String, JSONObject> nl = new HashMap<String, JSONObject>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject nd = nodes.getJSONObject(i); String id = nd.getString("Id");
            nl.put(id, nd); pred.put(id, new ArrayList<String>()); succ.put(id, new ArrayList<String>());
        }
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject nd = nodes.getJSONObject(i); String id = nd.getString("Id");
            JSONArray ins = nd.optJSONArray("Inputs"); if (ins == null) continue;
            for (int j = 0; j < ins.length(); j++) {
                JSONObject inp = ins.getJSONObject(j); JSONObject conn = inp.optJSONObject("connectedOutputIdModel"); if (conn == null) continue;
                String srcId = conn.optString("NodeId", "");
                if (nl.containsKey(srcId)) { pred.get(id).add(srcId); succ.get(srcId).add(id); }
            }
        }
        Map<String, Integer> asap = new HashMap<String, Integer>(); List<String> q = new ArrayList<String>();
        for (String id : nl.keySet()) if (pred.get(id).isEmpty()) { asap.put(id, 0); q.add(id); }
        // Each node is appended to q at most once, and its layer is the largest predecessor layer
        // plus 1 among the values seen so far.
        for (int h = 0; h < q.size(); ) { String u = q.get(h++); int lu = asap.get(u); for (String v : succ.get(u)) { int nlv = Math.max(asap.getOrDefault(v, 0), lu + 1); asap.put(v, nlv); if (!q.contains(v)) q.add(v); } }
        int maxLayer = 0; for (int v : asap.values()) maxLayer = Math.max(maxLayer, v);
        Map<String, Integer> alap = new HashMap<String, Integer>(); q.clear();
        // Nodes without successors sit in the last layer. An unconnected node has neither
        // predecessors nor successors, so it lands in the last column.
        for (String id : nl.keySet()) if (succ.get(id).isEmpty()) { alap.put(id, maxLayer); q.add(id); }
        // A predecessor takes the smallest successor layer minus 1. Example: with maxLayer 2, a
        // node feeding only a sink gets layer 1.
        for (int h = 0; h < q.size(); ) { String u = q.get(h++); int lu = alap.get(u); for (String v : pred.get(u)) { int nlv = Math.min(alap.getOrDefault(v, maxLayer), lu - 1); alap.put(v, nlv); if (!q.contains(v)) q.add(v); } }
        Map<Integer, List<String>> lg = new HashMap<Integer, List<String>>();
        // Nodes never reached backward from a sink, such as those in a cycle with no exit, get no
        // layer and keep the positions rebuild gave them.
        for (Map.Entry<String, Integer> e : alap.entrySet()) lg.computeIfAbsent(e.getValue(), k -> new ArrayList<String>()).add(e.getKey());
        double xs = 800, ys = 600, xo = -2000.0;
        for (Map.Entry<Integer, List<String>> e : lg.entrySet()) {
            int l = e.getKey(); List<String> lns = e.getValue();
            // Columns sit 800 apart starting at x = -2000, and each column is centered on y = 0.
            // Example: layer 2 with three nodes gives x = -400 and y values of -600, 0 and 600.
            // The order within a column follows HashMap iteration, not graph order.
            double x = xo + l * xs, th = (lns.size() - 1) * ys, sy = -th / 2;
            for (int i = 0; i < lns.size(); i++) { JSONObject nd = nl.get(lns.get(i)); if (nd != null) nd.put("VisualPosition", new JSONObject().put("x", x).put("y", sy + i * ys)); }
        }
        mg.put("stringValue", cg.toString(2)); return gd;
    }

    /**
     * Names the file with 8 random letters or digits plus ".melsave". It writes three zip entries:
     * Data (the compact JSON in UTF-8), MetaData and Icon. try-with-resources closes the zip
     * stream before the file stream.
     */
    private File archive(JSONObject gd) throws Exception {
        String json = gd.toString(); String rn = rand(8);
        File cacheDir = getCacheDirFile(); if (!cacheDir.exists()) cacheDir.mkdirs();
        File out = new File(cacheDir, rn + ".melsave");
        try (FileOutputStream fos = new FileOutputStream(out); ZipOutputStream zos = new ZipOutputStream(fos)) {
            zos.putNextEntry(new ZipEntry("Data")); zos.write(json.getBytes("UTF-8")); zos.closeEntry();
            zos.putNextEntry(new ZipEntry("MetaData")); zos.write(metaBytes); zos.closeEntry();
            zos.putNextEntry(new ZipEntry("Icon")); zos.write(iconBytes); zos.closeEntry();
        }
        return out;
    }

    /**
     * Returns the saveMetaDatas entry whose key matches. Otherwise it creates one with an empty
     * graph for chip_graph, "[]" for other keys and zeroed scalar fields, and appends it to ms so
     * it is saved too.
     */
    private JSONObject fm(JSONArray ms, String key) throws Exception {
        for (int i = 0; i < ms.length(); i++) { JSONObject m = ms.getJSONObject(i); if (m.optString("key").equals(key)) return m; }
        JSONObject nm = new JSONObject(); nm.put("key", key);
        nm.put("stringValue", key.equals("chip_graph") ? "{\"ValidationState\":1,\"Nodes\":[]}" : "[]");
        nm.put("boolValue", false); nm.put("intValue", 0); nm.put("floatValue", 0.0); ms.put(nm); return nm;
    }

    private String safeKey(String name) {
        // Example: "Max Speed!" gives "max_speed" plus "_" and the first four hex characters of a
        // random UUID, such as "max_speed_3fa2". Two nodes with the same name therefore very
        // likely get distinct keys.
        String s = name.toLowerCase().replaceAll("\\s+", "_").replaceAll("[^a-z0-9_]", "");
        return s + "_" + UUID.randomUUID().toString().substring(0, 4).toLowerCase();
    }
    private JSONObject fuzzy(String k) {
        // Picks the index key with the highest character-set Jaccard score and accepts it only at
        // 0.5 or more. Example: "adder" ({a,d,e,r}) against "add" ({a,d}) scores 2/4 = 0.5 and is
        // accepted. Only a strictly higher score replaces the best, so ties keep the first key in
        // HashMap order.
        double best = 0; JSONObject bv = null;
        for (Map.Entry<String, JSONObject> e : idx.entrySet()) { double s = jaccard(k, e.getKey()); if (s > best) { best = s; bv = e.getValue(); } }
        return best >= 0.5 ? bv : null;
    }
    /**
     * Compares sets of distinct characters, so order and repetition are ignored; "abc" and "cba"
     * score 1.0.
     */
    private double jaccard(String a, String b) {
        Set<Character> sa = new HashSet<Character>(), sb = new HashSet<Character>();
        for (char c : a.toCharArray()) sa.add(c); for (char c : b.toCharArray()) sb.add(c);
        Set<Character> inter = new HashSet<Character>(sa); inter.retainAll(sb);
        Set<Character> union = new HashSet<Character>(sa); union.addAll(sb);
        return union.isEmpty() ? 0.0 : (double) inter.size() / union.size();
    }
    private String rand(int len) {
        String c = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"; StringBuilder sb = new StringBuilder();
        // Math.random() is below 1, so the computed index always stays within the alphabet.
        for (int i = 0; i < len; i++) sb.append(c.charAt((int) (Math.random() * c.length()))); return sb.toString();
    }
    private File getCacheDirFile() {
        // The "cache_dir" preference is used when that directory exists or can be created.
        // Otherwise the app's external files directory is used, or the internal files directory
        // when external storage is unavailable.
        String cachePath = ctx.getSharedPreferences("WelleLiaPrefs", Context.MODE_PRIVATE).getString("cache_dir", null);
        if (cachePath != null) { File dir = new File(cachePath); if (dir.exists() || dir.mkdirs()) return dir; }
        File dir = ctx.getExternalFilesDir(null); if (dir == null) dir = ctx.getFilesDir(); return dir;
    }
    /**
     * Lower-cases and keeps only a to z and 0 to 9, e.g. "Add_Numbers 2" becomes "addnumbers2";
     * every idx key and lookup goes through it.
     */
    private String norm(String s) { return s.toLowerCase().replaceAll("[^a-z0-9]", ""); }
}
