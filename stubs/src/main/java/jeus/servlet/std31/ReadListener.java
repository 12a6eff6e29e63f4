// Stand-in for the application server's Servlet 3.1 read listener: the javax one under its name.
package jeus.servlet.std31;

public interface ReadListener extends javax.servlet.ReadListener {
}
