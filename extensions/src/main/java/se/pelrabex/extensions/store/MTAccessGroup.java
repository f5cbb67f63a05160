package se.pelrabex.extensions.store;

/**
 * A group that is given access to a repository.
 */
public interface MTAccessGroup extends MTGroup {

    /**
     * The shared group used when an object has no access group.
     */
    static MTAccessGroup getDefault() {
        return DefaultGroup.ACCESS;
    }
}
