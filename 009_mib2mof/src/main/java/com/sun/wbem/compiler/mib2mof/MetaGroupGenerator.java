package com.sun.wbem.compiler.mib2mof;

import java.io.IOException;

/**
 * Emits Java source for a group. Unhandled arcs are passed to the SNMP_GROUP parent.
 */
class MetaGroupGenerator extends MetaBeanGenerator
{
  public MetaGroupGenerator(ResourceManager m, String n,
			    String p, String d,
			    MibNode su, ASTMib c) throws IOException
  {
    super(m, n, p, d, su, c);
  }

  protected String getParentClass()
  {
    return Def.SNMP_GROUP;
  }  

  protected String getParentClassPkg()
  {
    return Def.PKG_SNMP_MIB_GROUP;
  }

  protected void handleInit(String str, String val,
			    int accessVal)
    throws IOException
  {
    // only these access modes get an explicit variable registration
    if ((accessVal == 67) ||
	(accessVal == 66) ||
	(accessVal == 68))
      {
	init_impl.append(Def.TAB3 + Def.METH_REGISTER_VAR + 
			 "(" + str + ")" + Def.SEMICOLON);
	// counter lets closeConstructor know whether any registration code needs a try block.
	counter++;
      }
  }

  protected void closeConstructor() throws IOException
  {
    // The try/catch is emitted only when at least one variable was registered. It rethrows as
    // Def.EXCP_RT carrying only the message.
    if (counter > 0)
      constructor.append(Def.TAB2 + "try " + Def.N_LBRACE);

    // Add in the init_impl and such.
    constructor.append(init_impl.toString());

    if (counter > 0)
      {
	constructor.append(Def.TAB2 + Def.N_RBRACE + " catch (" +
			   Def.EXCP_ILLEGAL + " e)" + Def.LBRACE);
	constructor.append(Def.TAB3 + "throw new " + Def.EXCP_RT + 
			   "(e.getMessage())" + Def.SEMICOLON);
	constructor.append(Def.TAB2 + Def.RBRACE);
      }

    // This closes the constructor body.
    constructor.append(Def.TAB + Def.RBRACE + "\n");
  }  

  protected void defaultGetterMeth() throws IOException
  {
    get_impl.append(Def.TAB4+Def.RETURN+"super."+
		    Def.GET+"(oid,pos)"+Def.SEMICOLON);
  }

  // We have to override this and not print a default statement if
  // there are no explicit objects defined in this group!
  protected void endGetterMeth() throws IOException
  {
    if (varCount > 0)
      super.endGetterMeth();
  }

  protected void defaultSetterMeth() throws IOException
  {
    set_impl.append(Def.TAB4+Def.RETURN+"super."+
		    Def.SET+"(x,oid,pos)"+Def.SEMICOLON);
  }

  // We have to override this and not print a default statement if
  // there are no explicit objects defined in this group!
  protected void endSetterMeth() throws IOException
  {
    if (varCount > 0)
      super.endSetterMeth();
  }

  protected void defaultGetNext() 
    throws IOException 
  {
    // A next arc that is a subarc goes to the parent's getNext with the original oid and pos,
    // ahead of the inherited default arm.
    getNext_impl.append(Def.TAB5+"if ("+Def.METH_IS_SUBARC+ "(next)) "+
			Def.RETURN+"super."+Def.GET_NEXT+"(oid,pos)"+Def.SEMICOLON);
    super.defaultGetNext();
  }

  protected void defaultCheckerMeth() throws IOException
  {
    check_impl.append(Def.TAB4+"super."+Def.CHECK+"(x,oid,pos)"+
		      Def.SEMICOLON+Def.TAB4+Def.RETURN+Def.SEMICOLON);
  }

}; // class MetaGroupGenerator
