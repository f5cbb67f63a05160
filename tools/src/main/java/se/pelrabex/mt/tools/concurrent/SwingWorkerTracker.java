package se.pelrabex.mt.tools.concurrent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

/**
 * Keeps track of running Swing workers so that a closing component can wait for them. A worker
 * is registered when started and must report itself completed, typically in a finally block of
 * its done method.
 */
public class SwingWorkerTracker {

    private static final long TIMEOUT_SECONDS = 30;

    private final Set<SwingWorker<?, ?>> workers = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * @return the worker, so it can be executed directly
     */
    public <W extends SwingWorker<?, ?>> W workerStarted(W worker) {
        synchronized (workers) {
            workers.add(worker);
        }
        return worker;
    }

    public void workerCompleted(SwingWorker<?, ?> worker) {
        synchronized (workers) {
            workers.remove(worker);
            workers.notifyAll();
        }
    }

    /**
     * Blocks until every registered worker has completed.
     *
     * @throws TimeoutException when workers are still running after 30 seconds
     */
    public void waitForWorkersToComplete() throws InterruptedException, TimeoutException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        synchronized (workers) {
            while (!workers.isEmpty()) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException(workers.size() + " worker(s) still running");
                }
                TimeUnit.NANOSECONDS.timedWait(workers, left);
            }
        }
    }
}
