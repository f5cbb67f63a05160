package se.pelrabex.extensions.store;

/**
 * A queued change of an object, saved later together with other edits.
 */
public interface MTEdit {

    boolean merge(MTEdit edit);

    void save() throws MTRemoteChangeException;

    void setExceptionHandler(MTRemoteChangeHandler exceptionHandler);

    default Long symbolID() {
        return null;
    }

    default String symbolTitle() {
        return null;
    }
}
