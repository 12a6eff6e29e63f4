/*
 * Interactive console front end for unregistration. It prompts for the vCenter address, user name,
 * password and a Y/N confirmation, then passes itself to Unregister as the ProcessUI. Unregister
 * reads the stored answers through the getters and reports back through the set and notify
 * methods. All prompts and messages use standard input and output.
 */
package com.velvera.plugin.forvspherewebclient.register.linux;

import com.velvera.plugin.vspherewebclient.register.share.ProcessUI;
import com.velvera.plugin.vspherewebclient.register.share.SharedWords;
import com.velvera.plugin.vspherewebclient.register.share.Unregister;
import com.velvera.plugin.vspherewebclient.register.share.enume.State;
import com.velvera.plugin.vspherewebclient.register.share.enume.ToolType;

import java.io.Console;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;

public class Main implements ProcessUI, SharedWords {
	/**
	 * Prepended to error text with no separating space, so a message "x" prints as the mark
	 * immediately followed by "x".
	 */
	private static final String ERROR_MARK = "********* error happend! *********";
	private static final String SEPERATOR = "------------------------------------------------------------------------------------------";
	
	private String vCenterIp;
	private String userName;
	private String password;
	
	/**
	 * Any exception from the prompt flow or from Unregister.go() ends up here; a null message is
	 * appended by StringBuilder as the text "null".
	 */
	public static void main(String[] args) {
		Main main = new Main();
		try{
			main.execuete();
		}catch(Exception e){
			main.setErrorMessage(e.getMessage());
		}
	}

	/**
	 * For example, plsEnter("User Name") yields "Please enter User Name : ".
	 */
	private String plsEnter(String label){
		return new StringBuilder("Please enter ").append(label).append(" : ").toString();
	}
	
	public void execuete() throws Exception{
        Scanner in = new Scanner(System.in);
        
        System.out.println(SEPERATOR);
        System.out.println(UNREGISTER_TOOL_TITLE);
        System.out.println("This tool is for:");
        System.out.println(SEPERATOR);
        System.out.println(NAME);
        System.out.println(new StringBuilder("Version ").append(VERSION).toString());
        System.out.println(SEPERATOR);
        System.out.println(DESC2_UNREGISTER);
        System.out.println();
        
        System.out.println("To unregister the management plug-in to the vCenter Server, enter vCenter Server Info below:");
        
        // Scanner.next() returns one whitespace-delimited token, so an address or name containing
        // spaces is split and only its first part is kept here.
        do{
            System.out.println(plsEnter("IP or Hostname"));
            vCenterIp = in.next();
        }while(StringUtils.isBlank(vCenterIp));
        
        do{
        	System.out.println(plsEnter("User Name"));
            userName = in.next();
        }while(StringUtils.isBlank(userName));
        
        do{
        	System.out.println(plsEnter("Password"));
        	
        	// The password is read through the console, when one is present, so it is not echoed. A null result leaves
        	// password blank, so the prompt repeats.
        	Console console = System.console();
        	char[] passwordArray = console != null ? console.readPassword("") : in.next().toCharArray();
            if(passwordArray!=null){
            	password = new String(passwordArray);
            }
        }while(StringUtils.isBlank(password));        
        
        
        //Get user's confirmation
        String sure = null;
        // Only Y or N, in either case, ends the loop; any other token, such as "yes", asks again.
        do{
        	System.out.println();
        	System.out.println("The unregistration flow is going to start. Are you sure ? (Y/N)");
        	sure = in.next();
        }while(StringUtils.isBlank(sure) || (!"Y".equalsIgnoreCase(sure) && !"N".equalsIgnoreCase(sure)));
        
        //If user choose not to do it
        if("N".equalsIgnoreCase(sure)){
        	System.out.println("The tool is terminated by not confirming to start the unregistration flow.");
        	return;
        }
        
        // The fields must all be filled before this point, because Unregister reads them back
        // through the ProcessUI getters.
        Unregister unregister = new Unregister(this);
        
        unregister.go();
	}

	@Override
	public String getvCenterIp() {
		return this.vCenterIp;
	}

	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public String getPassword() {
		return this.password;
	}

	@Override
	public void setRunningMessage(String msg) {
		System.out.println( msg );
	}

	@Override
	public void setErrorMessage(String msg) {
		System.out.println( new StringBuilder(ERROR_MARK).append(msg).toString());
	}

	/**
	 * Console mode shows no progress, so percentages are ignored.
	 */
	@Override
	public void setProgress(double percentage) {
		//Do nothing
	}

	@Override
	public void showLogin() {
		//Do nothing
	}

	/**
	 * Prints the description of State.UNINSTALLED followed by a restart reminder.
	 */
	@Override
	public void notifyDone() {
        System.out.println(State.UNINSTALLED.getDescription());
        System.out.println("Please restart the vCenter server to completely clean cached data.");
	}

	/**
	 * LINUX makes ProcessActions call these methods directly on its worker thread instead of
	 * queueing them with Platform.runLater.
	 */
	@Override
	public ToolType getToolType() {
		return ToolType.LINUX;
	}
	
}
