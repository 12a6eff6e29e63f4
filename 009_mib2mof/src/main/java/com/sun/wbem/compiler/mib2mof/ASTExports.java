/*
 * Parse-tree node that adds nothing to SimpleNode; instances come from the constructors or the
 * static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTExports extends SimpleNode {
    ASTExports(int id) {
        super(id);
    }

    ASTExports(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTExports(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTExports(p, id);
    }

}
