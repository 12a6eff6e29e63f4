// Stand-in for the application server's debug trace: where a thread stood when it was made.
package jeus.io.log;

public class DebugTrace extends Throwable {

    private static final long serialVersionUID = 1L;

    public DebugTrace(String threadName) {
        super("thread " + threadName);
    }
}
