/*
 * Declares a revision change over collections of models and symbols, run by performOperation with
 * a message. One overload also takes a consumer of Runnables, and both may throw
 * MTRemoteChangeException.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * A revision change of models and symbols, run when performed.
 */
public interface MTRevisionOperation {

    Collection<MTModel> getModels();

    Collection<MTSymbol> getSymbols();

    boolean hasLocks();

    void performOperation(String message) throws MTRemoteChangeException;

    void performOperation(String message, Consumer<Runnable> eventConsumer) throws MTRemoteChangeException;

    public enum OperationType {
        CREATE_REVISION,
        CHANGE_REVISION,
        LOCK_REVISION,
        REVERT_TO_REVISION
    }
}
