/*
 * Generates, for one MIB group, the Java source of a metadata class that routes SNMP get, getNext,
 * set and check requests on the arc below the group to the group's bean, held in a field named
 * node. The constructor opens the output file, writes the imports and the class declaration, and
 * seeds several StringBuffers with method headers. handleNode is then called once per child,
 * appending one switch case per child to the get, getNext, set and check buffers and, for some
 * access codes, a varList slot. endOfGroup must come last: it closes each switch and method,
 * writes the buffers to the file in a fixed order and closes it, while tables are passed to a
 * MetaEntryGenerator that writes a separate file for their entry.
 */
package com.sun.wbem.compiler.mib2mof;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements the MetaData generator for SNMP MIB objects.
 * It generates a MetaData class for each group, providing the
 * get, set, check and getNext access routines.
 */
public class MetaBeanGenerator  extends BeanGenerator implements Serializable {

    /**
     * Constructor
     *
     * @param manager	A ResourceManager instance
     * @param pkg	The package name for this mib
     * @param mibName	The name of the mib
     * @param target	The target output directory
     * @param node	The MibNode for the group to process
     * @param mib	The ASTMib for the mib from the parser
     */
    public MetaBeanGenerator(ResourceManager manager, String pkg,
			   String mibName, String target, MibNode node,
			   ASTMib mib) throws IOException {
	super(manager, pkg, mibName, target, node, mib);

	oid = this.node.getComputedOid();
	varName = this.node.getSymbolName();
	// Without a symbol name, the class name falls back to one built from the computed oid.
	if (varName == null)
	    varName = getClassName(this.node.getComputedOid());
	symboleName = buildMetaName(mibName, varName);
	Trace.info(MessageHandler.getMessage("generate.info.meta", varName));
	// The file is named after symboleName, so it matches the class that writeClassDeclaration
	// declares below.
	out = openFile(symboleName + Def.JAVA);

	writeHeader();
	writeClassDeclaration();

	// These calls only seed in-memory buffers with method headers; nothing they build reaches the
	// file until endOfGroup writes the buffers.
	buildVarList();
	buildConstructorHeader();
	buildSetInstance();
	buildGetterHeader();
	buildSetterHeader();
	buildCheckerHeader();
	buildGetNextHeader();
    }

    /**
     * Build the MetaData class name
     *
     * @param mibName	the name of the mib
     * @param varName	the variable name
     *
     * @return metaData class name
     */
    public static String buildMetaName(String mibName, String varName) {
	// Plain concatenation with no separator, for example mibName "M" and varName "Sys" give "MSys"
	// followed by Def.METAPREFIX.
	StringBuffer buf = new StringBuffer();

	buf.append(mibName);
	buf.append(varName);
	buf.append(Def.METAPREFIX);
	return buf.toString();
    }

    /**
     * Utility function. Write the constructor and the get, getNext, set
     * and check methods before closing the class declaration.
     */
    public void endOfGroup() throws IOException {
	// Each close call appends a default case and the closing braces of its generated method;
	// closeConstructor sizes varList from the final counter, so endOfGroup must run after the last
	// handleNode.
	closeGetterMeth();
	closeSetterMeth();
	closeCheckerMeth();
	closeGetNext();
	closeConstructor();

	// The generated class lists, in this order, the constructor, get, getNext, set, check, the
	// node setter and finally the node field, then its closing brace.
	write(constructor.toString());
	write(get_impl.toString());
	write(getNext_impl.toString());
	write(set_impl.toString());
	write(check_impl.toString());
	write(moi_impl.toString());
	write(var_def.toString());
	write(Def.RBRACE);
	closeIO();
    }


