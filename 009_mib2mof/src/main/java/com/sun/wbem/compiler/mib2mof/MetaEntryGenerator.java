/*
 * Generates Java source text for the metadata class of a table entry, appending to the get_impl,
 * set_impl, check_impl and getNext_impl buffers inherited from MetaBeanGenerator. Each header
 * method opens a generated method and its switch on oid[pos]. Each handle method appends one case
 * for a variable, and each close method appends the default case and the closing braces. The
 * generated text only balances its braces if, for each buffer, the header is written first, then
 * the cases, then the closing text. Every case delegates to the MBean getter, setter or checker
 * named by the variable's tag.
 */
package com.sun.wbem.compiler.mib2mof;

import java.io.IOException;
import java.io.Serializable;

public class MetaEntryGenerator extends MetaBeanGenerator
  implements Serializable
{
  public MetaEntryGenerator(ResourceManager m, String n,
			    String p, String d,
			    MibNode su, ASTMib c) throws IOException
  {
    super(m, n, p, d, su, c);
  }

  /**
   * Entries add no min/max handling, so this override appends nothing to any buffer.
   */
  protected void handleMinMax(String name) {}

  // handle get for entry
  protected void handleGet(String name, String tag,
	      String type, int access)
    throws IOException
  {
    // The case label is the variable's name, and the case body is appended right after the TAB4
    // indent on the same generated line.
    get_impl.append(Def.TAB3 + "case " + name + ":\n" + Def.TAB4);
    // For access values 85, 47 and 7 the generated case throws an SNMP exception with V_NOACCESS
    // instead of reading the MBean.
    if ((access == 85) ||
	(access == 47) ||
	(access == 7))
      {
	// these access modes cannot be read
	get_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" +
			Def.EXCP_SNMP + "." + Def.V_NOACCESS + ")" +
			Def.SEMICOLON + "\n");
      }
    else
      {
	String meth = SyntaxMapper.getTypeName(type);
	// Wraps the MBean getter's result in the SNMP type that SyntaxMapper gives for the syntax; for
	// tag "Foo" the case becomes "return new <type>(<MBEAN_NAME>.<GET>Foo());".
	get_impl.append("return new " + meth + "(" +
		        MBEAN_NAME + "." + Def.GET + tag + "())" +
		        Def.SEMICOLON + "\n");
      }
  }

  // handle set for entry
  protected void handleSet(String name, String tag,
	    String type, String mapper_type, int access)
    throws IOException
  {
    set_impl.append(Def.TAB3 + "case " + name + ":\n" + Def.TAB4);
    // Value 67 throws V_READONLY, values 47 and 7 throw V_NOACCESS, and every other value gets the
    // writable branch below.
    if (access == 67)
      {
	// handle SET for read-only stuff
	set_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" +
			Def.EXCP_SNMP + "." + Def.V_READONLY + ")" +
			Def.SEMICOLON + "\n");
      }
    else if ((access == 47) ||
	     (access == 7))
      {
	// handle SET for not-accessible stuff
	set_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" +
			Def.EXCP_SNMP + "." + Def.V_NOACCESS + ")" +
			Def.SEMICOLON + "\n");
      }
    else
      {
	// handle set for writable stuff
	String meth = SyntaxMapper.getTypeName(type);
	String castFunc = SyntaxMapper.getCastMethod(type);
	// The generated set first tests the runtime type of x, and a value of any other type reaches
	// the else branch appended below, which throws V_BADVALUE.
	set_impl.append("if (x instanceof " + meth + ")" + Def.LBRACE +
			Def.TAB5);
	// With no mapper type, the unwrapped value goes straight to the setter. The case then returns
	// a new value read back through the getter, so the caller gets what the MBean holds after the
	// set.
	if (mapper_type == null)
	  {
	    set_impl.append(MBEAN_NAME + "." + Def.SET + tag +
			    "(((" + meth + ")x)." + castFunc + "())" +
			    Def.SEMICOLON + Def.TAB5 +
			    "return new " + meth + "(" + MBEAN_NAME + "." +
			    Def.GET + tag + "())" + Def.SEMICOLON + Def.TAB4 +
			    "} else {\n" + Def.TAB5 +
			    Def.THROW_NEW + Def.EXCP_SNMP + "(" +
			    Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" +
			    Def.SEMICOLON + Def.TAB4 + Def.RBRACE + "\n");
	  }
	else
	  {
	    // With a mapper type, the unwrapped value is first passed to a new mapper_type instance.
	    // An EXCP_ARGUMENT thrown from that constructor or from the setter is turned into an SNMP
	    // V_BADVALUE exception.
	    set_impl.append("try " + Def.LBRACE + Def.TAB6 +
			    MBEAN_NAME + "." + Def.SET + tag +
			    "( new " + mapper_type + "(((" + meth + ")x)." +
			    castFunc + "()))" + Def.SEMICOLON + 
			    Def.TAB5 + Def.N_RBRACE + " catch(" +
			    Def.EXCP_ARGUMENT + " e) " + Def.LBRACE +
			    Def.TAB6 + Def.THROW_NEW + Def.EXCP_SNMP +
			    "(" + Def.EXCP_SNMP + "." + Def.V_BADVALUE +
			    ")" + Def.SEMICOLON + Def.TAB5 + Def.RBRACE +
			    Def.TAB5 + "return new " + meth + "(" +
			    MBEAN_NAME + "." + Def.GET + tag +
			    "())" + Def.SEMICOLON + Def.TAB4 +
			    "} else {\n" + Def.TAB5 +
			    Def.THROW_NEW + Def.EXCP_SNMP + "(" +
			    Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" +
			    Def.SEMICOLON + Def.TAB4 + Def.RBRACE + "\n");
	  }
      }
  }

  // handle checker for entry.
  protected void handleCheck(String name, String tag,
	    String type, String mapper_type, int access)
    throws IOException
  {
    check_impl.append(Def.TAB3 + "case " + name + ":\n" + Def.TAB4);
    // Uses the same access rules as handleSet, but the generated code calls the MBean's check
    // method and returns nothing.
    if (access == 67)
      {
	// handle check for read-only stuff
	check_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" +
			  Def.EXCP_SNMP + "." + Def.V_READONLY + ")" + 
			  Def.SEMICOLON + "\n");
      }
    else if ((access == 47) ||
	     (access == 7))
      {
	// handle check for no-access stuff
	check_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" +
			  Def.EXCP_SNMP + "." + Def.V_NOACCESS + ")" +
			  Def.SEMICOLON + "\n");
      }
    else
      {
	String meth = SyntaxMapper.getTypeName(type);
	String castFunc = SyntaxMapper.getCastMethod(type);
	check_impl.append("if (x instanceof " + meth + ")" + 
			  Def.LBRACE + Def.TAB5);
	if (mapper_type == null)
	  {
	    // The generated case ends with break because check returns void; without it, control would
	    // fall into the next case label.
	    check_impl.append(MBEAN_NAME + "." + Def.CHECK + tag +
			      "(((" + meth + ")x)." + castFunc + "())" + 
			      Def.SEMICOLON + Def.TAB4 + "} else {\n" + 
			      Def.TAB5 + Def.THROW_NEW + Def.EXCP_SNMP +
			      "(" + Def.EXCP_SNMP + "." + Def.V_BADVALUE + 
			      ")" + Def.SEMICOLON + Def.TAB4 + Def.RBRACE +
			      Def.TAB4 + "break" + Def.SEMICOLON + "\n");
	  }
	else
	  {
	    check_impl.append("try " + Def.LBRACE + Def.TAB6 + 
			      MBEAN_NAME + "." + Def.CHECK + tag +
			      "( new " + mapper_type + "(((" + meth + 
			      ")x)." + castFunc + "()))" + Def.SEMICOLON +
			      Def.TAB5 + Def.N_RBRACE + " catch(" + 
			      Def.EXCP_ARGUMENT + " e) " + Def.LBRACE +
			      Def.TAB6 + Def.THROW_NEW + Def.EXCP_SNMP + "(" +
			      Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" + 
			      Def.SEMICOLON + Def.TAB5 + Def.RBRACE +
			      Def.TAB4 + "} else {\n" + Def.TAB5 +
			      Def.THROW_NEW + Def.EXCP_SNMP + "(" +
			      Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" + 
			      Def.SEMICOLON + Def.TAB4 + Def.RBRACE +
			      Def.TAB4 + "break" + Def.SEMICOLON + "\n");
	  }
      }
  }

  /**
   * Declares get(long oid[], int pos) and opens a switch on oid[pos] cast to int, so the cases
   * from handleGet must be appended after this and before closeGetterMeth.
   */
  protected void buildGetterHeader()
    throws IOException
  {
    get_impl.append("\n" +
		    Def.TAB + "/**\n" +
		    Def.TAB + " * " + 
		    MessageHandler.getMessage("generate.meta.comment.getter") +
		    "\n" +
		    Def.TAB + " */\n" +
		    Def.TAB + Def.PUBLIC + Def.SNMP_VALUE + " " + Def.GET +
		    "(long oid[], int pos)\n" +
		    Def.TAB2 + Def.THROWS + Def.EXCP_SNMP + Def.LBRACE + "\n" +
		    Def.TAB2 + "switch((int)oid[pos])" + Def.LBRACE);
  }

  protected void buildSetterHeader()
    throws IOException
  {
    set_impl.append("\n" +
		    Def.TAB + "/**\n" +
		    Def.TAB + " * " + 
		    MessageHandler.getMessage("generate.meta.comment.setter") +
		    "\n" +
		    Def.TAB + " */\n" +
		    Def.TAB + Def.PUBLIC + Def.SNMP_VALUE + " " + Def.SET +
		    "(" + Def.SNMP_VALUE + " x, long oid[], int pos)\n" +
		    Def.TAB2 + Def.THROWS + Def.EXCP_SNMP + Def.LBRACE + "\n" +
		    Def.TAB2 + "switch((int)oid[pos])" + Def.LBRACE);
  }

  /**
   * Declares the void checker with the same (x, oid, pos) signature as the setter and opens its
   * switch on oid[pos].
   */
  protected void buildCheckerHeader() throws IOException 
  {
    check_impl.append("\n" +
		      Def.TAB + "/**\n" +
		      Def.TAB + " * " + 
		      MessageHandler.getMessage("generate.meta.comment.checker")
		      +  "\n" + Def.TAB + " */\n" +
		      Def.TAB + Def.PUBLIC + Def.VOID + Def.CHECK +
		      "(" + Def.SNMP_VALUE + " x, long oid[], int pos)\n" +
		      Def.TAB2 + Def.THROWS + Def.EXCP_SNMP + Def.LBRACE +
		      "\n" + Def.TAB2 + "switch((int)oid[pos])" + Def.LBRACE);
  }

  protected void buildGetNextHeader() throws IOException 
  {
    // Declares getNext, which returns a varbind for the arc after oid[pos].
    getNext_impl.append("\n" + Def.TAB + "/**\n" + Def.TAB + " * " +
			MessageHandler.getMessage("generate.meta.comment.getNext") +  
			"\n" + Def.TAB + " */\n" +
			Def.TAB + Def.PUBLIC + Def.SNMP_VARBIND + " " +
			Def.GET_NEXT + "(long[] oid, int pos)\n" + Def.TAB2 +
			Def.THROWS + Def.EXCP_SNMP + Def.LBRACE);

    // when pos is past the end of the oid, the generated code
    // restarts the search from an oid of -1
    getNext_impl.append("\n" + Def.TAB2 + "if (oid.length <= pos)" + Def.LBRACE +
			Def.TAB3 + "oid = new long[1]" + Def.SEMICOLON + Def.TAB3 +
			"pos = 0"      + Def.SEMICOLON + Def.TAB3 +
			"oid[0] = (long) -1" + Def.SEMICOLON + Def.TAB3 +
			Def.RETURN + Def.GET_NEXT + "(oid, pos)" + Def.SEMICOLON + Def.TAB2 +
			Def.RBRACE);

    // Now we build the next id procedure.
    getNext_impl.append(Def.TAB2 + "int next = " + 
			Def.METH_NEXTID + "(" + Def.SNMP_VARLIST +  ", oid[pos])" +
			Def.SEMICOLON + Def.TAB2 +
			Def.SNMP_VARBIND + " result = null" + Def.SEMICOLON + Def.TAB2 +
			"try" + Def.LBRACE + Def.TAB3 +
			"switch(next)" + Def.LBRACE
		       );
  }

  /**
   * The generated default case only breaks, so any arc without a case reaches the V_NOSUCHNAME
   * throw after the switch. The appended text closes both the switch and the method.
   */
  protected void closeGetterMeth() throws IOException 
  {
    get_impl.append(Def.TAB3 + "default:\n" + Def.TAB4 +
		    "break" + Def.SEMICOLON + Def.TAB2 + Def.RBRACE + // switch
		    Def.TAB2 + Def.THROW_NEW + Def.EXCP_SNMP + "(" +
		    Def.EXCP_SNMP + "." + Def.V_NOSUCHNAME + ")" + 
		    Def.SEMICOLON + Def.TAB + Def.RBRACE + "\n");
  }

  /**
   * Closes the setter the same way as the getter: an unmatched arc falls through to a V_NOSUCHNAME
   * throw.
   */
  protected void closeSetterMeth() throws IOException 
  {
    set_impl.append(Def.TAB3 + "default:\n" + Def.TAB4 +
		    "break" + Def.SEMICOLON + Def.TAB2 + Def.RBRACE + // switch
		    Def.TAB2 + Def.THROW_NEW + Def.EXCP_SNMP + "(" +
		    Def.EXCP_SNMP + "." + Def.V_NOSUCHNAME + ")" + 
		    Def.SEMICOLON + Def.TAB + Def.RBRACE + "\n");
  }

  protected void closeGetNext() 
    throws IOException 
  {
    // The generated default case builds index {next, 0} and calls the generated get with pos 0, so
    // it reads the variable under arc next. For example, next = 3 gives get({3,0},0), which
    // switches on 3, and the result is returned as a varbind whose oid is built from next. The
    // catch rethrows the SNMP exception, and the braces close the switch, the try and the method.
    getNext_impl.append(Def.TAB4 + "default:\n" + Def.TAB5 + "long[] index = new long[2]" +
			Def.SEMICOLON + Def.TAB5 + "index[0] = next" + Def.SEMICOLON + Def.TAB5 +
			"index[1] = 0" + Def.SEMICOLON + Def.TAB5 + Def.SNMP_VALUE + " val = " +
			Def.GET + "(index,0)" + Def.SEMICOLON + Def.TAB5 + Def.RETURN + 
			Def.NEW + Def.SNMP_VARBIND + "(" + Def.NEW + Def.SNMP_OID + "(next), val)" +
			Def.SEMICOLON + Def.TAB3 + Def.RBRACE +                   // switch
			Def.TAB2 + Def.RBRACE + Def.TAB2 + "catch(" +             // try
			Def.EXCP_SNMP + " e)" + Def.LBRACE + Def.TAB3 + "throw e" + 
			Def.SEMICOLON + Def.TAB2 + Def.RBRACE + Def.TAB + Def.RBRACE + "\n"); 
                                                                   // catch & meth
  }

}
