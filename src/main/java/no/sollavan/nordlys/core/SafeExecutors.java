/*
 * Builds thread pools whose tasks are wrapped so that a thrown exception is logged through
 * CrashLog and kept inside the task instead of escaping the worker. fixed and cached create a
 * standard pool with named threads from factory. wrap then hands that pool to SafeExecutorService,
 * which runs every executed or submitted task through safe before delegating and forwards
 * lifecycle calls unchanged. swallow decides what stays contained: ThreadDeath and
 * VirtualMachineError are rethrown, the latter after logging, and everything else ends once it is
 * recorded.
 */
package no.sollavan.nordlys.core;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread pools whose every task is isolated from breaking the pool. */
public final class SafeExecutors {

    private SafeExecutors() {
    }

    /** Fixed-size pool; tasks only run once a worker is free, so concurrency is bounded too. */
    public static ExecutorService fixed(int threads, String namePrefix) {
        return wrap(Executors.newFixedThreadPool(threads, factory(namePrefix)));
    }

    public static ExecutorService cached(String namePrefix) {
        return wrap(Executors.newCachedThreadPool(factory(namePrefix)));
    }

    static ExecutorService wrap(ExecutorService delegate) {
        return new SafeExecutorService(delegate);
    }

    /** Worker threads die with a diagnosis when something slips past the task guard. */
    static ThreadFactory factory(String namePrefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            // The counter is per factory and shared by all threads of that pool, so the prefix
            // "io" yields io-1, io-2 and so on.
            Thread t = new Thread(r, namePrefix + "-" + n.incrementAndGet());
            // The handler records whatever still escapes a task, such as an error that swallow
            // rethrows on the execute path.
            t.setUncaughtExceptionHandler((thread, error) -> CrashLog.record(error));
            return t;
        };
    }

    static Runnable safe(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                swallow(t);
            }
        };
    }

    static <T> Callable<T> safe(Callable<T> c) {
        return () -> {
            try {
                return c.call();
            } catch (Throwable t) {
                swallow(t);
                // A failing Callable is recorded and its exception rethrown, so its Future
                // completes with an ExecutionException rather than a null result.
                if (t instanceof Exception) {
                    throw (Exception) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new Exception(t);
            }
        };
    }

    static void swallow(Throwable t) {
        // ThreadDeath is rethrown without being logged, so a thread being stopped still stops.
        if (t instanceof ThreadDeath) {
            throw (ThreadDeath) t;
        }
        try {
            CrashLog.record(t);
        } catch (Throwable sink) {
            // A throwing crash logger must not take the worker thread down with it.
        }
        // VirtualMachineError is logged first and then rethrown, so memory or stack exhaustion is
        // not hidden behind a normal task completion.
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        }
    }

    private static final class SafeExecutorService extends AbstractExecutorService {

        private final ExecutorService delegate;

        SafeExecutorService(ExecutorService delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            // AbstractExecutorService routes invokeAll and invokeAny through execute, so those
            // tasks are wrapped here too.
            delegate.execute(safe(command));
        }

        @Override
        public Future<?> submit(Runnable task) {
            return delegate.submit(safe(task));
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            return delegate.submit(safe(task));
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            return delegate.submit(safe(task), result);
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            // The pending tasks come back as the delegate holds them, that is, the safe wrappers
            // or the delegate's futures rather than the caller's own objects.
            return delegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }
}
