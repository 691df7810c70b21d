/*
 * Holds one value reference as three public strings: kind, value, port.
 */
package com.WelleLia.model;

public class ValueRef {
    public String kind; public String value; public String port;
    public ValueRef(String kind,String value,String port){this.kind=kind;this.value=value;this.port=port;}
}
