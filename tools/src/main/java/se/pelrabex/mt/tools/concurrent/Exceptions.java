package se.pelrabex.mt.tools.concurrent;

import java.awt.EventQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Exception helpers for asynchronous code.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Throws the exception from a fresh event on the Swing event thread, so the application's
     * uncaught exception handling sees it instead of it being lost in a future. Completion and
     * execution wrappers are removed first.
     */
    public static void rethrowExceptionOnEDT(Throwable error) {
        Throwable cause = error;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        final Throwable toThrow = cause;
        EventQueue.invokeLater(() -> {
            if (toThrow instanceof RuntimeException) {
                throw (RuntimeException) toThrow;
            } else if (toThrow instanceof Error) {
                throw (Error) toThrow;
            }
            throw new RuntimeException(toThrow);
        });
    }
}
