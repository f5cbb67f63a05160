package se.pelrabex.extensions.store;

public interface MTEdit {
    boolean merge(MTEdit o);

    void save() throws MTRemoteChangeException;

    void setExceptionHandler(MTRemoteChangeHandler exceptionHandler);

    default Long symbolID() {
        return null;
    }

    default String symbolTitle() {
        return null;
    }
}
