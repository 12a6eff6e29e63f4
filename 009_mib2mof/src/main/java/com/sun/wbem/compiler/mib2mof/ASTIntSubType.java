/*
 * Parse-tree node that collects enumeration entries in a Hashtable and exposes them wrapped in an
 * Enumerated object.
 */
package com.sun.wbem.compiler.mib2mof;

import java.util.Hashtable;

public class ASTIntSubType extends SimpleNode {

    protected Hashtable enum_ = new Hashtable();

    ASTIntSubType(int id) {
        super(id);
    }

    ASTIntSubType(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTIntSubType(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTIntSubType(p, id);
    }

    /**
     * Each call builds a new Enumerated around the same table instance.
     */
    public Enumerated getEnumeratedDef() {
        return new Enumerated(enum_);
    }

    /**
     * A repeated key replaces the earlier value, so the last definition wins.
     */
    public void addEnumDef(String key, String value) {
        enum_.put(key, value);
    }

}
