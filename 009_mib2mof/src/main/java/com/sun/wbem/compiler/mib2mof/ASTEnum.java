/*
 * Parse-tree node that stores an identifier (empty by default) and a long value, and always
 * reports itself as an enumerated type by returning true from isEnumeratedType.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTEnum extends SimpleNode {

    protected String identifier = "";
    protected long val;

    ASTEnum(int id) {
        super(id);
    }

    ASTEnum(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTEnum(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTEnum(p, id);
    }

    public boolean isEnumeratedType() {
        return true;
    }

}
