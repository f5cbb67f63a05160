package se.pelrabex.extensions.store;

public interface UserReference {
}
