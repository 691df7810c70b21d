/*
 * Turns Python-like script text into a Graph of typed nodes and port-to-port edges. parse strips
 * comment and docstring lines, then walks the remaining lines once. In that walk it emits a node
 * for each call, constant literal and bracketed or dictionary variable definition, and adds edges
 * whose source node is already known. References to names not yet bound are queued and resolved in
 * a second pass, so a name may be used above the line that defines it. A final pass writes each
 * node's output port list from the ports actually used as edge sources. All passes share the
 * instance's maps, which every parse call clears first.
 */
package com.WelleLia.dsl;

import com.WelleLia.model.Graph;
import com.WelleLia.model.ValueRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DSL 解析器 — 将类 Python 示意代码解析为 Graph 对象。
 * <ul>
 *   <li>Constant 节点复用：相同常量只创建一次节点</li>
 *   <li>static TYPE_ALIAS 避免每次调用时重建</li>
 * </ul>
 */
public class DslParser {

    // 静态类型别名映射（只构建一次）
    private static final Map<String, String> TYPE_ALIAS;
    static {
        // Keys are lower case and canonicalTypeName lowercases a name before lookup, so ABS, Abs
        // and abs all map to Positive. Several spellings share one type, e.g. ceil and ceiling
        // both give Ceiling.
        TYPE_ALIAS = new HashMap<>();
        TYPE_ALIAS.put("abs", "Positive");
        TYPE_ALIAS.put("positive", "Positive");
        TYPE_ALIAS.put("sqrt", "Sqrt");
        TYPE_ALIAS.put("ceil", "Ceiling");
        TYPE_ALIAS.put("ceiling", "Ceiling");
        TYPE_ALIAS.put("pow", "Power");
        TYPE_ALIAS.put("power", "Power");
        TYPE_ALIAS.put("exp", "Exponent");
        TYPE_ALIAS.put("exponent", "Exponent");
        TYPE_ALIAS.put("log", "Logarithm");
        TYPE_ALIAS.put("logarithm", "Logarithm");
        TYPE_ALIAS.put("random", "Random");
        TYPE_ALIAS.put("remainder", "Remainder");
        TYPE_ALIAS.put("round", "Round");
        TYPE_ALIAS.put("floor", "Floor");
        TYPE_ALIAS.put("clamp", "Clamp");
        TYPE_ALIAS.put("clamp01", "Clamp01");
        TYPE_ALIAS.put("inverse", "Inverse");
        TYPE_ALIAS.put("sign", "Sign");
        TYPE_ALIAS.put("add", "Add");
        TYPE_ALIAS.put("subtract", "Subtract");
        TYPE_ALIAS.put("multiply", "Multiply");
        TYPE_ALIAS.put("divide", "Divide");
        TYPE_ALIAS.put("negate", "Negate");
        TYPE_ALIAS.put("average", "Average");
        TYPE_ALIAS.put("max", "Max");
        TYPE_ALIAS.put("min", "Min");
        TYPE_ALIAS.put("square", "Square");
        TYPE_ALIAS.put("and", "AND");
        TYPE_ALIAS.put("or", "OR");
        TYPE_ALIAS.put("not", "NOT");
        TYPE_ALIAS.put("greater", "Greater");
        TYPE_ALIAS.put("less", "Less");
        TYPE_ALIAS.put("equal", "Equal");
    }

    /**
     * Graph under construction; replaced by each parse call and returned at its end.
     */
    private Graph g;
    /**
     * Script variable name to the node id it stands for. Bindings are only added when absent, so
     * the first assignment to a name wins and later ones leave it pointing at the earlier node.
     */
    private Map<String, String> var2node = new HashMap<>();
    /**
     * Node id to an empty input list, created for every call and constant node; the node record's
     * own inputs list is built separately in emitCall.
     */
    private Map<String, List<String>> inputsSeen = new HashMap<>();
    /**
     * Node id to the set of port names that have served as an edge source; finalizeOutputs turns
     * each set into that node's outputs list.
     */
    private Map<String, Set<String>> outputsSeen = new HashMap<>();
    /**
     * Deferred edges as {upstream variable, upstream port, target node id, target port}, added
     * when a reference names a variable not bound yet and drained by resolveUnresolved.
     */
    private List<String[]> unresolved = new ArrayList<>();
    /**
     * Alias name to {upstream name, port}, recorded when an assignment's right side is a name not
     * bound to a node; lookups through an alias follow the upstream instead.
     */
    private Map<String, String[]> aliasOutputs = new HashMap<>();
    /** 常量节点缓存：同值的 Constant 节点只创建一次 */
    private Map<String, String> constantCache = new HashMap<>();

