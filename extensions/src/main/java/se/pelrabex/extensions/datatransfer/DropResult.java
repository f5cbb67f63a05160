package se.pelrabex.extensions.datatransfer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The already known outcome of a drop, as a completed {@link Future}.
 */
public class DropResult implements Future<Boolean> {

    private final boolean imported;

    /**
     * @param imported whether the dropped data was imported
     */
    public DropResult(boolean imported) {
        this.imported = imported;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Boolean get() {
        return imported;
    }

    @Override
    public Boolean get(long timeout, TimeUnit unit) {
        return imported;
    }
}
