package se.pelrabex.extensions.store;

public interface MTRemoteChangeHandler {
    void remoteChangeException(MTRemoteChangeException remoteChangeException);

    void unknownError(Throwable throwable);
}
