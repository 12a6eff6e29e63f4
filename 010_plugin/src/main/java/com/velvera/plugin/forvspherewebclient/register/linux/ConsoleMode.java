/*
 * Entry point that runs a RegisterLinux task on a new thread only when given exactly three
 * arguments, and otherwise prints the usage line.
 */
package com.velvera.plugin.forvspherewebclient.register.linux;

import com.velvera.plugin.vspherewebclient.register.share.RegisterLinux;

import java.util.concurrent.FutureTask;

public class ConsoleMode {

	public static void main(String[] args)  {
		if(args.length==3){
			FutureTask<Boolean> taskRegister = new FutureTask<Boolean>(new RegisterLinux(args));
			new Thread(taskRegister).start();
		}else{
			System.out.println("Usage: java -jar RegistrationTool.jar <vCenter_IP> <user> <password>");
		}
	}
}
