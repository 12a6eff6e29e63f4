/*
 * Parse-tree node with no behavior beyond SimpleNode; it is created through its constructors or
 * the static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTMacroType extends SimpleNode {
    ASTMacroType(int id) {
        super(id);
    }

    ASTMacroType(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTMacroType(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTMacroType(p, id);
    }

}
