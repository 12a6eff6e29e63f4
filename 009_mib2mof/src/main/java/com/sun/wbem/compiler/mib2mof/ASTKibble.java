/*
 * Parse-tree node that holds a name, null by default, and an int value, with no methods beyond the
 * constructors and jjtCreate factories.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTKibble extends SimpleNode {
    
    String name = null;
    int value;
    
    ASTKibble(int id) {
        super(id);
    }
    
    ASTKibble(Parser p, int id) {
        super(p, id);
    }
    
    public static Node jjtCreate(int id) {
        return new ASTKibble(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTKibble(p, id);
    }
    
}
