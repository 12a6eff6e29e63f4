/*
 * Parse-tree node that adds nothing to SimpleNode; instances come from its constructors or the
 * static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTMacroAlternative extends SimpleNode {
    ASTMacroAlternative(int id) {
        super(id);
    }

    ASTMacroAlternative(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTMacroAlternative(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTMacroAlternative(p, id);
    }

}