    /**
     * Handle an entry from the parser
     *
     * @param node	MibNode to be handled
     */
    public void handleNode(MibNode node) throws IOException {
	// The node id is emitted verbatim as a switch case label, which the generated methods compare
	// against (int) oid[pos].
	String name = node.getSymbolName();
	String oid = node.getNodeId();

	// Groups go to handleNestedGroups, which emits nothing here, so a group child gets no case and
	// no varList slot.
	if (node.isGroup() || node.hasNestedGroups()) {
	    handleNestedGroups(node);
	    return ;
	}

	// A table gets cases in all four buffers and a varList slot through access code 67, which
	// handleInit accepts; varCount is not incremented for it.
	if (node.isTable()) {
            Trace.info(MessageHandler.getMessage("generate.info.var", node.getSymbolName()));
	    handleTable(node);
	    handleInit(oid, name, 67);
	    return ;
	}
	    
	// get the value of the access and snmp syntax from the definition
	//
	ASTObjectTypeDefinition def = node.getObjectType();
	int access = def.getDefinition().getAccess();
 	String snmp = def.getSyntax().getSnmpSyntax();

        node.setSnmpSyntax(snmp);

	// handleMinMax has an empty body in this class.
	handleMinMax(oid);
	handleGet(oid, name, snmp, access);

	// For an enumerated node the enumerated type name is passed on so the generated set and check
	// wrap the value in it; the two buffers are separate, so the call order does not change the
	// output.
	if (node.isEnumeratedType()) {
	    handleCheck(oid, name, snmp, node.getEnumeratedType(), access);
	    handleSet(oid, name, snmp, node.getEnumeratedType(), access);
	} else {
	    handleSet(oid, name, snmp, null, access);
	    handleCheck(oid, name, snmp, null, access);
	}

	// Only access codes 67, 66 and 68 produce a varList slot.
	handleInit(oid, name, access);
	++varCount;
    }


    /**
     * Handle the nested groups below the entry.
     *
     * @param node	MIbNode from the parser
     */
    protected void handleNestedGroups(MibNode node) throws IOException {
    }

    /**
     * Handle a the table entry.
     * The single entry child of the table is generated by a
     * MetaEntryGenerator.
     *
     * @param node	the entry to handle
     */
    protected void handleTable(MibNode node) throws IOException {
	String name_original = node.getSymbolName() ;
	String oid = node.getNodeId();

	// write the get method
	//
	get_impl.append(Def.TAB3 + "case "  + oid + ":" + Def.LBRACE + Def.TAB4) ;
	// The generated case fetches the table through the accessor named Def.ACCESS plus the symbol
	// name on node and delegates with pos+1, so the table continues from the next arc.
	get_impl.append(Def.SNMP_TABLE + " table = node." + Def.ACCESS + name_original + "()" + Def.SEMICOLON + Def.TAB4 + "return table.get(oid, pos+1)" + Def.SEMICOLON + Def.TAB4 + Def.RBRACE + "\n");

	// write the getNext method
	//
	getNext_impl.append(Def.TAB4 + "case "  + oid + ":" + Def.LBRACE + Def.TAB5) ;
	getNext_impl.append(Def.SNMP_TABLE + " table = node." + Def.ACCESS + name_original + "()" + Def.SEMICOLON + Def.TAB5);
	getNext_impl.append("result = table." + Def.GET_NEXT + "(oid, pos+1)" +  Def.SEMICOLON + Def.TAB5);
	// After delegating, the generated code calls the method named by Def.METH_INSERTINOID on the
	// result with this table's arc before returning it.
	getNext_impl.append("result." + Def.METH_INSERTINOID + "(" + oid + ")" + Def.SEMICOLON + Def.TAB5);
	getNext_impl.append(Def.RETURN + "result" + Def.SEMICOLON + Def.TAB5 + Def.RBRACE + "\n");

	// Write the set method.
	//
	set_impl.append(Def.TAB3 + "case "  + oid + ":" + Def.LBRACE + Def.TAB4) ;
	set_impl.append(Def.SNMP_TABLE + " table = node." + Def.ACCESS + name_original + "()" + Def.SEMICOLON + Def.TAB4 + "return table.set(x, oid, pos+1)" + Def.SEMICOLON + Def.TAB4 + Def.RBRACE + "\n");

	// Write the check method.
	//
	check_impl.append(Def.TAB3 + "case "  + oid + ":" + Def.LBRACE + Def.TAB4) ;
	// The generated check returns nothing, so after delegating it emits a bare return instead of
	// returning the table's result.
	check_impl.append(Def.SNMP_TABLE + " table = node." + Def.ACCESS + name_original + "()" + Def.SEMICOLON + Def.TAB4 + "table.check(x, oid, pos+1)" + Def.SEMICOLON + Def.TAB4 + Def.RETURN + Def.SEMICOLON + Def.TAB4 + Def.RBRACE + "\n");

	// A table must have exactly one child, its entry; zero or several children stop generation
	// with an IOException.
	Hashtable h = node.getChildren();
	if (h.size() != 1) {
	    Trace.info("=======>ERROR: Invalid definition for entry " + name_original);
	    throw new IOException("Invalid definition for entry " + name_original);
	}

	// With exactly one child, the first element of the enumeration is the entry.
	MibNode entry = (MibNode)h.elements().nextElement();
	// The entry generator gets the inherited prefix in the position where this class takes
	// mibName.
	MetaEntryGenerator generator = new MetaEntryGenerator(manager, packageName, prefix, targetDir , entry, mib);

	// write all nodes for the entry object
	//
	Enumeration enumer = entry.getChildren().elements();
	while (enumer.hasMoreElements()) {
	    generator.handleNode((MibNode)enumer.nextElement());
	}

	// The entry's file is completed and closed here, before this group's own endOfGroup runs.
	generator.endOfGroup();
    }


