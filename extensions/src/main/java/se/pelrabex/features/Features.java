package se.pelrabex.features;

/**
 * The optional features of the client that are switched on for this installation. Components bind
 * it as a service and ask it before they offer a feature.
 */
public interface Features {

    /**
     * @return whether the model and symbol browser (queries and their result views) is offered
     */
    boolean isBrowserEnabled();

    /**
     * @return whether users may create and edit lists (stored queries)
     */
    boolean isEditListsEnabled();

    /**
     * @return whether more than one local repository may be kept
     */
    boolean isMultipleLocalReposEnabled();

    /**
     * @return whether editing a model ignores its maintainer role, so that any user with write
     *         permission may edit it
     */
    boolean isIgnoreMaintainerRoleEnabled();

    /**
     * @return whether the model tree is offered
     */
    boolean isModelTreeEnabled();
}
