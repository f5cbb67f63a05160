package se.pelrabex.mt.tools.concurrent;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * A chain of steps that alternate between background threads ("make") and the Swing event
 * thread ("send"). Each step starts as soon as the step before it is done; steps are appended to
 * a running chain.
 * <p>
 * A step that throws fails the chain: the following one-argument steps are skipped and the error
 * travels on. Two-argument steps ({@code send((value, error) -> ...)},
 * {@code thenMake((value, error) -> ...)}) always run and receive the error, which they handle.
 * {@link #thenResolve(Consumer)} always runs and passes the outcome on unchanged.
 *
 * @param <T> the value the chain carries after its last step
 */
public final class WorkChain<T> {

    private static final Logger LOG = Logger.getLogger(WorkChain.class.getName());
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "WorkChain-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private static final Executor EDT = SwingUtilities::invokeLater;
    private static final Worker WORKER = new DefaultWorker();

    private final CompletableFuture<T> future;

    private WorkChain(CompletableFuture<T> future) {
        this.future = future;
    }

    /**
     * A function that may throw checked exceptions.
     */
    @FunctionalInterface
    public interface ThrowFunction<A, B> {

        B apply(A value) throws Exception;
    }

    /**
     * Starts chains.
     */
    public interface Worker {

        /**
         * Starts a chain with a step on a background thread.
         */
        <T> WorkChain<T> make(Callable<T> task);

        /**
         * Starts a chain with a step on the event thread.
         */
        <T> WorkChain<T> send(Callable<T> task);

        /**
         * Starts a chain that already holds a value.
         */
        <T> WorkChain<T> of(T value);
    }

    /**
     * @return the worker that runs steps on a shared pool of daemon threads and on the Swing event
     * thread
     */
    public static Worker start() {
        return WORKER;
    }

    /**
     * Runs the action with the value on the event thread and passes the value on.
     */
    public WorkChain<T> send(Consumer<? super T> action) {
        return new WorkChain<>(future.thenApplyAsync(value -> {
            action.accept(value);
            return value;
        }, EDT));
    }

    /**
     * Runs the action on the event thread with the value (null after an error) and the error, if
     * any. The error counts as handled; the value is passed on.
     */
    public WorkChain<T> send(BiConsumer<? super T, Optional<Throwable>> action) {
        return new WorkChain<>(future.handleAsync((value, error) -> {
            action.accept(value, Optional.ofNullable(unwrap(error)));
            return value;
        }, EDT));
    }

    /**
     * Runs the function with the value on the event thread and sends its result back into the
     * chain.
     */
    public <R> WorkChain<R> sendBack(ThrowFunction<? super T, ? extends R> function) {
        return new WorkChain<>(future.thenApplyAsync(value -> call(function, value), EDT));
    }

    /**
     * Runs the function with the value on a background thread.
     */
    public <R> WorkChain<R> thenMake(ThrowFunction<? super T, ? extends R> function) {
        return new WorkChain<>(future.thenApplyAsync(value -> call(function, value), BACKGROUND));
    }

    /**
     * Runs the function on a background thread with the value (null after an error) and the error,
     * if any. The error counts as handled.
     */
    public <R> WorkChain<R> thenMake(BiFunction<? super T, Optional<Throwable>, ? extends R> function) {
        return new WorkChain<>(future.handleAsync(
                (value, error) -> function.apply(value, Optional.ofNullable(unwrap(error))), BACKGROUND));
    }

    /**
     * Runs the function with the value on a background thread and continues with the result of the
     * stage it returns, for example another chain's {@link #done()}.
     */
    public <R> WorkChain<R> thenFlatten(Function<? super T, ? extends CompletionStage<R>> function) {
        return new WorkChain<>(future.thenComposeAsync(function, BACKGROUND));
    }

    /**
     * Runs the action on a background thread whether the chain succeeded or failed, with the error
     * if any, and passes the outcome on unchanged. Used for clean-up.
     */
    public WorkChain<T> thenResolve(Consumer<Optional<Throwable>> action) {
        CompletableFuture<T> next = new CompletableFuture<>();
        future.whenCompleteAsync((value, error) -> {
            try {
                action.accept(Optional.ofNullable(unwrap(error)));
            } catch (RuntimeException | Error ex) {
                if (error == null) {
                    next.completeExceptionally(ex);
                    return;
                }
                Throwable cause = unwrap(error);
                if (cause != ex) {
                    cause.addSuppressed(ex);
                }
            }
            if (error != null) {
                next.completeExceptionally(unwrap(error));
            } else {
                next.complete(value);
            }
        }, BACKGROUND);
        return new WorkChain<>(next);
    }

    /**
     * Ends the chain. An error that no step handled is logged.
     *
     * @return the outcome of the chain
     */
    public CompletableFuture<T> done() {
        future.whenComplete((value, error) -> {
            if (error != null) {
                LOG.log(Level.WARNING, "Work chain failed", unwrap(error));
            }
        });
        return future;
    }

    private static <A, B> B call(ThrowFunction<? super A, ? extends B> function, A value) {
        try {
            return function.apply(value);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CompletionException(ex);
        }
    }

    private static Throwable unwrap(Throwable error) {
        Throwable t = error;
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static final class DefaultWorker implements Worker {

        @Override
        public <T> WorkChain<T> make(Callable<T> task) {
            return new WorkChain<>(CompletableFuture.supplyAsync(() -> call(task), BACKGROUND));
        }

        @Override
        public <T> WorkChain<T> send(Callable<T> task) {
            return new WorkChain<>(CompletableFuture.supplyAsync(() -> call(task), EDT));
        }

        @Override
        public <T> WorkChain<T> of(T value) {
            return new WorkChain<>(CompletableFuture.completedFuture(value));
        }

        private static <T> T call(Callable<T> task) {
            try {
                return task.call();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new CompletionException(ex);
            }
        }
    }
}
