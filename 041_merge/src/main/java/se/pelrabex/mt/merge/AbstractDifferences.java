package se.pelrabex.mt.merge;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.diff.AbstractDifference;

/**
 * Base for comparing an existing entity with an incoming one of the same type. Subclasses register
 * one Difference per differing field, and updateExistingEntity applies the ones that are not kept
 * and then saves.
 */
public abstract class AbstractDifferences<T> implements MergeDifferences<T> {
    private final MTStore store;
    private final DrawableIconFactory iconFactory;
    private final T existingEntity;
    private final T newEntity;
    private final Collection<MTLanguage> languages;
    private final List<Difference<T>> differences = new ArrayList<Difference<T>>();
    private boolean overwriteAll = false;
    private final AttributeHandler attributeHandler;
    
    AbstractDifferences(MTStore store, DrawableIconFactory iconFactory, AttributeHandler attributeHandler, T existingEntity, T newEntity, Collection<MTLanguage> languages) {
        this.store = store;
        this.iconFactory = iconFactory;
        this.existingEntity = existingEntity;
        this.newEntity = newEntity;
        this.attributeHandler = attributeHandler;
        this.languages = languages;
    }

    abstract public Class<T> getEntityType();
    
    abstract public String getTitle(T entity);
    
    abstract public Icon getIcon(T entity);
    
    abstract public void saveChanges(MTBulkOperations ops);

    Collection<MTLanguage> getLanguages() {
        return languages;
    }

    @Override
    public List<Difference<T>> getDifferences() {
        // Read-only view over the live list, so differences added later still show through it.
        return Collections.unmodifiableList(differences);
    }

    public T getExistingEntity() {
        return existingEntity;
    }

    public T getNewEntity() {
        return newEntity;
    }

    public void updateExistingEntity(MTBulkOperations ops, Consumer<T> validator) {
        // Overwrite-all forces every difference to apply, whatever the user chose to keep.
        if (isOverwriteAll()) {
            for (Difference<T> diff: getDifferences()) {
                diff.setKeepExisting(false);
            }
        }
        boolean updated = false;
        for (Difference<T> diff: getDifferences()) {
            if (!diff.isKeepExisting()) {
                diff.applyChanges();
                updated = true;
            }
        }

        // Validation and saving happen only if at least one change was applied. An exception
        // thrown by the validator stops both saveChanges and updateHistories.
        if (updated) {
            if (validator != null) {
                validator.accept(getExistingEntity());
            }
            saveChanges(ops);
        }
        // Runs even when nothing changed, so the incoming history is always merged into the
        // existing one.
        updateHistories();
    }

    public void updatePluginData(Function<MTPluginDataOperations.Data,MTPluginDataOperations.Data> languageUpdater) {
    }

    public void setToOverwriteAll() {
        this.overwriteAll = true;
    }

    public boolean hasUnresolvedDifferences() {
        // An empty difference list counts as fully resolved.
        for (Difference diff: differences) {
            if (!diff.isResolved()) {
                return true;
            }
        }
        return false;
    }

    AttributeHandler getAttributeHandler() {
        return attributeHandler;
    }

    void addDifference(AbstractDifference<T> diff) {
        differences.add(diff);
    }

    void updateHistories() {
        // Only the existing entity's type is checked; the new entity is cast on the assumption
        // that it is the same kind.
        if (getExistingEntity() instanceof MTHistoryEnabled) {
            MTHistory h1 = ((MTHistoryEnabled)getExistingEntity()).getHistory();
            MTHistory h2 = ((MTHistoryEnabled)getNewEntity()).getHistory();
            updateSingleHistory(h1, h2);
        }
    }

