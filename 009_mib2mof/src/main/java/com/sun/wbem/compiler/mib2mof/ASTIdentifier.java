/*
 * Parse-tree node for a name that can be bound to another node, its resolver, which is set through
 * setResolver. Index validation hands the node to an IdentifierHandler to resolve. Its computed
 * value is the resolver's value, and a cycle of resolvers is detected and reported.
 */
package com.sun.wbem.compiler.mib2mof;

import java.util.Vector;

public class ASTIdentifier extends SimpleNode {

    protected String name = null;
    protected SimpleNode resolver = null;

    ASTIdentifier(int id) {
        super(id);
    }

    ASTIdentifier(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTIdentifier(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTIdentifier(p, id);
    }

    public String getName() {
        return name;
    }

    public SimpleNode getResolver() {
        return resolver;
    }

    public void setResolver(SimpleNode resolver) {
        this.resolver = resolver;
    }

    public void validateIndexNames(IdentifierHandler idHandler) {
        idHandler.resolveIdentifier(this);
    }

    /**
     * An unresolved identifier yields an empty buffer. Otherwise the resolver is added to visited
     * before recursing, so a chain such as A resolving to B and B back to A finds the node already
     * present and throws SemanticException carrying this name instead of recursing forever.
     */
    public StringBuffer computeValue(Vector visited) throws SemanticException {
        StringBuffer result = new StringBuffer();
        if (resolver == null) {
            return result;
        }
        if (visited.contains(resolver)) {
            throw new SemanticException(name);
        }
        visited.addElement(resolver);
        return resolver.computeValue(visited);
    }

}
