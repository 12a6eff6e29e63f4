/*
 * Stand-in for the agent container's start-up: installs the VM-wide uncaught-exception
 * handler, then builds the module that a deployment descriptor names, starts it and stops it.
 * Usage: Container <descriptor resource>
 */
package com.sun.cacao;

import com.sun.cacao.container.j5core.impl.Java5UncaughtExceptionHandler;

public class Container {

    public static void main(String[] args) throws Exception {
        Java5UncaughtExceptionHandler.init();
        DeploymentDescriptor descriptor = DeploymentDescriptor.load(args[0]);
        Module module = (Module) Class.forName(descriptor.getModuleClass())
                .getConstructor(DeploymentDescriptor.class).newInstance(descriptor);
        module.start();
        System.out.println("Module " + descriptor.getName() + " started (" + module.getClass().getName() + ")");
        module.stop();
        System.out.println("Module " + descriptor.getName() + " stopped");
    }
}
