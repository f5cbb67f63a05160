package se.pelrabex.mt.backend.utils;

import jakarta.ejb.EJBException;
import jakarta.ws.rs.WebApplicationException;

/**
 * Unwraps exceptions that the EJB container wrapped on their way out of a bean.
 */
public final class EjbExceptionUtils {

    private EjbExceptionUtils() {
    }

    /**
     * Throws the first cause that maps to an HTTP answer, a WebApplicationException or an
     * IllegalArgumentException; returns when there is none.
     */
    public static void rethrowKnownCause(EJBException exception) {
        Throwable cause = exception.getCause();
        while (cause != null) {
            if (cause instanceof WebApplicationException webApplicationException) {
                throw webApplicationException;
            }
            if (cause instanceof IllegalArgumentException illegalArgumentException) {
                throw illegalArgumentException;
            }
            if (cause == cause.getCause()) {
                return;
            }
            cause = cause.getCause();
        }
    }
}
