/*
 * Unit tests for DslParser.parse. They read the resulting Graph's node maps (id, type, attrs) and
 * edge maps (from_node, from_port, to_node, to_port). The checks cover name aliases, constant
 * sharing, forward references, port naming, literal types, docstrings and the undefined-variable
 * error.
 */
package com.WelleLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.WelleLia.dsl.DslParser;
import com.WelleLia.model.Graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DslParserTest {

    /**
     * Maps node id to node type, so edges, which hold only ids, can be checked by type.
     */
    private static Map<String, String> typesById(Graph g) {
        Map<String, String> m = new HashMap<>();
        for (Map<String, Object> n : g.nodes) m.put((String) n.get("id"), (String) n.get("type"));
        return m;
    }

    @Test
    public void aliasesConstantsAndForwardReferences() {
        // math.ABS and pow are aliases that must resolve to Positive and Power. The literal 2
        // appears twice yet must yield one Constant node.
        Graph g = new DslParser().parse("x = math.ABS(a)\ny = pow(a, 2)\nz = Add(2, y)\na = Input(name=\"in\")\n");
        Map<String, String> types = typesById(g);
        assertTrue(types.containsValue("Positive"));
        assertTrue(types.containsValue("Power"));
        long constants = types.values().stream().filter("Constant"::equals).count();
        assertEquals("the constant 2 is one node", 1, constants);
        // a is used before it is defined: both uses resolve to the Input node
        int fromInput = 0;
        for (Map<String, String> e : g.edges) if ("Input".equals(types.get(e.get("from_node")))) fromInput++;
        // Two edges leave the Input node: a feeds x through ABS and y through pow, even though a
        // is assigned on the last line.
        assertEquals(2, fromInput);
    }

    @Test
    public void keywordPortsPositionalPortsAndOutputSubscripts() {
        Graph g = new DslParser().parse("a = Input()\nc = Clamp(Value=a, Min=0, Max=Random(1, 5)[\"Result\"])\n");
        Map<String, String> types = typesById(g);
        Map<String, String> ports = new HashMap<>();
        for (Map<String, String> e : g.edges) {
            // Keys read as "FromType>ToType.port", with the source port as value.
            // "Random>Clamp.Max" maps to "Result" from the subscript, an unsubscripted source
            // gives "__auto__", and the second positional argument lands on port "_1".
            ports.put(types.get(e.get("from_node")) + ">" + types.get(e.get("to_node")) + "." + e.get("to_port"), e.get("from_port"));
        }
        assertEquals("__auto__", ports.get("Input>Clamp.Value"));
        assertEquals("Result", ports.get("Random>Clamp.Max"));
        assertEquals("__auto__", ports.get("Constant>Random._1"));
    }

    @Test
    public void bareKeywordCallsAreCallsAndDocstringBodiesAreSkipped() {
        // The triple-quoted block hides the Foo line, so only Input and Output become nodes. The
        // "=" inside "out=1" must not make the Output line an assignment.
        Graph g = new DslParser().parse("\"\"\"\nx = Foo(1)\n\"\"\"\na = Input()\nOutput(a, name=\"out=1\")\n");
        assertEquals(2, g.nodes.size());
        Map<String, Object> out = g.nodes.get(1);
        assertEquals("Output", out.get("type"));
        assertEquals("out=1", ((Map<?, ?>) out.get("attrs")).get("name"));
    }

    @Test
    public void literalArgumentsKeepTheirTypeAndKeyValueBracketsDefineAVariable() {
        Graph g = new DslParser().parse("s = Add(1, \"1\")\nt = Add(\"f(x=1)\", True)\nu = Add([Key=\"n\", Value=2], 3)\n");
        List<Object> constants = new ArrayList<>();
        String variable = null;
        for (Map<String, Object> n : g.nodes) {
            Map<?, ?> attrs = (Map<?, ?>) n.get("attrs");
            if ("Constant".equals(n.get("type"))) constants.add(attrs.get("value"));
            if ("Variable".equals(n.get("type"))) variable = attrs.get("name") + "=" + attrs.get("value") + ">" + n.get("id");
        }
        // Equal-looking literals stay apart by type: 1 and "1" are two constants, "f(x=1)" stays a
        // string, and True becomes Boolean.TRUE. The 2 inside the brackets becomes the Variable's
        // value, not a constant.
        assertEquals(Arrays.asList(1, "1", "f(x=1)", Boolean.TRUE, 3), constants);
        assertTrue(variable, variable.startsWith("n=2>"));
        // "n=2>" is four characters, so the rest is the Variable node's id, which must be the
        // source of at least one edge.
        String varId = variable.substring(4);
        assertTrue(g.edges.stream().anyMatch(e -> varId.equals(e.get("from_node"))));
    }

    @Test
    public void undefinedVariableIsRejected() {
        try {
            new DslParser().parse("x = Add(nothing, 1)");
            fail();
        } catch (RuntimeException e) {
            assertEquals("引用了未定义变量 'nothing'", e.getMessage());
        }
    }
}
