/*
 * Turns pairs of store entities into merge difference sets and decides between keeping and
 * overwriting from their edit histories. It also shows a modal dialog that lets the user resolve
 * those differences. A constructor-built map links each entity class to the difference class that
 * getDifferences instantiates by reflection. The store and icon factory sit in atomic references
 * set by the bind and unbind methods, and they may be null while unbound. Attribute presenters and
 * data types go to one AttributeHandler that every difference set built here shares. showMergeUI
 * accepts only AbstractDifferences, the kind getDifferences returns.
 */
package se.pelrabex.mt.merge;

import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.PluginDataStructure;
import se.pelrabex.mt.merge.ui.MergeDialog;

public class MTMergerImpl<T> implements MTMerger {

    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<DrawableIconFactory> iconFactory = new AtomicReference<>();
    /**
     * Keys are looked up by exact class; only PluginDataStructure subtypes get a fallback in
     * getDifferences.
     */
    private final Map<Class, Class> map = new HashMap<>();
    private final AttributeHandler attributeHandler;

    public MTMergerImpl() {
        map.put(MTList.class, ListDifferences.class);
        map.put(MTDocumentType.class, DocumentTypeDifferences.class);
        map.put(MTDocument.class, DocumentDifferences.class);
        map.put(MTAttributeType.class, DescriptionTypeDifferences.class);
        map.put(MTVariable.class, VariableDifferences.class);
        map.put(MTCompleteSymbol.class, SymbolDifferences.class);
        map.put(MTCompleteModel.class, ModelDifferences.class);
        map.put(PluginDataStructure.class, PluginDataDifferences.class);
        attributeHandler = new AttributeHandler();
    }

    @Override
    public CompareResult compareHistories(MTHistory h1, MTHistory h2) {
        return compareHistoriesImpl(h1, h2);
    }

    /**
     * Both histories edited is always a conflict. Otherwise the result depends on whether one path
     * is a prefix of the other, and an edited history may only win by extending the other.
     * Example: h1 unedited with path "a/b/c" and h2 unedited with path "a/b" gives KEEP_EXISTING.
     * If h2 is the edited one instead, h2's path does not start with h1's, so the result is
     * CONFLICT. With equal paths and neither edited, the h1 check comes first and gives
     * KEEP_EXISTING.
     */
    public static CompareResult compareHistoriesImpl(MTHistory h1, MTHistory h2) {
        if (h1.isEdited() && h2.isEdited()) {
            return CompareResult.CONFLICT;
        } else if (h1.isEdited()) {
            return h1.getPath().startsWith(h2.getPath()) ? CompareResult.KEEP_EXISTING : CompareResult.CONFLICT;
        } else if (h2.isEdited()) {
            return h2.getPath().startsWith(h1.getPath()) ? CompareResult.OVERWRITE_EXISTING : CompareResult.CONFLICT;
        } else if (h1.getPath().startsWith(h2.getPath())) {
            return CompareResult.KEEP_EXISTING;
        } else if (h2.getPath().startsWith(h1.getPath())) {
            return CompareResult.OVERWRITE_EXISTING;
        } else {
            return CompareResult.CONFLICT;
        }

    }

