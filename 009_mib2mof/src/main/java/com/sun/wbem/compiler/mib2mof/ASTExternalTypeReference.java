/*
 * Type-reference node that also stores a module name, defaulting to null. Its resolve method
 * passes the node to the SyntaxHandler, which does the actual resolution.
 */
package com.sun.wbem.compiler.mib2mof;

public class ASTExternalTypeReference extends ASTTypeReference {
    protected String moduleName = null;
    ASTExternalTypeReference(int id) {
        super(id);
    }

    ASTExternalTypeReference(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTExternalTypeReference(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTExternalTypeReference(p, id);
    }

    public void resolve(SyntaxHandler sHandler) {
        sHandler.resolveTypeRef(this);
    }

}
