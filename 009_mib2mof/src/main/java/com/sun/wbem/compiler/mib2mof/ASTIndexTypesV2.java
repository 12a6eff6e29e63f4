/*
 * Parse-tree node with no behavior beyond SimpleNode; instances come from its constructors or the
 * static jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTIndexTypesV2 extends SimpleNode {
    ASTIndexTypesV2(int id) {
        super(id);
    }

    ASTIndexTypesV2(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTIndexTypesV2(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTIndexTypesV2(p, id);
    }

}
