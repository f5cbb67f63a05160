/*
 * Packs a throwable for transport. It first unwraps EJB wrapper exceptions and replaces rollback
 * exceptions, then keeps both a text stack trace and a Base64 form of Java serialization.
 * getThrowable rebuilds the object from that form and returns null if this fails.
 */
package se.pelrabex.mt.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Base64;

public class SerializedThrowable implements Serializable {
    private String stackTrace;

    private String data;

    public SerializedThrowable(Throwable t) {
        // Unwrapping comes first, so a rollback exception that is revealed by removing EJB
        // wrappers is also replaced.
        t = stripEJBExceptions(t);
        t = stripRollbackExceptions(t);

        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));

        // The trace is kept as text, so it is still available when the serialization below fails
        // and data stays null.
        this.stackTrace = t.getMessage() + "\n" + sw.toString();

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(t);
            oos.close();

            this.data = Base64.getEncoder().encodeToString(baos.toByteArray());

        } catch (Throwable e) {
            // Ignore
        }
    }

    public Throwable getThrowable() {
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Throwable t = (Throwable) ois.readObject();
            ois.close();
            return t;

        } catch (Exception ex) {
            return null;
        }
    }

    public String getStackTrace() {
        return stackTrace;
    }

    private Throwable stripEJBExceptions(Throwable t) {
        if (isEJBException(t)) {
            Throwable cause = getEJBExceptionCause(t);
            // The cause != t check stops recursion when an exception reports itself as its own
            // cause. For example, an EJB exception wrapping an EJB exception that wraps an
            // IOException yields the IOException.
            if (cause != null && cause != t && isEJBException(cause)) {
                return stripEJBExceptions(cause);
            }
            return cause == null ? t : cause;
        }
        return t;
    }

    private Throwable stripRollbackExceptions(Throwable t) {
        if (isRollbackException(t)) {
            Throwable cause = t.getCause();
            // A nested rollback cause is dropped, so the replacement keeps only the outer message.
            if (cause != null && isRollbackException(cause)) {
                cause = null;
            }
            return new RuntimeException(t.getMessage(), cause);
        }
        return t;
    }

    private boolean isEJBException(Throwable t) {
        // Matching on the class name suffix catches such classes from any package.
        return t.getClass().getName().endsWith("EJBException");
    }

    private boolean isRollbackException(Throwable t) {
        return t.getClass().getName().endsWith("RollbackException");
    }

    private Throwable getEJBExceptionCause(Throwable ejbException) {
        try {
            // getDeclaredMethod searches only the exact runtime class and not its superclasses.
            // When the method is absent, null comes back and unwrapping stops.
            Method m = ejbException.getClass().getDeclaredMethod("getCausedByException");
            m.setAccessible(true);
            return (Throwable) m.invoke(ejbException);
        } catch (Throwable t) {
            // method not available on this exception class
            return null;
        }
    }
}