    @Override
    public <T> MergeDifferences<T> getDifferences(Class<T> type, T existingEntity, T newEntity, Collection<MTLanguage> languages) {
        try {
            Class implClass = map.get(type);
            // A subclass of any other mapped type finds no entry and ends up with the empty
            // fallback below.
            if (implClass == null && PluginDataStructure.class.isAssignableFrom(type)) {
                implClass = map.get(PluginDataStructure.class);
            }
            if (implClass != null) {
                // The first declared constructor is used, which may be non-public. This relies on
                // each mapped class declaring exactly one constructor that takes these six
                // arguments in this order.
                Constructor constructor = implClass.getDeclaredConstructors()[0];
                return (MergeDifferences<T>) constructor.newInstance(
                        store.get(),
                        iconFactory.get(),
                        attributeHandler,
                        existingEntity,
                        newEntity,
                        languages);
            }
        } catch (IllegalAccessException | IllegalArgumentException | InstantiationException | SecurityException | InvocationTargetException ex) {
            // Reflection failures, including exceptions thrown inside the difference constructor,
            // are rethrown unchecked.
            throw new RuntimeException(ex);
        }
        // Unmapped types get a difference set with no languages, an empty title, no icon and no
        // entity type. Its saveChanges throws.
        return new AbstractDifferences<T>(store.get(), iconFactory.get(), attributeHandler, existingEntity, newEntity, new HashSet<>()) {

            @Override
            public Icon getIcon(T entity) {
                return null;
            }

            @Override
            public String getTitle(T entity) {
                return "";
            }

            @Override
            public Class<T> getEntityType() {
                return null;
            }

            @Override
            public void saveChanges(MTBulkOperations ops) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    @Override
    public <T> MergeResult showMergeUI(final Window parent, final Class<T> type, MergeDifferences<T> differences) {
        if (!(differences instanceof AbstractDifferences)) {
            throw new IllegalArgumentException("Unsupported implementation: " + differences.getClass().getName());
        }
        // A one-element array carries the dialog result out of the anonymous Runnable, whose
        // captured locals must be final.
        final MergeResult[] result = new MergeResult[1];
        final MergeDifferences<T> differences1 = differences;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AbstractDifferences<T> diffs = (AbstractDifferences<T>) differences1;
                MergeDialog<T> dialog;
                // The dialog owner must be a JDialog or a JFrame, so those types are checked to
                // pick the matching MergeDialog constructor.
                if (parent instanceof JDialog) {
                    dialog = new MergeDialog<>((JDialog) parent, true, type, diffs);
                } else if (parent instanceof JFrame) {
                    dialog = new MergeDialog<>((JFrame) parent, true, type, diffs);
                } else {
                    // Without a JDialog or JFrame parent, the dialog has no owner and is still
                    // created modal.
                    dialog = new MergeDialog<>((JFrame) null, true, type, diffs);
                }
                dialog.setSize(800, 600);
                dialog.setLocationRelativeTo(parent);
                // The dialog is modal, so this call blocks until it closes; only after that is the
                // result read.
                dialog.setVisible(true);
                result[0] = dialog.getResult();
            }
        };
        // On the event dispatch thread the task runs directly, because invokeAndWait cannot be
        // called from that thread. Any other caller blocks until the dialog closes.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (InterruptedException | InvocationTargetException ex) {
                throw new RuntimeException(ex);
            }
        }
        return result[0];
    }

    protected void bindStore(MTStore store) {
        this.store.set(store);
    }

    protected void unbindStore(MTStore store) {
        // The reference is cleared regardless of which store instance is passed in.
        this.store.set(null);
    }

    protected void bindDrawableIconFactory(DrawableIconFactory factory) {
        this.iconFactory.set(factory);
    }

    protected void unbindDrawableIconFactory(DrawableIconFactory factory) {
        // As with the store, the factory reference is cleared whatever instance is passed.
        this.iconFactory.set(null);
    }

    protected void activate(ComponentContext ctx) {
        // Nothing to do currently
    }

    protected void deactivate(ComponentContext ctx) {
        // Nothing to do currently
    }

    protected void addAttributePresenter(AttributePresenter attributePresenter) {
        // Presenters and data types are registered on the handler shared by all difference sets
        // this component builds.
        attributeHandler.addPresenter(attributePresenter);
    }

    protected void removeAttributePresenter(AttributePresenter attributePresenter) {
        attributeHandler.removePresenter(attributePresenter);
    }

    protected void addAttributeDataType(AttributeDataType dataType) {
        attributeHandler.addDataType(dataType);
    }

    protected void removeAttributeDataType(AttributeDataType dataType) {
        attributeHandler.removeDataType(dataType);
    }
    
}
