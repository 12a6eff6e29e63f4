/*
 * Parse-tree node with no behavior beyond SimpleNode; it is created through its constructors or
 * the static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTIndexTypes extends SimpleNode {
    ASTIndexTypes(int id) {
        super(id);
    }

    ASTIndexTypes(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTIndexTypes(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTIndexTypes(p, id);
    }

}
