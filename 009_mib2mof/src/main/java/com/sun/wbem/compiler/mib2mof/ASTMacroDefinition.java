/*
 * Parse-tree node that stores a symbol name, null by default, and otherwise only provides its
 * constructors and the static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTMacroDefinition extends SimpleNode {

    String symbolName = null;

    ASTMacroDefinition(int id) {
        super(id);
    }

    ASTMacroDefinition(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTMacroDefinition(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTMacroDefinition(p, id);
    }

}
