package se.pelrabex.extensions.store;

public interface MTAccessGroup extends MTGroup {
    /**
     * The shared group used when an object has no access group.
     */
    static MTAccessGroup getDefault() {
        return DefaultGroup.ACCESS;
    }
}
