/*
 * Parse-tree node for a value given by name, holding the symbol and module names it was parsed
 * with. It registers itself for resolution, and its value comes from its first child. For a MIB
 * DEFVAL it builds a Java field initializer whose form depends on the attribute's SNMP syntax
 * code, and it logs a warning when no initializer can be made. CharToByte supports the byte-array
 * form.
 */
package com.sun.wbem.compiler.mib2mof;

import java.util.Vector;

public class ASTDefinedValue extends SimpleNode {
    protected String symbolName = null;
    protected String moduleName = null;
    ASTDefinedValue(int id) {
        super(id);
    }

    ASTDefinedValue(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTDefinedValue(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTDefinedValue(p, id);
    }

    /**
     * Registers this node under scopeName first, then resolves the identifier child if one exists;
     * a node with no child of type 36 is only registered.
     */
    public void resolve(IdentifierHandler idHandler, String scopeName) {
        idHandler.addResolution(scopeName, this);
	SimpleNode child = (SimpleNode) getChildOfType(36);
	if (child == null) {
	    return;
	};
	// resolve the identifier child, if there is one
	idHandler.resolveIdentifier((ASTIdentifier) child);
    };

    /**
     * Delegates to the first child and passes visited along, so cycle checks made further down
     * still see every node already entered; a node with no children yields an empty buffer.
     */
    public StringBuffer computeValue(Vector visited) throws SemanticException {
	StringBuffer result = new StringBuffer();
	if (children == null) return result;
	return ((SimpleNode)children[0]).computeValue(visited);
    };


    //used to get info about the respective attributes that have default 
    //values defined in the MIB.
    public String getDefValInitializer(String className, ASTNamedType definedType, String attrName) {
	// Stays empty when the value does not fit the syntax, and a warning is logged, so callers get
	// "" rather than null.
	String init = new String();

	// Dispatches on the integer syntax code returned by SyntaxMapper; any code not listed here
	// falls to the default warning.
	switch (SyntaxMapper.getIntSnmpSyntax(definedType.getSnmpSyntax())) {
	case 4:
		if(definedType.isEnumeratedType()) {
                    // For an enumerated type the symbol must be one of the enumeration's keys;
                    // e.g. symbolName "up" with className "Status " gives " = new Status(\"up\")".
                    if(definedType.getEnumeratedDef().getEnum().containsKey(symbolName)) {
			init = " = new " + className.trim() + "(\"" + symbolName + "\")";
                    }
                    else {
                        Trace.warning(
				      MessageHandler.getMessage("compile.w.defval", symbolName, attrName));
		    }
		} 
		else {
		    // A non-enumerated value must parse as an Integer; "12" passes, while "abc" logs a
		    // warning and breaks out with init still empty.
		    try {
		       Integer test = new Integer(symbolName);
		    }
		    catch (NumberFormatException e) {
			Trace.warning(
				      MessageHandler.getMessage("compile.w.defval", symbolName, attrName));
			break;
		    }
		    init = " = new " + className.trim() +"(\"" + symbolName + "\")";
		}
                break;
	case 9:
		   init = " = new " + className.trim() +"(\"" + symbolName + "\")";
		   break;
	case 10:
		String bytes = String.valueOf(symbolName);
		// The symbol's bytes become an array initializer, so for ASCII text "AB" gives " = { new
		// Byte(\"65\"), new Byte(\"66\")}".
		init = " = {" + CharToByte(bytes) + "}"; 
		break;
	case 11:
        // The symbol is translated through the MIB; a null translation means no OID was found, so
        // a warning is logged instead.
        String oid = getMib().translateOid(symbolName);
		if(oid != null) 
		  init = " = new " + className.trim() + "(\"" + oid + "\")";
		else {
		    Trace.warning(
				      MessageHandler.getMessage("compile.w.defval", symbolName, attrName));
		}
		break;
	default:
		Trace.warning(
			      MessageHandler.getMessage("compile.w.defval", symbolName, attrName));
		break;

	}

	return init;

    }

    //converts the string to a comma separated list of Byte initializers.
    String CharToByte(String chars) {
	// Bytes come from String.getBytes with the platform default charset, and commas are placed
	// only between entries; an empty string returns "".
	StringBuffer byteStr = new StringBuffer();
	byte[] b = chars.getBytes();
	int length = b.length;
	for(int i = 0; i < length; i++) {
	    byteStr.append(" new Byte(\"");
	    byteStr.append(b[i]);
	    byteStr.append("\")");
	    if(i< length -1) 
		 byteStr.append(",");
	}
	return new String(byteStr);
    }

}
