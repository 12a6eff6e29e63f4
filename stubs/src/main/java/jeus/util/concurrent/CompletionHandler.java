// Stand-in for the application server's completion callback of an asynchronous operation.
package jeus.util.concurrent;

public interface CompletionHandler<V> {

    void completed(V result);

    void failed(Throwable exc);
}
