// Stand-in for the Tasks API's task, under its shrunk name: a CompletableFuture with the members
// that the cloud-save code calls.
package com.google.android.gms.d;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class g<T>
{
    final CompletableFuture<T> future;

    g( CompletableFuture<T> future )
    {
        this.future = future;
    }

    /** Whether the task completed with a result. */
    public boolean a()
    {
        return future.isDone() && !future.isCompletedExceptionally();
    }

    /** The result, or null while the task is not a success. */
    public T c()
    {
        return a() ? future.join() : null;
    }

    /** The failure, or null while the task has not failed. */
    public Exception d()
    {
        return future.handle( ( result, failure ) -> failure == null ? null : exception( failure ) ).getNow( null );
    }

    /** Runs the continuation once this task completes, whether it succeeded or failed, and
     *  completes with the task that the continuation gives back. */
    public <R> g<R> b( final a<T, g<R>> continuation )
    {
        return new g<>( future.handle( ( result, failure ) -> continuation.a( this ) )
            .thenCompose( next -> next.future ) );
    }

    /** Calls the listener if this task fails. */
    public g<T> a( final com.google.android.gms.d.d listener )
    {
        future.whenComplete( ( result, failure ) ->
        {
            if ( failure != null )
                listener.a( exception( failure ) );
        });
        return this;
    }

    private static Exception exception( Throwable failure )
    {
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
        return cause instanceof Exception ? (Exception)cause : new Exception( cause );
    }
}