    // ======================= 主入口 =======================

    public Graph parse(String code) {
        // Every parse starts from empty state, so one instance can parse many scripts in turn, but
        // calls sharing an instance must not overlap.
        g = new Graph();
        var2node.clear();
        inputsSeen.clear();
        outputsSeen.clear();
        unresolved.clear();
        aliasOutputs.clear();
        constantCache.clear();

        // 去除注释行
        String[] lines = code.split("\n");
        StringBuilder processed = new StringBuilder();
        boolean inDocstring = false;
        for (String line : lines) {
            String trimmed = line.trim();
            // Lines that begin with # are dropped, and so is a docstring, from the line that opens
            // it with three double quotes to the line that closes it.
            if (inDocstring) { inDocstring = !trimmed.contains("\"\"\""); continue; }
            // A line of just three quotes (length 3) opens a block that runs to the next line
            // containing three quotes. A line such as """text""" (length 10), or six quotes alone
            // (length 6), ends with three quotes and so opens and closes on the same line.
            if (trimmed.startsWith("\"\"\"")) inDocstring = trimmed.length() < 6 || !trimmed.endsWith("\"\"\"");
            if (trimmed.startsWith("#") || trimmed.startsWith("\"\"\"")) continue;
            // Kept lines keep their indentation; parseStatements trims them.
            processed.append(line).append("\n");
        }
        // Order matters: deferred references resolve only once every statement has bound its
        // names, and outputs are finalized after all edges, deferred ones included, exist.
        parseStatements(processed.toString());
        resolveUnresolved();
        finalizeOutputs();
        return g;
    }

    // =================== 第一轮：发射节点 ====================

    private void parseStatements(String code) {
        // Each physical line is one statement. A call spread over several lines is not joined, so
        // its first line has an unbalanced parenthesis and emitCall yields no node for it.
        for (String line : code.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A line is an assignment when its first '=' comes before any '('. A bare call with
            // keyword arguments, or with an '=' inside a string argument, is an expression.
            int eqPos = line.indexOf("="), parenPos = line.indexOf("(");
            // Example: y = f(a) has '=' at 2 and '(' at 5, so it is an assignment; f(x=1) has '('
            // at 1 before '=' at 3, so it is an expression. Lines with neither '=' nor '(' are
            // skipped.
            if (eqPos >= 0 && (parenPos < 0 || eqPos < parenPos)) {
                parseAssignment(line);
            } else if (line.contains("(")) {
                parseExpression(line);
            }
        }
    }

    private void parseAssignment(String line) {
        int eqPos = line.indexOf("=");
        String varName = line.substring(0, eqPos).trim();
        String rest = line.substring(eqPos + 1).trim();

        if (varName.contains("[") || varName.contains(".")) {
            return;  // 忽略下标/字段赋值
        }

        // Variable/常量字典字面量（包含 Key / Value）
        if (rest.startsWith("{") && rest.endsWith("}")) {
            try {
                // org.json reads single- and double-quoted strings alike, so an apostrophe inside
                // a double-quoted value stays as written.
                JSONObject lit = new JSONObject(rest);
                if (lit.has("Key") && lit.has("Value")) {
                    registerVariableDef(lit, varName);
                    return;
                }
            } catch (Exception ignored) {}
        }

        // A right side holding '(' and not opening with a quote is a call. Its node is emitted
        // either way, but its id is bound to the name only if the name is still unbound.
        if (rest.contains("(") && !rest.startsWith("\"") && !rest.startsWith("'")) {
            String nid = emitCall(rest);
            if (nid != null && !var2node.containsKey(varName)) {
                var2node.put(varName, nid);
            }
        } else {
            // A literal goes through the Constant cache, so a = 1 and b = 1 bind both names to one
            // node.
            Object lit = parseLiteral(rest);
            if (lit != null) {
                String nid = emitConstantNode(lit);
                if (!var2node.containsKey(varName)) {
                    var2node.put(varName, nid);
                }
            } else {
                // Anything else is read as a name. A name already bound to a node is bound again
                // under the new name. An unbound one makes an alias: y = x before x exists records
                // y as {x, __auto__}, so later uses of y follow x.
                ValueRef ref = valueRefForName(rest);
                if (ref.kind.equals("node")) {
                    if (!var2node.containsKey(varName)) {
                        var2node.put(varName, ref.value);
                    }
                } else {
                    // var 别名
                    aliasOutputs.put(varName, new String[]{ref.value, ref.port});
                    // When the upstream is already bound, the alias also gets a direct binding;
                    // otherwise it resolves only through aliasOutputs.
                    if (ref.value != null && var2node.containsKey(ref.value) && !var2node.containsKey(varName)) {
                        var2node.put(varName, var2node.get(ref.value));
                    }
                }
            }
        }
    }

