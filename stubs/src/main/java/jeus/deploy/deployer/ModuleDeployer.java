// Stand-in for the application server's module deployer. The stand-in has no CDI container, so
// no class has a managed bean and the caller creates the instance itself.
package jeus.deploy.deployer;

public class ModuleDeployer {

    public Object findCDIManagedBean(Class<?> clazz) {
        return null;
    }
}