    /**
     * Handle the initialization of the varList
     *
     * @param oid	snmp oid
     * @param name	symbol name
     * @param access	access
     */
    protected void handleInit(String oid, String name, int access) throws IOException {
	// is the variable accessible via SNMP
	//
	if (access == 67 || access == 66 || access == 68) {
	    // Each accepted node takes the next index, for example three scalars with codes 67, 66 and
	    // 7 give varList[0] and varList[1] and leave counter at 2.
	    init_impl.append(Def.TAB2 + Def.SNMP_VARLIST + "[" + String.valueOf(counter) + "] = " + oid + Def.SEMICOLON);
	    ++counter ;
	}
    }


    /**
     * Handle a get method.
     *
     * @param oid	oid value
     * @param name	symbol name
     * @param snmp	snmp type
     * @param access	access level
     */
    protected void handleGet(String oid, String name, String snmp, int access) throws IOException {
	// check the access
	get_impl.append(Def.TAB3 + "case "  + oid + ":\n" + Def.TAB4);

	// The generated get reads the bean only when moi is true; otherwise it breaks out of the
	// switch and the trailing throw reports noSuchName.
	get_impl.append("if (moi == true)\n" + Def.TAB5);

	// For access codes 85, 47 and 7, a get throws noAccess instead of reading the bean.
	if (access == 85 || access == 47
	    || access == 7) {

	    // With moi true the case throws noAccess; with moi false the break leads to the noSuchName
	    // throw after the switch.
	    get_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOACCESS + ")" + Def.SEMICOLON) ;
	    get_impl.append(Def.TAB4 + "break" + Def.SEMICOLON + "\n");
	} else {
	    String type = SyntaxMapper.getTypeName(snmp);
	    // The value class comes from SyntaxMapper for this syntax and wraps the bean getter named
	    // Def.GET plus the symbol name.
	    get_impl.append("return new " + type + "(" + MBEAN_NAME + "." + Def.GET + name + "())" + Def.SEMICOLON + Def.TAB4 + "break" + Def.SEMICOLON + "\n");
	}
    }


    /**
     * Handle a set method.
     *
     * @param oid	oid value
     * @param name	symbol name
     * @param snmp	snmp type
     * @param enumerated    enumerated type.
     * @param access	access level
     */
    protected void handleSet(String oid, String name, String snmp, String enumerated, int access) throws IOException {
	set_impl.append(Def.TAB3 + "case "  + oid + ":\n" + Def.TAB4);

	// A false moi breaks out of the switch, and the code written by endSetterMeth then throws
	// noSuchName.
	set_impl.append("if (moi == false)\n" + Def.TAB5 + "break" + Def.SEMICOLON + Def.TAB4);

	// check the access
	//
	if (access == 67) {
	    // Code 67 makes the generated set throw readOnly and skips the bean call entirely.
	    set_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_READONLY + ")" + Def.SEMICOLON + "\n");
	    return ;
	}
	if (access == 7 || access == 47) {
	    set_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOACCESS + ")" + Def.SEMICOLON + "\n");
	    return ;
	}

	String type = SyntaxMapper.getTypeName(snmp);
	String cast = SyntaxMapper.getCastMethod(snmp);

	// A value of any other class makes the generated set throw badValue without touching the bean.
	set_impl.append("if (x instanceof " + type + ")" + Def.LBRACE + Def.TAB5);

	if (enumerated == null) {
	    // After the bean setter runs, the generated set returns a fresh value built from the bean
	    // getter, not the input x.
	    set_impl.append(MBEAN_NAME + "." + Def.SET + name + "(((" + type + ")x)." + cast + "())" + Def.SEMICOLON + Def.TAB5 + "return new " + type + "(" + MBEAN_NAME + "." + Def.GET + name + "())" + Def.SEMICOLON + Def.TAB4 + "} else {\n"+ Def.TAB5 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" + Def.SEMICOLON + Def.TAB4 + Def.RBRACE + "\n");
	} else {
	    // an invalid enumerated value is reported as a bad value
	    set_impl.append("try " + Def.LBRACE + Def.TAB6 +MBEAN_NAME + "." + Def.SET + name + "( new " + enumerated + "(((" + type + ")x)." + cast + "()))" + Def.SEMICOLON + Def.TAB5 + Def.N_RBRACE + " catch(" + Def.EXCP_ARGUMENT + " e) " + Def.LBRACE + Def.TAB6 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" + Def.SEMICOLON + Def.TAB5 + Def.RBRACE + Def.TAB5 + "return new " + type + "(" + MBEAN_NAME + "." + Def.GET + name + "())" + Def.SEMICOLON + Def.TAB4 + "} else {\n" + Def.TAB5 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" + Def.SEMICOLON + Def.TAB4 + Def.RBRACE + "\n");
	}
    }

    /**
     * Handle a check method.
     *
     * @param oid	oid value
     * @param name	symbol name
     * @param snmp	snmp type
     * @param enumerated    enumerated type.
     * @param access	access level
     */
    protected void handleCheck(String oid, String name, String snmp, String enumerated, int access) throws IOException {
	// The generated check case follows the same structure as the set case, but calls the bean
	// method named Def.CHECK and returns nothing.
	check_impl.append(Def.TAB3 + "case "  + oid + ":\n" + Def.TAB4);

	// Unlike set, a false moi throws noSuchName inside the case instead of breaking.
	check_impl.append("if (moi == false)\n" + Def.TAB5 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOSUCHNAME + ")" + Def.SEMICOLON + Def.TAB4);

	// check the access
	//
	if (access == 67) {
	    check_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_READONLY + ")" + Def.SEMICOLON + "\n");
	    return ;
	}
	if (access == 7 || access == 47) {
	    check_impl.append(Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOACCESS + ")" + Def.SEMICOLON + "\n");
	    return ;
	}

	String type = SyntaxMapper.getTypeName(snmp);
	String cast = SyntaxMapper.getCastMethod(snmp);

	check_impl.append("if (x instanceof " + type + ")" + Def.LBRACE + Def.TAB5);

	if (enumerated == null) {
	    // A passing check ends with break, and since the generated check has no code after its
	    // switch, it then returns normally.
	    check_impl.append(MBEAN_NAME + "." + Def.CHECK + name + "(((" + type + ")x)." + cast + "())" + Def.SEMICOLON + Def.TAB4 + "} else {\n"+ Def.TAB5 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" + Def.SEMICOLON + Def.TAB4 + Def.RBRACE + Def.TAB4 + "break" + Def.SEMICOLON + "\n");
	} else {
	    // an invalid enumerated value is reported as a bad value
	    check_impl.append("try " + Def.LBRACE + Def.TAB6 +MBEAN_NAME + "." + Def.CHECK + name + "( new " + enumerated + "(((" + type + ")x)." + cast + "()))" + Def.SEMICOLON + Def.TAB5 + Def.N_RBRACE + " catch(" + Def.EXCP_ARGUMENT + " e) " + Def.LBRACE + Def.TAB6 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" + Def.SEMICOLON + Def.TAB5 + Def.RBRACE + Def.TAB4 + "} else {\n" + Def.TAB5 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_BADVALUE + ")" + Def.SEMICOLON + Def.TAB4 + Def.RBRACE + Def.TAB4 + "break" +Def.SEMICOLON + "\n");
	}
    }

    /**
     * Used by writeJdmkImports as an import, so a subclass that overrides it also changes the
     * generated import.
     */
    protected String getParentClassPkg() {
	return Def.PKG_SNMP_MIB_NODE;
    }

    /**
     * Used in the extends clause; closeConstructor refers to Def.SNMP_NODE directly, not to this
     * method.
     */
    protected String getParentClass() {
	return Def.SNMP_NODE;
    }

    /* write the class declaration part
    */
    protected void writeClassDeclaration() throws IOException {
	StringBuffer buf = new StringBuffer();

	buf.append("/**\n");
	buf.append(" * " + MessageHandler.getMessage("generate.meta.comment.desc", varName) + "\n");
	buf.append(" * " + MessageHandler.getMessage("generate.mbean.comment.oid", oid) + "\n");
	buf.append(" */\n");
	// The declaration is split over two writes; the implements clause and opening brace follow
	// below.
	buf.append(Def.PUBLIC + Def.CLASS + symboleName + Def.EXTEND + getParentClass());
	write(buf.toString());
	write(Def.IMPLEMENT + Def.SERIALIZABLE + Def.LBRACE + "\n") ;
    }


    protected void writeHeader() throws IOException {
	// The package line must come first, before any import.
	writePkg();
	// write all java imports
	//
	write("// java imports\n//\n");
	write(Def.IMPORT + Def.PKG_SERIALIZABLE + Def.SEMICOLON);

	// write all jmx imports
	//
	write("\n// jmx imports\n//\n");
	write(Def.IMPORT + Def.PKG_SNMP_COUNTER + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_COUNTER64 + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_GAUGE + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_INT + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_UINT + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_IP_ADDR + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_TIME_TICKS + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_OPAQUE + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_STRING + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_STRING_FIXED + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_OID + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_NULL + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_VALUE + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_VARBIND + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_STATUS_EXCEPTION + Def.SEMICOLON);

	// write all jdmk imports
	//
	write("\n// jdmk imports\n//\n");
	writeJdmkImports();

	write("\n");
    }

    protected void writeJdmkImports() throws IOException {
	write(Def.IMPORT + Def.PKG_SNMP_MIB + Def.SEMICOLON);
	write(Def.IMPORT + getParentClassPkg() + Def.SEMICOLON);
	write(Def.IMPORT + Def.PKG_SNMP_MIB_TABLE + Def.SEMICOLON);
    }

    protected void handleMinMax(String oid) {
    }

    protected void buildConstructorHeader() throws IOException {
	// The constructor header is left open; closeConstructor adds the varList setup and the closing
	// brace.
	constructor.append(Def.TAB + "/**\n" + Def.TAB + " * " + MessageHandler.getMessage("generate.meta.comment.constr", varName) + "\n" + Def.TAB  + " */\n"); 

	constructor.append(Def.TAB + Def.PUBLIC + symboleName + "(SnmpMib myMib)" + Def.LBRACE);
    }

    protected void buildGetNextHeader() throws IOException {
	getNext_impl.append(Def.TAB  + "/**\n" + Def.TAB  + " * " + MessageHandler.getMessage("generate.meta.comment.getNext") + "\n" + Def.TAB  + " */\n"); 
	getNext_impl.append(Def.TAB + Def.PUBLIC + Def.SNMP_VARBIND + " " + Def.GET_NEXT + "(long[] oid, int pos)\n" + Def.TAB2 + Def.THROWS + Def.EXCP_SNMP + Def.LBRACE);
	// When no arc is left at pos, the generated getNext restarts from a one-element oid of -1 at
	// position 0.
	getNext_impl.append("\n" + Def.TAB2 + "if (oid.length <= pos)" + Def.LBRACE + Def.TAB3 + "oid = new long[1]" + Def.SEMICOLON + Def.TAB3 + "pos = 0" + Def.SEMICOLON + Def.TAB3 + "oid[0] = (long) -1" + Def.SEMICOLON + Def.TAB3 + Def.RETURN + Def.GET_NEXT + "(oid, pos)" + Def.SEMICOLON + Def.TAB2 + Def.RBRACE);
	// The try and switch opened here stay open; table cases are appended inside them and
	// closeGetNext closes both.
	getNext_impl.append(Def.TAB2 + "int next = (int) oid[pos]" + Def.SEMICOLON + Def.TAB2 +  Def.SNMP_VARBIND + " result = null" + Def.SEMICOLON + Def.TAB2 +"try" + Def.LBRACE + Def.TAB3 + "switch(next)" + Def.LBRACE);
    }


    protected void buildGetterHeader() throws IOException {
	get_impl.append(Def.TAB  + "/**\n" + Def.TAB  + " * " + MessageHandler.getMessage("generate.meta.comment.getter") + "\n" + Def.TAB  + " */\n"); 
	get_impl.append(Def.TAB + Def.PUBLIC + Def.SNMP_VALUE + " " + Def.GET + "(long[] oid, int pos)\n" + Def.TAB2 + Def.THROWS + Def.EXCP_SNMP + Def.LBRACE);

	// In the generated get, moi is true only when one arc follows pos and it is 0, for example oid
	// {1,5,0} at pos 1 gives length 3 equal to pos+2 and last arc 0, so moi is true.
	get_impl.append("\n" + Def.TAB2 + "boolean moi = false" + Def.SEMICOLON + Def.TAB2 + "int length = oid.length" + Def.SEMICOLON + Def.TAB2 + "if (pos >= length)" + "\n" + Def.TAB3 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOACCESS + ")" + Def.SEMICOLON + Def.TAB2 + "if ((pos + 2) == length)" + Def.LBRACE + Def.TAB3 + "moi = (oid[length - 1] == 0) ? true : false;\n" + Def.TAB2 + Def.RBRACE + Def.TAB2 + "switch((int)oid[pos])" + Def.LBRACE);
    }

    protected void buildSetterHeader() throws IOException {
	set_impl.append(Def.TAB  + "/**\n" + Def.TAB  + " * " + MessageHandler.getMessage("generate.meta.comment.setter") + "\n" + Def.TAB  + " */\n"); 

	set_impl.append(Def.TAB + Def.PUBLIC + Def.SNMP_VALUE + " " + Def.SET + "(" + Def.SNMP_VALUE + " x, long[] oid, int pos)\n" + Def.TAB2 + Def.THROWS + Def.EXCP_SNMP + Def.LBRACE);

	// The generated set starts with moi true and changes it only when pos equals length-2, so
	// other lengths still reach the case body.
	set_impl.append("\n" + Def.TAB2 + "boolean moi = true" + Def.SEMICOLON + Def.TAB2 + "int length = oid.length" + Def.SEMICOLON + Def.TAB2 + "if ( pos >= length)" + "\n" + Def.TAB3 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOACCESS + ")" + Def.SEMICOLON + Def.TAB2 + "if (pos == (length -2))" + Def.LBRACE + Def.TAB3 + "moi = (oid[length - 1] == 0) ? true : false;\n" + Def.TAB2 + Def.RBRACE + Def.TAB2 + "switch((int)oid[pos])" + Def.LBRACE);
    }

    protected void buildCheckerHeader() throws IOException {
	check_impl.append(Def.TAB  + "/**\n" + Def.TAB  + " * " + MessageHandler.getMessage("generate.meta.comment.checker") + "\n" + Def.TAB  + " */\n"); 

	check_impl.append(Def.TAB + Def.PUBLIC + Def.VOID + Def.CHECK + "(" + Def.SNMP_VALUE + " x, long[] oid, int pos)\n" + Def.TAB2 + Def.THROWS + Def.EXCP_SNMP + Def.LBRACE);

	// The generated check uses the same moi rule as get: it starts false and becomes true only for
	// one trailing 0 arc.
	check_impl.append("\n" + Def.TAB2 + "boolean moi = false" + Def.SEMICOLON + Def.TAB2 + "int length = oid.length" + Def.SEMICOLON + Def.TAB2 + "if ( pos >= length)" + "\n" + Def.TAB3 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOACCESS + ")" + Def.SEMICOLON + Def.TAB2 + "if ((pos + 2) == length)" + Def.LBRACE + Def.TAB3 + "moi = (oid[length - 1] == 0) ? true : false;\n" + Def.TAB2 + Def.RBRACE + Def.TAB2 + "switch((int) oid[pos])" + Def.LBRACE);
    }

    protected void closeConstructor() throws IOException {
	// The array size equals counter because handleInit filled indices 0 through counter-1.
	constructor.append(Def.TAB2 + Def.SNMP_VARLIST + " = new int[" + String.valueOf(counter) + "]" + Def.SEMICOLON + init_impl.toString());

	// After the array is filled, the generated constructor passes it to the static method named by
	// Def.SNMP_SORT on Def.SNMP_NODE.
	constructor.append(Def.TAB2 + Def.SNMP_NODE + "." + Def.SNMP_SORT + "(" + Def.SNMP_VARLIST + ")" + Def.SEMICOLON + Def.TAB + Def.RBRACE + "\n");
    }

    protected void defaultGetterMeth() throws IOException {
	get_impl.append(Def.TAB4 + "break" + Def.SEMICOLON);
    }

    protected void endGetterMeth() throws IOException {
	get_impl.append(Def.TAB2 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOSUCHNAME + ")" + Def.SEMICOLON);
    }

    protected void closeGetterMeth() throws IOException {
	// close all cases
	//
	get_impl.append(Def.TAB3 + "default:\n");
	// The default case only breaks, so an unknown arc reaches the noSuchName throw added by
	// endGetterMeth.
	defaultGetterMeth();
	get_impl.append(Def.TAB2 + Def.RBRACE);

	endGetterMeth();
	get_impl.append(Def.TAB + Def.RBRACE + "\n");
    }

    protected void defaultGetNext() throws IOException {
	// Trace for oid {-1} at pos 0: pos+1 equals the length, so index becomes {-1,0}; get finds no
	// case for -1 and throws noSuchName, which the catch in closeGetNext handles.
	getNext_impl.append(Def.TAB5 + "long[] index = new long[2]" + Def.SEMICOLON + Def.TAB5 + "if ( (pos+1) == oid.length) " + Def.LBRACE + Def.TAB6 + "index[0] = next" + Def.SEMICOLON + Def.TAB5 + Def.N_RBRACE + " else " + Def.LBRACE + Def.TAB6 + "index[0] = " + Def.METH_NEXTID + "(" + Def.SNMP_VARLIST + ", oid[pos])" + Def.SEMICOLON + Def.TAB5 + Def.RBRACE + Def.TAB5 + "index[1] = 0" + Def.SEMICOLON + Def.TAB5 + Def.SNMP_VALUE + " val = " + Def.GET + "(index,0)" + Def.SEMICOLON + Def.TAB5 +Def.RETURN + Def.NEW + Def.SNMP_VARBIND + "(" + Def.NEW + Def.SNMP_OID + "(index), val)" + Def.SEMICOLON);

    }

    protected void closeGetNext() throws IOException {
	getNext_impl.append(Def.TAB4 + "default:\n");
	defaultGetNext();
	// On any status exception the generated getNext moves to the arc that the method named by
	// Def.METH_NEXTID returns for varList and oid[pos], then retries with that single arc at
	// position 0.
	getNext_impl.append(Def.TAB3 + Def.RBRACE + Def.TAB2 + Def.RBRACE + Def.TAB2 + "catch(" + Def.EXCP_SNMP + " e)" + Def.LBRACE + Def.TAB3 + "long[] newOid = new long[1]" + Def.SEMICOLON + Def.TAB3 + "newOid[0] = " + Def.METH_NEXTID + "(" + Def.SNMP_VARLIST + ", oid[pos])" + Def.SEMICOLON + Def.TAB3 + Def.RETURN + Def.GET_NEXT + "(newOid, 0)" + Def.SEMICOLON + Def.TAB2 + Def.RBRACE + Def.TAB + Def.RBRACE + "\n");
    }

    protected void defaultSetterMeth() throws IOException {
	set_impl.append(Def.TAB4 + "break" + Def.SEMICOLON);
    }

    protected void endSetterMeth() throws IOException {
	set_impl.append(Def.TAB2 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOSUCHNAME + ")" + Def.SEMICOLON);
    }

    protected void closeSetterMeth() throws IOException {
	// now close all cases
	//
	set_impl.append(Def.TAB3 + "default:\n");
	// Mirrors the getter: an unknown arc breaks out and the following throw reports noSuchName.
	defaultSetterMeth();
	set_impl.append(Def.TAB2 + Def.RBRACE);
	
	endSetterMeth();

	set_impl.append(Def.TAB + Def.RBRACE + "\n");
    }

    protected void defaultCheckerMeth() throws IOException {
	// The check default throws noSuchName directly, since the generated check has no code after
	// its switch.
	check_impl.append(Def.TAB4 + Def.THROW_NEW + Def.EXCP_SNMP + "(" + Def.EXCP_SNMP + "." + Def.V_NOSUCHNAME + ")" + Def.SEMICOLON);
    }

    protected void closeCheckerMeth() throws IOException {
	// now close all cases
	//
	check_impl.append(Def.TAB3 + "default:\n");
	defaultCheckerMeth();
	// Closes the switch and the method in one append, with no trailing throw.
	check_impl.append(Def.TAB2 + Def.RBRACE + Def.TAB + Def.RBRACE + "\n");
    }

    protected void buildVarList() throws IOException {
	// The field name node must equal MBEAN_NAME and the literal "node." used by the table cases.
	var_def.append(Def.TAB + Def.PRIVATE + prefix + varName + Def.MBEANSUFFIX + " node" + Def.SEMICOLON);
    }

    protected void buildSetInstance() throws IOException {
	// The generated setter assigns the bean to the field that every generated case reads.
	moi_impl.append(Def.TAB + "/**\n" + Def.TAB + " * " + MessageHandler.getMessage("generate.meta.comment.setMoi") + "\n" + Def.TAB + " */\n" + Def.TAB + Def.PROTECTED + Def.VOID + Def.SET_MOI + "(" + prefix + varName + Def.MBEANSUFFIX + " var)" + Def.LBRACE + Def.TAB2 + MBEAN_NAME + " = var" + Def.SEMICOLON + Def.TAB + Def.RBRACE + "\n");  
    }

    /**
     * Each buffer holds one generated method and is appended to across all handleNode calls until
     * endOfGroup writes it.
     */
    protected StringBuffer getNext_impl = new StringBuffer();
    protected StringBuffer get_impl = new StringBuffer();
    protected StringBuffer set_impl = new StringBuffer();
    protected StringBuffer check_impl = new StringBuffer();
    /** the initialization of the varList in the constructor */  
    protected StringBuffer init_impl = new StringBuffer();

    /** variable definitions */
    protected StringBuffer var_def = new StringBuffer();
    /**
     * Holds the generated setter for the node field, written after check.
     */
    protected StringBuffer moi_impl = new StringBuffer();

    /**
     * Holds the generated constructor, finished by closeConstructor once counter is final.
     */
    protected StringBuffer constructor = new StringBuffer();
    protected StringBuffer accessors = new StringBuffer();

    /**
     * Must stay equal to the field name written by buildVarList, because the generated get, set
     * and check cases call the bean through it.
     */
    protected static String MBEAN_NAME = "node";

    /**
     * Number of varList slots assigned so far and the next index to use.
     */
    protected int counter = 0;
    /**
     * Counts the scalar nodes that handleNode processed; groups and tables are not counted.
     */
    protected int varCount = 0;
}
