/*
 * Command-line entry for storing SQL Server credentials. main parses -u/--username and
 * -p/--password. Unless -f/--force is given, it first checks that the credentials open a
 * connection at the JDBC URL read from server.xml. Accepted credentials go to ParseXML.encrypt,
 * which writes them encrypted into the sld Resource.
 */
package com.sap.businessone.sld.tool;

import com.sap.businessone.sld.util.DBConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 
 * 该类用于初次安装SLD，SLD服务开启，第一次修改sql的服务器账号密码的用命令行
 */
public class CommandUpdate {
	public static void main(String[]args){
		
		
		
		String usageMsg =
				"Usage: updateSQLServerAccount [args...]" + "\n" +
				"Where [args...] are:" + "\n" +
				"-u, --username  <value>        SQLServer username" + "\n" +
				"-p, --password  <value>        SQLServer password"+"\n" +
				"Where [option...] are:" + "\n" +
				"-help                          help information" + "\n" +
				"-f, --force                    force update the account" + "\n";
		try{		
			String username="";
			String password="";
			Boolean checkConnection=true;
			// Flags match case-insensitively, and a repeated flag overwrites the earlier value; -u
			// sa -p x -f sets both values and skips the connection check. A value flag in last
			// position reads past the array, and the outer catch reports it as invalid input.
			for(int i=0;i<args.length;i++){
				if(args[i].equalsIgnoreCase("-u")){
					username=args[i+1];
				}
				if(args[i].equalsIgnoreCase("--username")){
					username=args[i+1];
				}
				if(args[i].equalsIgnoreCase("-p")){
					password=args[i+1];
				}
				if(args[i].equalsIgnoreCase("--password")){
					password=args[i+1];
				}
				if(args[i].equalsIgnoreCase("-f")){
					checkConnection=false;
				}
				if(args[i].equalsIgnoreCase("--force")){
					checkConnection=false;
				}
				// Help prints the usage but does not stop parsing, so -h together with both
				// credentials still updates the account.
				if(args[i].equalsIgnoreCase("-h")){
					System.out.println(usageMsg);
				}
				if(args[i].equalsIgnoreCase("--help")){
					System.out.println(usageMsg);
				}
			}
			// Both values are required even with --force; an empty string counts as missing.
			if(username.equals("")||password.equals(""))
			{
				System.out.println("invaild username and password. -h,--help to see help information");
			}
			else
			{
				 new CommandUpdate().updateAccount(username,password,checkConnection);
			}
			
		}catch(Exception e)
		{
			System.out.println("invaild username and password. -h,--help to see help information");
		}
	}
	
	private void updateAccount()
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		try {
			System.out.println("Please input username");
			String username=reader.readLine();
			System.out.println("Please input password");
			String password=reader.readLine();
			String url=ParseXML.getJDBCURL();
			try {
				Boolean flag=DBConnection.isConnectDB(url, username, password);
				if(flag)
				{
					System.out.println("Do you really want to update your SQL server account?Y/N");
					String res=reader.readLine();
					if(res.equalsIgnoreCase("Y"))
					{
						ParseXML.encrypt(username, password);
						System.out.println("update successful,please restart SLD service");
						System.out.println("press anykey to exit!");
						String success=reader.readLine();
						if(success!=null)
						{
							System.exit(0);
						}
					}
					else
					{
						updateAccount();
					}
				}
				else
				{
					System.out.println("invaild username and password,can not connect to database");
					updateAccount();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
					
			
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}

	}
	

	public void updateAccount(String username,String password,Boolean checkConnection) {
		// With the check on, nothing is written unless isConnectDB confirms a connection, so
		// server.xml keeps its old values on failure.
		if(checkConnection)
		{
			String url=ParseXML.getJDBCURL();
			Boolean flag=DBConnection.isConnectDB(url, username, password);
			if(flag)
			{
				// ParseXML.encrypt may end the JVM with a nonzero exit code on XML or cipher
				// errors, in which case the success message is never printed.
				ParseXML.encrypt(username, password);
				System.out.println("Update account successfully, please restart SLD service.");
			}
			else
			{
				System.out.println("Invaild username and password, can not connect to database.");
			}
		}
		else
		{
			ParseXML.encrypt(username, password);
			System.out.println("Force update account successfully, please restart SLD service.");
		}

	}


}
