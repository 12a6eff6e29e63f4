/*
 * Parse-tree node with no behavior of its own beyond SimpleNode; it is built through either
 * constructor or the matching static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTEmbeddedDefinitions extends SimpleNode {
    ASTEmbeddedDefinitions(int id) {
        super(id);
    }

    ASTEmbeddedDefinitions(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTEmbeddedDefinitions(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTEmbeddedDefinitions(p, id);
    }

}
