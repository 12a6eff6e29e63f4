/*
 * Stand-in for the agent container's module base class (com.sun.cacao.Module), which no
 * registry serves: the container builds a module from its deployment descriptor, then starts
 * and stops it.
 */
package com.sun.cacao;

public abstract class Module {

    private final DeploymentDescriptor descriptor;

    public Module(DeploymentDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    protected abstract void start();

    protected abstract void stop();
}