    private void parseExpression(String line) {
        // A statement that is a whole dictionary with Key and Value only records a variable
        // definition; with no alias name given, no Variable node is made.
        if (line.startsWith("{") && line.endsWith("}")) {
            try {
                JSONObject lit = new JSONObject(line);
                if (lit.has("Key") && lit.has("Value")) {
                    registerVariableDef(lit, null);
                    return;
                }
            } catch (Exception ignored) {}
        }
        if (line.contains("(")) {
            emitCall(line);
        }
    }

    /**
     * Records the definition in g.variables with every value turned into its string form, e.g.
     * Value 3 is stored as "3". A Variable node is added only when an alias is given and not yet
     * bound. Its attrs keep the original typed Value and DataType, and its name and label use Key,
     * falling back to the alias text when Key is absent.
     */
    private void registerVariableDef(JSONObject lit, String aliasVar) {
        Map<String, Object> variable = new HashMap<>();
        Iterator<String> keys = lit.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            try { 
                variable.put(k, lit.get(k).toString()); 
            } catch (Exception ignored) {}
        }
        g.variables.add(variable);

        String varKey = lit.optString("Key", aliasVar != null ? aliasVar : "var");
        if (aliasVar != null && !var2node.containsKey(aliasVar)) {
            String nid = g.nextId("Variable");
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("name", varKey);
            try { 
                if (lit.has("Value")) attrs.put("value", lit.get("Value")); 
                if (lit.has("DataType")) attrs.put("data_type", lit.get("DataType")); 
            } catch (Exception ignored) {}

            Map<String, Object> nodeRec = new HashMap<>();
            nodeRec.put("id", nid);
            nodeRec.put("type", "Variable");
            nodeRec.put("label", varKey);
            nodeRec.put("attrs", attrs);
            nodeRec.put("inputs", new ArrayList<>());
            nodeRec.put("outputs", new ArrayList<>());
            g.addNode(nodeRec);
            // Binding the alias lets deferred references to it resolve to this node, including
            // bracketed definitions keyed by their full text.
            var2node.put(aliasVar, nid);
        }
    }

    // --- 发射调用节点（处理嵌套括号） ---
    private String emitCall(String expr) {
        // Takes text that starts with a call, name(args); any text after the matching close paren
        // is ignored here.
        int parenIdx = expr.indexOf("(");
        String funcName = expr.substring(0, parenIdx).trim();
        
        // 找到匹配的后括号（处理嵌套）
        String argsStr = expr.substring(parenIdx + 1);
        // The scan counts all three bracket kinds together and skips quoted text. In f(g(1), "a)")
        // the ')' inside the string is not counted, and the paren after it ends the call. A string
        // runs to the next quote of the same kind.
        int depth = 1;
        int endIdx = -1;
        boolean inString = false;
        char stringChar = '\0';
        
        for (int i = 0; i < argsStr.length(); i++) {
            char c = argsStr.charAt(i);
            if (inString) {
                if (c == stringChar) {
                    inString = false;
                }
            } else if (c == '"' || c == '\'') {
                inString = true;
                stringChar = c;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
                if (depth == 0) {
                    endIdx = i;
                    break;
                }
            }
        }
        
        // Unbalanced text yields no node and no edges; callers treat null as nothing emitted.
        if (endIdx < 0) return null;
        
        String argsContent = argsStr.substring(0, endIdx).trim();

        String canonicalName = canonicalTypeName(funcName);

        Map<String, Object> attrs = new HashMap<>();
        Map<String, String> conns = new HashMap<>();
        String fixedId = null, label = null;
        List<String> positionalArgs = new ArrayList<>();

        if (!argsContent.isEmpty()) {
            String[] parts = splitArgs(argsContent);
            for (String part : parts) {
                part = part.trim();
                // attrs= adds its entries to the attribute map, so in f(name="a", attrs={...}) the
                // name is kept unless attrs itself sets one.
                if (part.startsWith("attrs=")) {
                    String jsonStr = part.substring(6).trim();
                    attrs.putAll(parseJsonAttrs(jsonStr));
                } else if (part.startsWith("id=")) {
                    // id= asks for a fixed node id, subject to the clash check below.
                    fixedId = extractStringValue(part.substring(3));
                } else if (part.startsWith("label=")) {
                    label = extractStringValue(part.substring(6));
                } else if (part.matches("(?s)\\w+\\s*=.*")) {
                    // Only a name followed by '=' makes a keyword; an '=' inside a string or
                    // bracket literal leaves the argument positional.
                    int eqPos = part.indexOf("=");
                    String key = part.substring(0, eqPos).trim();
                    String val = part.substring(eqPos + 1).trim();
                    // name, data_type and datatype become attributes with quotes stripped. Every
                    // other keyword names an input port whose value is an expression: Add(a=x,
                    // b=2) wires x to port a and a Constant 2 to port b.
                    if (key.equals("name") || key.equals("data_type") || key.equals("datatype")) {
                        attrs.put(key, extractStringValue(val));
                    } else {
                        conns.put(key, val);
                    }
                } else {
                    positionalArgs.add(part);
                }
            }
        }

        // 为位置参数创建连接
        for (int pi = 0; pi < positionalArgs.size(); pi++) {
            // Positional arguments become ports _0, _1 and so on, in order. They are written after
            // the keywords, so a keyword literally named _0 is replaced by the first positional
            // argument.
            conns.put("_" + pi, positionalArgs.get(pi));
        }

        // A requested id already used by a node is replaced by a generated one without notice; the
        // final id is known only from the return value.
        String nid = (fixedId != null) ? fixedId : g.nextId(canonicalName);
        if (fixedId != null) {
            // 检查 ID 是否已存在
            boolean exists = false;
            for (Map<String, Object> n : g.nodes) {
                if (nid.equals(n.get("id"))) {
                    exists = true;
                    break;
                }
            }
            if (exists) nid = g.nextId(canonicalName);
        }

        inputsSeen.putIfAbsent(nid, new ArrayList<>());
        outputsSeen.putIfAbsent(nid, new HashSet<>());

        Map<String, Object> nodeRec = new HashMap<>();
        nodeRec.put("id", nid);
        nodeRec.put("type", canonicalName);
        nodeRec.put("label", (label != null) ? label : autoLabel(canonicalName, attrs));
        nodeRec.put("attrs", attrs);
        nodeRec.put("inputs", new ArrayList<>());
        nodeRec.put("outputs", new ArrayList<>());
        // The node is added before its arguments are emitted as references.
        g.addNode(nodeRec);

        List<String> seenInputs = new ArrayList<>();
        // Ports are visited in HashMap order, not argument order. Both the order in which nested
        // argument nodes are emitted and the order of the inputs list follow that iteration.
        for (Map.Entry<String, String> entry : conns.entrySet()) {
            String portName = entry.getKey();
            String refExpr = entry.getValue();
            // A None argument declares the input port without any edge.
            if (refExpr.equals("None")) {
                seenInputs.add(portName);
                continue;
            }
            ValueRef ref = emitExprAsRef(refExpr);
            addEdgeFromRef(ref, nid, portName);
            seenInputs.add(portName);
        }

        List<Map<String, String>> inputList = new ArrayList<>();
        // Every visited port, None included, is listed with an empty type, replacing the empty
        // list stored above.
        for (String p : seenInputs) {
            Map<String, String> inp = new HashMap<>();
            inp.put("name", p);
            inp.put("type", "");
            inputList.add(inp);
        }
        nodeRec.put("inputs", inputList);
        return nid;
    }

    // ======================= 端点解析 =======================

    private ValueRef emitExprAsRef(String expr) {
        // Turns one argument expression into a reference: a node reference when its source node
        // exists now, or a var reference to resolve later. Checks run in a fixed order: bracket
        // literal, call, subscript, plain literal, then name.
        expr = expr.trim();

        // 1. 方括号字面量
        if (expr.startsWith("[") && expr.endsWith("]")) {
            // [Key="k", Value=1] registers a variable keyed by the full bracket text and resolves,
            // in the second pass, to the Variable node made for it. Only the first comma-separated
            // piece decides whether this form applies.
            String inner = expr.substring(1, expr.length() - 1).trim();
            if (inner.contains("=")) {
                String[] parts = inner.split(",", 2);
                String first = parts[0].trim();
                if (first.contains("=")) {
                    String[] kv = first.split("=", 2);
                    String key = kv[0].trim();
                    // Bracketed key/value forms define a variable bound to the whole bracket text,
                    // and are returned as a deferred reference to that name.
                    if (key.equals("Key") || key.equals("GateDataType") || key.equals("Value")) {
                        // 键值形式的字面量：作为 var ref 返回，延迟解析
                        JSONObject kvLit = new JSONObject();
                        // Each piece is split at its first '='. Values that parse as literals keep
                        // their type, others keep their trimmed text, and pieces without '=' are
                        // skipped.
                        for (String kvPart : splitArgs(inner)) {
                            String[] kvPair = kvPart.split("=", 2);
                            if (kvPair.length < 2) continue;
                            Object kvVal = parseLiteral(kvPair[1]);
                            try { kvLit.put(kvPair[0].trim(), kvVal != null ? kvVal : kvPair[1].trim()); } catch (Exception ignored) {}
                        }
                        registerVariableDef(kvLit, expr);
                        return new ValueRef("var", expr, "__auto__");
                    }
                }
            }
            // 数组字面量 [1, 2] → Constant 节点
            if (inner.startsWith("\"") || inner.matches("-?\\d+\\.?\\d*")) {
                Object lit = parseLiteral(expr);
                if (lit != null) {
                    String nid = emitConstantNode(lit);
                    return new ValueRef("node", nid, "__auto__");
                }
            }
            // 嵌套JSON字面量
            try {
                // Single quotes become double quotes first, so ['a', 'b'] yields the array
                // ["a","b"]. If parsing fails, the expression falls through to the later checks.
                JSONArray arr = new JSONArray(inner.replaceAll("'", "\""));
                String nid = emitConstantNode(arr);
                return new ValueRef("node", nid, "__auto__");
            } catch (Exception ignored) {}
        }

        // A quoted string is a literal even when it holds brackets.
        boolean quoted = (expr.startsWith("\"") && expr.endsWith("\"")) || (expr.startsWith("'") && expr.endsWith("'"));
        // 2. 嵌套调用 → 发射节点，返回 ref
        if (!quoted && expr.contains("(")) {
            int parenIdx = expr.indexOf("(");
            String beforeParen = expr.substring(0, parenIdx).trim();

            // 如果括号前有 [，说明是下标访问
            if (beforeParen.contains("[")) {
                return parseSubscript(expr);
            }

            // 手动匹配括号以处理嵌套
            int depth = 1;
            boolean inString = false;
            char stringChar = '\0';
            int endIdx = -1;
            String afterParen = expr.substring(parenIdx + 1);
            for (int i = 0; i < afterParen.length(); i++) {
                char c = afterParen.charAt(i);
                if (inString) {
                    if (c == stringChar) inString = false;
                } else if (c == '"' || c == '\'') {
                    inString = true;
                    stringChar = c;
                } else if (c == '(' || c == '[' || c == '{') {
                    depth++;
                } else if (c == ')' || c == ']' || c == '}') {
                    depth--;
                    if (depth == 0) {
                        endIdx = parenIdx + 1 + i;
                        break;
                    }
                }
            }
            // A found match gives endIdx of at least parenIdx + 1, so > 0 means the call closed.
            if (endIdx > 0) {
                // 尝试发射调用
                String callPart = expr.substring(0, endIdx + 1).trim();
                String nid = emitCall(callPart);
                if (nid != null) {
                    // 检查后面是否有下标
                    String afterCall = expr.substring(endIdx + 1).trim();
                    // A subscript right after the call selects the output port: substring(s, 0,
                    // 3)["Result"] gives this node's port Result. Double quotes are removed from
                    // the key, and text after the first ']' is ignored.
                    if (afterCall.startsWith("[")) {
                        int closeBracket = afterCall.indexOf("]");
                        if (closeBracket > 0) {
                            String portName = afterCall.substring(1, closeBracket).trim().replaceAll("\"", "");
                            return new ValueRef("node", nid, portName);
                        }
                    }
                    // Without a subscript the reference uses port __auto__, which finalizeOutputs
                    // then lists as the output name.
                    return new ValueRef("node", nid, "__auto__");
                }
            }
        }

        // 3. 下标访问（如 var_name["port"]）
        if (!quoted && expr.contains("[")) {
            return parseSubscript(expr);
        }

        // 4. 字面量（数字、字符串等） → Constant 节点
        Object lit = parseLiteral(expr);
        if (lit != null) {
            String nid = emitConstantNode(lit);
            return new ValueRef("node", nid, "__auto__");
        }

        // 5. 变量名
        return valueRefForName(expr);
    }

    /** 解析下标访问如 variable("FJN")["Value"], substring(...)["Result"] */
    private ValueRef parseSubscript(String expr) {
        // The name is the text before the first '[' and the port is the text between the first '['
        // and first ']'. Lookup follows valueRefForName, but the subscript port replaces an
        // alias's stored port: after y = x with x unbound, y["Out"] becomes a deferred reference
        // to x, port Out.
        int bracketIdx = expr.indexOf("[");
        String varName = expr.substring(0, bracketIdx).trim();
        // 提取端口名（去除引号）
        String portExpr = expr.substring(bracketIdx + 1, expr.indexOf("]")).trim().replaceAll("\"", "");

        if (aliasOutputs.containsKey(varName)) {
            String[] up = aliasOutputs.get(varName);
            if (up[0] != null && var2node.containsKey(up[0])) {
                return new ValueRef("node", var2node.get(up[0]), portExpr);
            }
            return new ValueRef("var", up[0], portExpr);
        }
        if (var2node.containsKey(varName)) {
            return new ValueRef("node", var2node.get(varName), portExpr);
        }
        return new ValueRef("var", varName, portExpr);
    }

    /** 通过变量名获取端点引用 */
    private ValueRef valueRefForName(String name) {
        // Aliases are checked before direct bindings and carry their recorded port. A name bound
        // nowhere yields a var reference; if that ends up as a deferred edge, it must be bound by
        // the end of the script or resolveUnresolved throws.
        if (aliasOutputs.containsKey(name)) {
            String[] up = aliasOutputs.get(name);
            if (up[0] != null && var2node.containsKey(up[0])) {
                return new ValueRef("node", var2node.get(up[0]), up[1]);
            }
            return new ValueRef("var", up[0], up[1]);
        }
        if (var2node.containsKey(name)) {
            return new ValueRef("node", var2node.get(name), "__auto__");
        }
        return new ValueRef("var", name, "__auto__");  // 尚未定义的变量 — 延迟解析
    }

    // ======================= 边连接 =======================

    private void addEdgeFromRef(ValueRef ref, String toNid, String toPort) {
        // Node references become edges at once, and their source port is recorded so the source
        // node lists it as an output.
        if (ref.kind.equals("node")) {
            g.addEdge(ref.value, ref.port, toNid, toPort);
            outputsSeen.computeIfAbsent(ref.value, k -> new HashSet<>()).add(ref.port);
        } else {
            // var 延迟解析列表
            unresolved.add(new String[]{ref.value, ref.port, toNid, toPort});
        }
    }

    /**
     * Runs after every statement, so a variable used above its definition still connects. The
     * first name still unbound throws a RuntimeException naming it; edges added before that stay
     * in g, but parse returns no graph.
     */
    private void resolveUnresolved() {
        for (String[] item : unresolved) {
            String upVar = item[0], upPort = item[1], toNid = item[2], toPort = item[3];
            if (!var2node.containsKey(upVar)) {
                throw new RuntimeException("引用了未定义变量 '" + upVar + "'");
            }
            String upNid = var2node.get(upVar);
            g.addEdge(upNid, upPort, toNid, toPort);
            outputsSeen.computeIfAbsent(upNid, k -> new HashSet<>()).add(upPort);
        }
        unresolved.clear();
    }

    // ======================= 输出端口最终化 =======================

    private void finalizeOutputs() {
        // 构建 nid -> node map
        Map<String, Map<String, Object>> nid2rec = new HashMap<>();
        // Nodes never used as an edge source keep the empty outputs list set when they were added.
        for (Map<String, Object> n : g.nodes) {
            nid2rec.put((String) n.get("id"), n);
        }
        for (Map.Entry<String, Set<String>> entry : outputsSeen.entrySet()) {
            String nid = entry.getKey();
            Set<String> outs = entry.getValue();
            Map<String, Object> rec = nid2rec.get(nid);
            if (rec != null) {
                List<Map<String, String>> outList = new ArrayList<>();
                // 排序以保证确定性输出
                List<String> sorted = new ArrayList<>(outs);
                // Natural String order puts uppercase letters before '_' and lowercase letters
                // after it, so {value, __auto__, Result} sorts to Result, __auto__, value.
                Collections.sort(sorted);
                for (String p : sorted) {
                    Map<String, String> o = new HashMap<>();
                    o.put("name", p);
                    o.put("type", "");
                    outList.add(o);
                }
                rec.put("outputs", outList);
            }
        }
    }

    // ======================= 辅助函数 =======================

    private String emitConstantNode(Object lit) {
        // 复用相同值的 Constant 节点（按类型名 + lit.toString() 作 key，1 与 "1" 各有一个节点）
        String cacheKey = lit.getClass().getName() + ":" + lit;
        // Integer 1 and Double 1.0 also get separate nodes, since their keys are
        // java.lang.Integer:1 and java.lang.Double:1.0.
        if (constantCache.containsKey(cacheKey)) {
            String existing = constantCache.get(cacheKey);
            // 确认节点确实存在（未被清空）
            for (Map<String, Object> n : g.nodes) {
                if (existing.equals(n.get("id"))) {
                    return existing;
                }
            }
        }

        String nid = g.nextId("Constant");
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("value", lit);
        Map<String, Object> nodeRec = new HashMap<>();
        nodeRec.put("id", nid);
        nodeRec.put("type", "Constant");
        nodeRec.put("label", autoLabel("Constant", attrs));
        nodeRec.put("attrs", attrs);
        nodeRec.put("inputs", new ArrayList<>());
        nodeRec.put("outputs", new ArrayList<>());
        g.addNode(nodeRec);
        inputsSeen.putIfAbsent(nid, new ArrayList<>());
        outputsSeen.putIfAbsent(nid, new HashSet<>());
        constantCache.put(cacheKey, nid);
        return nid;
    }

    /**
     * Drops any dotted prefix and looks up the lower-cased rest, so m.POW gives Power. Names not
     * in TYPE_ALIAS keep their original case, so ops.MyOp gives MyOp.
     */
    private String canonicalTypeName(String name) {
        String raw = name.trim();
        if (raw.contains(".")) raw = raw.substring(raw.lastIndexOf(".") + 1).trim();
        String key = raw.toLowerCase();
        String result = TYPE_ALIAS.get(key);
        return (result != null) ? result : raw;
    }

    /**
     * Constants show up to 18 characters of the value, with newlines turned to spaces and an
     * ellipsis when cut; a 25-character string shows its first 18 characters then …. Input and
     * Output, matched case-insensitively, show a non-empty name attribute. All other types, and a
     * missing name, show the type name.
     */
    private String autoLabel(String typeName, Map<String, Object> attrs) {
        String t = (typeName != null) ? typeName.toUpperCase() : "";
        if (t.startsWith("CONSTANT")) {
            Object vObj = attrs.getOrDefault("value", "");
            String v = (vObj != null) ? vObj.toString() : "";
            String s = v.replace("\n", " ").trim();
            String tail = s.length() > 18 ? "…" : "";
            String shortVal = s.length() > 18 ? s.substring(0, 18) : s;
            return "Const " + shortVal + tail;
        } else if (t.equals("INPUT") || t.equals("OUTPUT")) {
            Object nObj = attrs.get("name");
            String n = (nObj != null) ? nObj.toString() : null;
            return (n != null && !n.isEmpty()) ? n : typeName;
        } else {
            return typeName != null ? typeName : "node";
        }
    }

    /** 尝试解析字面量，返回 Double/Integer/String/JSONObject/JSONArray/null */
    private Object parseLiteral(String expr) {
        // null is the not-a-literal answer, so None and null never become Constants here. Booleans
        // accept both Python and JSON spellings. Quoted strings lose only their outer quotes;
        // escape sequences inside are kept as written.
        String s = expr.trim();
        if (s.equals("None") || s.equals("null")) return null;
        if (s.equals("True") || s.equals("true")) return Boolean.TRUE;
        if (s.equals("False") || s.equals("false")) return Boolean.FALSE;
        try {
            // Forms like "1." or ".5" match neither pattern. An integer beyond int range is read
            // as a long; one beyond long range throws, is caught, and ends as null.
            if (s.matches("-?\\d+\\.\\d+")) return Double.parseDouble(s);
            if (s.matches("-?\\d+")) try { return Integer.parseInt(s); } catch (NumberFormatException e) { return Long.parseLong(s); }
        } catch (Exception ignored) {}
        // 字符串：去除引号
        if (s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
        if (s.startsWith("'") && s.endsWith("'")) return s.substring(1, s.length() - 1);
        // JSON 字面量
        if (s.startsWith("{") && s.endsWith("}")) {
            // JSON objects and arrays are tried last, after the number and string checks.
            try { return new JSONObject(s); } catch (Exception ignored) {}
        }
        if (s.startsWith("[") && s.endsWith("]")) {
            try { return new JSONArray(s); } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Anything other than one well-formed object yields an empty map without error, so a malformed
     * attrs= argument adds no attributes. Nested values stay as org.json objects.
     */
    private Map<String, Object> parseJsonAttrs(String jsonStr) {
        Map<String, Object> result = new HashMap<>();
        try {
            // org.json 同时接受单引号与双引号字符串
            // 只接受 {...} 对象
            if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
                JSONObject obj = new JSONObject(jsonStr);
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object val = obj.get(key);
                    result.put(key, val);
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Strips one pair of matching outer quotes. Unquoted text such as name=foo comes back as foo
     * unchanged and is not looked up as a variable.
     */
    private String extractStringValue(String expr) {
        String s = expr.trim();
        if (s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
        if (s.startsWith("'") && s.endsWith("'")) return s.substring(1, s.length() - 1);
        return s;
    }

    /** 手动分割括号内的参数，处理嵌套 */
    private String[] splitArgs(String args) {
        // Splits only at commas outside brackets and quotes, keeping quotes and trimming each
        // piece. f(a, b), 'x,y', [1,2] gives three pieces: f(a, b), 'x,y' and [1,2].
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        boolean inString = false;
        char stringChar = '\0';

        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);

            if (inString) {
                current.append(c);
                if (c == stringChar) inString = false;
            } else if (c == '"' || c == '\'') {
                current.append(c);
                inString = true;
                stringChar = c;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
                current.append(c);
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
                current.append(c);
            } else if (c == ',' && depth == 0) {
                parts.add(current.toString().trim());
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }
        // A trailing comma leaves an empty builder, so no empty last piece is added; a comma
        // followed only by spaces does add an empty piece.
        if (current.length() > 0) {
            parts.add(current.toString().trim());
        }
        return parts.toArray(new String[0]);
    }
}