    /**
     * Updates the <code>h1</code> history to contain the histories of
     * <code>h2</code>
     *
     * @param h1 The history to update
     * @param h2 The history to transfer to <code>h1</code>
     */
    void updateSingleHistory(MTHistory h1, MTHistory h2) {
        // Overwrite adopts the incoming path as is. Otherwise a random suffix makes every merge
        // distinct, for example "p" becomes "p:<uuid>".
        if (isOverwriteAll()) {
            h1.update(h2.getPath(), false);
        } else {
            //create a unique path from the path of the new entity.
            String newPath = h2.getPath() + ":" + newPathComponent();
            h1.update(newPath, false);
        }
    }

    /**
     *
     * @return True if this difference entity shall overwrite all differences
     * with the data of import entity.
     */
    boolean isOverwriteAll() {
        return overwriteAll;
    }

    /**
     * Returns true if <code>value1</code> is equal to <code>value2</code>
     */
    boolean isEqual(Object value1, Object value2) {
        if (value1 == null && value2 != null) {
            return false;
        }
        if (value1 != null && value2 == null) {
            return false;
        }
        // Both null counts as equal; only non-null pairs reach isEqualImpl.
        return value1 == null ? true : isEqualImpl(value1, value2);
    }

    /**
     *
     * @param value1 List 1 is to check content against
     * @param value2 List 2 is to check content against
     * @return True if the content of <code>value1</code> is equal to the
     * content of <code>value2</code>. The order within the list is not of
     * importance.
     */
    boolean isContentEqualNoOrder(Collection value1, Collection value2) {
        if (value1 == null && value2 != null) {
            return false;
        }
        if (value1 != null && value2 == null) {
            return false;
        }
        if (value1 == null) {
            return true;
        }

        // Size plus containsAll in both directions ignores how often an element repeats. For
        // example, [a, a, b] and [a, b, b] compare equal.
        if (value1.size() != value2.size()) {
            return false;
        }
        if (!value1.containsAll(value2)) {
            return false;
        }
        return value2.containsAll(value1);
    }

    /**
     *
     * @param value1 List 1 is to check content against
     * @param value2 List 2 is to check content against
     * @param comp The comparator to check if two objects are equal
     * @return True if the content of <code>value1</code> is equal to the
     * content of <code>value2</code>. The order within the list is not of
     * importance.
     */
    boolean isContentEqualNoOrder(Collection value1, Collection value2, Comparator comp) {
        if (value1 == null && value2 != null) {
            return false;
        }
        if (value1 != null && value2 == null) {
            return false;
        }
        if (value1 == null) {
            return true;
        }

        if (value1.size() != value2.size()) {
            return false;
        }

        // Each element of value1 only needs some match in value2 under comp; a match may be reused
        // for several elements.
        for (Object o1 : value1) {
            boolean found = false;
            for (Object o2 : value2) {
                if (comp.compare(o1, o2) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    boolean isEqualImpl(Object value1, Object value2) {
        if (value1 instanceof Font && value2 instanceof Font) {
            Font f1 = (Font) value1;
            Font f2 = (Font) value2;
            // Only family, style and integer size are compared, so a 12.0 and a 12.4 point font of
            // the same family and style compare equal.
            return f1.getFamily().equals(f2.getFamily()) && f1.getStyle() == f2.getStyle() && f1.getSize() == f2.getSize();
        }
        if (value1 instanceof Date && value2 instanceof Date) {
            //values are equal if equal within a tenth of a second
            Date d1 = (Date) value1;
            Date d2 = (Date) value2;
            // This compares 100 ms buckets, not a distance. For example, 1000 and 1099 are equal,
            // but 1099 and 1100 are not.
            return d1.getTime() / 100 == d2.getTime() / 100;
        }
        return value1.equals(value2);
    }

    MTStore getStore() {
        return store;
    }

    DrawableIconFactory getIconFactory() {
        return iconFactory;
    }

    <T> List<T> removeFirstNElements(Collection<T> collection, int elementsToRemove) {
        List<T> result = new ArrayList<T>();
        int count = 0;
        Iterator<T> it = collection.iterator();
        while (count++ < elementsToRemove && it.hasNext()) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }

    String newPathComponent() {
        return UUID.randomUUID().toString();
    }
}
