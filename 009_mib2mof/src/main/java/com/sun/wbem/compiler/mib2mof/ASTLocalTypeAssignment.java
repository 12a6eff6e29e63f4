/*
 * Parse-tree node that adds no fields or behavior to SimpleNode; it is created through its
 * constructors or the static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTLocalTypeAssignment extends SimpleNode {
    ASTLocalTypeAssignment(int id) {
        super(id);
    }

    ASTLocalTypeAssignment(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTLocalTypeAssignment(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTLocalTypeAssignment(p, id);
    }

}
