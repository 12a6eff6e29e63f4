/*
 * Parse-tree node that adds no fields or behavior to SimpleNode; it is made through its
 * constructors or the static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTMacroAlternativeList extends SimpleNode {
    ASTMacroAlternativeList(int id) {
        super(id);
    }

    ASTMacroAlternativeList(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTMacroAlternativeList(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTMacroAlternativeList(p, id);
    }

}
