/*
 * Parse-tree node for an integer literal held as a long. It registers itself for resolution and
 * yields its decimal text as its value. It also builds a Java field initializer from a MIB DEFVAL,
 * choosing the form by the attribute's SNMP syntax code and warning when none fits.
 */
package com.sun.wbem.compiler.mib2mof;

import java.util.Vector;

public class ASTIntegerValue extends SimpleNode {
    protected long val;

    ASTIntegerValue(int id) {
        super(id);
    }

    ASTIntegerValue(Parser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTIntegerValue(id);
    }
    public static Node jjtCreate(Parser p, int id) {
        return new ASTIntegerValue(p, id);
    }

    public void resolve(IdentifierHandler idHandler,
                        String scopeName) {
        idHandler.addResolution(scopeName, this);
    }

    public long getValue() {
        return val;
    }

    public StringBuffer computeValue(Vector visited)
    throws SemanticException {
        StringBuffer result = new StringBuffer();
	result.append(String.valueOf(val));
        return result;
    }

    /**
     * Returns "" when the number does not fit the syntax; every branch except code 6 logs a
     * warning in that case.
     */
    public String getDefValInitializer(String className, ASTNamedType definedType, String attrName) {
        String init = new String();

	    switch (SyntaxMapper.getIntSnmpSyntax(definedType.getSnmpSyntax())) {
		case 1:
		case 2:
		case 3:
                case 5:
                case 7:
                     // The L suffix makes the literal a long; val 5 with className "Counter "
                     // gives " = new Counter(5L)".
                     init = " = new " + className.trim() +"(" + String.valueOf(val) + "L)";
		     break;
                case 4:
		      if(definedType.isEnumeratedType()) {
                          // The number's decimal text is tested with contains, while
                          // ASTDefinedValue tests a label with containsKey. A value not in the
                          // enumeration logs a warning and leaves init empty.
                          if(definedType.getEnumeratedDef().getEnum().contains(String.valueOf(val)))
                              init = " = new " + className.trim() +"(" + String.valueOf(val) + ")";
                              else {
                                   Trace.warning(
				        MessageHandler.getMessage("compile.w.defval", String.valueOf(val), attrName));
                              }
		      } 
		      else {
		           init = " = new " + className.trim() +"(" + String.valueOf(val) + ")";
		      }
                      break;
   		case 6:
                      if(val == 0) 
		           init = " = new String(\"0.0.0.0\")";
                      break;        
		default:
		    Trace.warning(
				  MessageHandler.getMessage("compile.w.defval", String.valueOf(val), attrName));
		    break;
	    }
        return init;
    }
}
