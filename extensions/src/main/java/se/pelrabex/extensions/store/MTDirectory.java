package se.pelrabex.extensions.store;

public interface MTDirectory {
    long getID();
}
