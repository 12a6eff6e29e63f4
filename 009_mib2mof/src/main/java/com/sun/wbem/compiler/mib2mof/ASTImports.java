/*
 * Parse-tree node that adds nothing to SimpleNode; it is built through the constructors or the
 * static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTImports extends SimpleNode {
    ASTImports(int id) {
        super(id);
    }

    ASTImports(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTImports(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTImports(p, id);
    }

}
