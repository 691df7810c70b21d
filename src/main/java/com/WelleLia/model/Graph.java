/*
 * Holds a graph as plain maps: node maps, edge maps keyed from_node, from_port, to_node and
 * to_port, and variable maps. toDict returns those same three lists under the keys nodes, edges
 * and variables. nextId issues ids numbered per base name and remembers every id it has issued.
 */
package com.WelleLia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Graph {
    public List<Map<String,Object>> nodes = new ArrayList<>();
    public List<Map<String,String>> edges = new ArrayList<>();
    public List<Map<String,Object>> variables = new ArrayList<>();
    private Set<String> used = new HashSet<>();
    private Map<String,Integer> ctr = new HashMap<>();

    // Builds a unique id "<base>_<n>" from the type name, skipping ids already handed out.
    public String nextId(String typeName){
        // For example "Add Node!" becomes "addnode"; a name with no letters, digits or underscores
        // falls back to "node".
        String base = typeName.replaceAll("[^a-zA-Z0-9_]", "").toLowerCase();
        if (base.isEmpty()) base = "node";
        int i = ctr.getOrDefault(base, 0);
        String nid;
        // The loop checks only ids issued by nextId, since addNode does not record ids in used.
        do { nid = base + "_" + i++; } while (used.contains(nid));
        used.add(nid);
        ctr.put(base, i);
        return nid;
    }

    public void addNode(Map<String,Object> node){nodes.add(node);}    
    public void addEdge(String fromNode,String fromPort,String toNode,String toPort){
        Map<String,String> e = new HashMap<>();
        e.put("from_node", fromNode); e.put("from_port", fromPort);
        e.put("to_node", toNode); e.put("to_port", toPort);
        edges.add(e);
    }
    public Map<String,Object> toDict(){
        Map<String,Object> d = new HashMap<>();
        d.put("nodes", nodes); d.put("edges", edges); d.put("variables", variables);
        return d;
    }
}
