package se.pelrabex.mt.queries.ui.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * Owns the lifetime of a query result model and all asynchronous work started
 * from it. The session is closed when the repository is closing; after that,
 * completions of asynchronous work are no longer applied.
 */
public final class QueryResultSession implements AutoCloseable
{
    private static final Logger LOG =
            Logger.getLogger(QueryResultSession.class.getName());

    private final Object stateLock = new Object();
    private final ReentrantReadWriteLock reads = new ReentrantReadWriteLock();
    /**
     * Read count per thread, so nested call()s on one thread stay registered until the outermost
     * read ends. cancel() interrupts every thread listed here.
     */
    private final Map<Thread, Integer> running = new HashMap<>();
    private final List<Runnable> cleanup = new ArrayList<>();
    private final List<QueryResultSession> children = new ArrayList<>();
    private final MTStore store;
    private final MTWorkspace workspace;
    private final MTRepository repository;
    /**
     * Volatile, so isActive() and the unlocked checks see a close made on another thread.
     */
    private volatile boolean active = true;

    private final MTRepositoryStateListener listener =
            new MTRepositoryStateListener()
            {
                @Override
                public void repositoryOpened(MTRepositoryHeader repository,
                        MTWorkspaceHeader workspace)
                {
                }

                @Override
                public void repositoryClosing(MTRepositoryHeader repository,
                        MTWorkspaceHeader workspace)
                {
                    close();
                }
            };

    /**
     * Creates a session if both repository and workspace are still open. If
     * either is closed, the session is returned in a closed state.
     *
     * @param store source store
     */
    public QueryResultSession(MTStore store)
    {
        this.store = store;
        // The listener is registered before the workspace and repository are read, so a closing
        // that starts in between still closes the session.
        store.addRepositoryStateListener(listener);
        this.workspace = store.getCurrentWorkspace();
        this.repository = store.getCurrentRepository();
        // close() also removes the listener, so a session that starts closed leaves nothing
        // registered.
        if (workspace == null || repository == null)
        {
            close();
        }
    }

    /**
     * @return workspace bound to this session
     */
    public MTWorkspace getWorkspace()
    {
        return workspace;
    }

    /**
     * @return repository bound to this session
     */
    public MTRepository getRepository()
    {
        return repository;
    }

    /**
     * @return true until this session has been cancelled or closed
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Runs a store read and prevents close() from completing until it finishes.
     *
     * @param <T> result type
     * @param action read action
     * @return action result
     * @throws Exception when action fails
     */
    public <T> T call(Callable<T> action) throws Exception
    {
        // A held read lock makes close() wait until this read ends.
        reads.readLock().lockInterruptibly();
        Thread thread = Thread.currentThread();
        boolean registered = false;
        try
        {
            // active is checked and the thread registered under the same lock that cancel() holds
            // while interrupting, so no read can start unnoticed after a cancel.
            synchronized (stateLock)
            {
                if (!active)
                {
                    throw new CancellationException(
                            "Query repository session is closed");
                }
                running.merge(thread, 1, Integer::sum);
                registered = true;
            }
            return action.call();
        }
        finally
        {
            if (registered)
            {
                synchronized (stateLock)
                {
                    // The entry is dropped when the count reaches zero. For example, two nested
                    // reads go from 2 to 1 and then are removed.
                    running.computeIfPresent(thread,
                            (key, count) -> count == 1 ? null : count - 1);
                }
            }
            // The read lock is released before unregisterIfIdle(), because a thread that holds a
            // read lock cannot take the write lock.
            reads.readLock().unlock();
            // Wakes a close() that waits on the state lock for the reads to finish.
            synchronized (stateLock)
            {
                stateLock.notifyAll();
            }
            unregisterIfIdle();
        }
    }

    /**
     * Runs an action while the session is active. The state lock keeps the
     * session from being cancelled while the action is running.
     *
     * @param action action to run
     */
    public void runIfActive(Runnable action)
    {
        // The action runs under the state lock, so cancel() and close() wait until it returns.
        synchronized (stateLock)
        {
            if (active)
            {
                action.run();
            }
        }
    }

    /**
     * Schedules an action on EDT that only runs if the session is still active.
     *
     * @param action action to schedule
     */
    public void invokeLater(Runnable action)
    {
        // active is checked when the action runs on the EDT, not when it is scheduled.
        SwingUtilities.invokeLater(() -> runIfActive(action));
    }

