// Stand-in for the application server's base of the message catalogue classes.
package jeus.util.message;

public abstract class JeusMessage {
}
