// Stand-in for the Tasks API's static helpers, under their shrunk name, on java.util.concurrent.
package com.google.android.gms.d;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public final class j
{
    /** Runs callable on executor. */
    public static <T> g<T> a( Executor executor, final Callable<T> callable )
    {
        return new g<>( CompletableFuture.supplyAsync( () ->
        {
            try
            {
                return callable.call();
            }
            catch ( Exception e )
            {
                throw new CompletionException( e );
            }
        }, executor ) );
    }

    /** Runs callable on a shared pool. */
    public static <T> g<T> a( Callable<T> callable )
    {
        return a( ForkJoinPool.commonPool(), callable );
    }

    /** Completes when all the tasks have, and fails if any of them fails. */
    public static g<Void> a( Collection<? extends g<?>> tasks )
    {
        CompletableFuture<?>[] futures = tasks.stream().map( task -> task.future ).toArray( CompletableFuture[]::new );
        return new g<>( CompletableFuture.allOf( futures ) );
    }
}
