/*
 * Parse-tree node with no behavior beyond SimpleNode; it is built through its constructors or the
 * static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTMacroBody extends SimpleNode {
    ASTMacroBody(int id) {
        super(id);
    }

    ASTMacroBody(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTMacroBody(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTMacroBody(p, id);
    }

}