    /**
     * Registers an action that is run once when the session ends.
     * If the session is already closed, the action runs immediately and its
     * returned deregistration handle becomes a no-op.
     *
     * @param action cleanup action
     * @return action that removes the cleanup action before it runs
     */
    public Runnable onClose(Runnable action)
    {
        synchronized (stateLock)
        {
            if (active)
            {
                cleanup.add(action);
                return () ->
                {
                    synchronized (stateLock)
                    {
                        // remove drops the first equal entry, so an action registered twice needs
                        // both handles.
                        cleanup.remove(action);
                    }
                };
            }
        }
        // Runs outside the lock, on the calling thread.
        action.run();
        return () ->
        {
        };
    }

    /**
     * Runs read on a background thread and calls apply on EDT while the
     * session is still active.
     *
     * @param <T> result type
     * @param read read action
     * @param apply update action
     * @return future completed after the update has been applied
     */
    public <T> CompletableFuture<T> submit(Callable<T> read,
            Consumer<T> apply)
    {
        CompletableFuture<T> completion = new CompletableFuture<>();
        // A session closed after this check still cancels the future. call() then throws
        // CancellationException, which reaches fail() as the cause and cancels the future because
        // the session is inactive.
        if (!active)
        {
            completion.cancel(false);
            return completion;
        }
        new SwingWorker<T, Void>()
        {
            @Override
            protected T doInBackground() throws Exception
            {
                return call(read);
            }

            @Override
            protected void done()
            {
                try
                {
                    T result = get();
                    // apply runs on the EDT under the state lock. An exception from it is logged
                    // and fails the future.
                    runIfActive(() -> apply.accept(result));
                    if (active)
                    {
                        completion.complete(result);
                    }
                    else
                    {
                        completion.cancel(false);
                    }
                }
                catch (CancellationException ex)
                {
                    completion.cancel(false);
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                    completion.completeExceptionally(ex);
                }
                catch (ExecutionException ex)
                {
                    fail(ex.getCause());
                }
                catch (RuntimeException ex)
                {
                    fail(ex);
                }
            }

            private void fail(Throwable failure)
            {
                if (active)
                {
                    LOG.log(Level.WARNING, "Could not load query result data",
                            failure);
                    completion.completeExceptionally(failure);
                }
                else
                {
                    completion.cancel(false);
                }
            }
        }.execute();
        return completion;
    }

    void own(QueryResultSession child)
    {
        synchronized (stateLock)
        {
            children.add(child);
        }
    }

    /**
     * Deactivates this session, interrupts its running reads and runs the
     * registered cleanup actions.
     */
    public void cancel()
    {
        List<Runnable> actions;
        synchronized (stateLock)
        {
            active = false;
            running.keySet().forEach(Thread::interrupt);
            // Actions are copied and cleared under the lock and run outside it, so each runs at
            // most once and can call back into the session. An action that throws is logged, and
            // the rest still run.
            actions = new ArrayList<>(cleanup);
            cleanup.clear();
        }
        for (Runnable action : actions)
        {
            try
            {
                action.run();
            }
            catch (RuntimeException ex)
            {
                LOG.log(Level.WARNING, "Could not clean up query result session",
                        ex);
            }
        }
        unregisterIfIdle();
    }

    private void unregisterIfIdle()
    {
        // tryLock succeeds only when no read holds the lock, so the listener is removed by
        // whichever finishes last: cancel() or the final read.
        if (!active && reads.writeLock().tryLock())
        {
            try
            {
                store.removeRepositoryStateListener(listener);
            }
            finally
            {
                reads.writeLock().unlock();
            }
        }
    }

    @Override
    public void close()
    {
        // Waiting for the reads below while this thread holds a read lock would block forever. A
        // close from inside call() is therefore refused, including a repositoryClosing delivered
        // on such a thread.
        if (reads.getReadHoldCount() != 0)
        {
            throw new IllegalStateException(
                    "A query read cannot close its own session");
        }
        cancel();
        // Waits until every running read has finished. Waiting releases the state lock, so a read
        // that needs it can still finish when close() runs inside runIfActive().
        boolean interrupted = false;
        synchronized (stateLock)
        {
            while (reads.getReadLockCount() != 0)
            {
                try
                {
                    stateLock.wait();
                }
                catch (InterruptedException ex)
                {
                    interrupted = true;
                }
            }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
        List<QueryResultSession> owned;
        synchronized (stateLock)
        {
            owned = new ArrayList<>(children);
        }
        // Children are closed outside the state lock, after this session's reads have drained.
        owned.forEach(QueryResultSession::close);
        store.removeRepositoryStateListener(listener);
    }
}
