/*
 * Parse-tree node that keeps an integer index type, returned as stored by getIndexType, and can
 * pull the augmented identifier's name out of its subtree.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTIndexParts extends SimpleNode {
    int type;

    ASTIndexParts(int id) {
        super(id);
    }

    ASTIndexParts(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTIndexParts(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTIndexParts(p, id);
    }

    public String getAugmentIdentifier() {
        // Expects a child of type 28 whose first child is an ASTDefinedValue wrapping an
        // ASTIdentifier; any other shape fails with a cast or null error.
        ASTValue value = (ASTValue)getChildOfType(28);
	ASTDefinedValue defValue = (ASTDefinedValue) (value.jjtGetChild(0));
	ASTIdentifier id = (ASTIdentifier)(defValue.jjtGetChild(0));
	return id.getName();
    }

    public int getIndexType(){
	return type;
    }

}
