/*
 * Defines a Module subclass that passes its descriptor to the superclass constructor and leaves
 * start and stop empty.
 */
package com.sun.cacao.noentrypoint;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;

public class NoEntryPointModule extends Module  {
    public NoEntryPointModule(DeploymentDescriptor desc) {
        super(desc);
    }

    protected void start(){
    }

    protected void stop(){

    }
}
