/*
 * Parse-tree node that adds no fields or behavior to SimpleNode; it is built by its constructors
 * or the static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTLocalValueAssignment extends SimpleNode {
    ASTLocalValueAssignment(int id) {
        super(id);
    }

    ASTLocalValueAssignment(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTLocalValueAssignment(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTLocalValueAssignment(p, id);
    }

}
