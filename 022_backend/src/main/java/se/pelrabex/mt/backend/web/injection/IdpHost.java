/*
 * A URL supplier; the producer's lambda resolves the value on every url() call.
 */
package se.pelrabex.mt.backend.web.injection;

@FunctionalInterface
public interface IdpHost {
    String url();
}
