package se.pelrabex.extensions.store;

/**
 * A stored object with an ID, a UUID and a title per language. Named objects
 * sort by title, ignoring case.
 */
public interface MTNamedObject extends Comparable<MTNamedObject> {

    long getID();

    String getUUID();

    /**
     * @return the title in the current language
     */
    String getTitle();

    String getTitle(MTLanguageHeader language);

    /**
     * @return the ID of the revision this object was derived from, or null when
     *         the object has no revisions
     */
    default Long getParentRevisionID() {
        return null;
    }

    @Override
    default int compareTo(MTNamedObject other) {
        String title = getTitle() == null ? "" : getTitle();
        String otherTitle = other.getTitle() == null ? "" : other.getTitle();
        return title.compareToIgnoreCase(otherTitle);
    }
}
