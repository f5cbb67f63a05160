package se.pelrabex.mt.pluginutils;

import java.awt.Color;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Superclass containing common behaviour for domain model entities.
 *
 */
public abstract class AbstractEntity implements Cloneable {

    /**
     * Annotated fields, this one included, are written by saveToXML and restored by
     * parseFieldValue. The random value is only a default and is replaced when stored XML carries
     * a uuid.
     */
    @XmlElement
    private String uuid = UUID.randomUUID().toString();
    private AbstractEntity parent;
    private MTPluginData data;
    private MTStore store;
    private boolean loadedFromStorage = false;
    private boolean removed = false;
    private boolean saving = false;
    private boolean edited = true;
    private boolean relationsLoaded = false;
    private int position;
    /**
     * An absent key means the relation type has not been looked up yet. An empty list means it was
     * looked up and holds nothing.
     */
    private Map<String, List<AbstractEntity>> strongRelations = new HashMap<String, List<AbstractEntity>>();
    private Map<String, List<AbstractEntity>> weakRelations = new HashMap<String, List<AbstractEntity>>();
    /**
     * Keys are plain field names. Because the walk visits the subclass first and the superclass
     * later, a superclass field with the same name replaces the subclass entry.
     */
    private Map<String, Field> annotatedFields = new HashMap<String, Field>();

    /**
     * getClass() already returns the runtime subclass here, so its annotated fields are registered
     * even though its field initializers have not run yet.
     */
    private AbstractEntity() {
        findXmlElementFields(getClass(), annotatedFields);
    }

    /**
     * With a null parent, data stays null until load() supplies it. isPersisted, getID, save and
     * toString all go through getData() and need it set.
     */
    protected AbstractEntity(MTStore store, AbstractEntity parent, String dataKey) {
        this();
        this.store = store;
        this.parent = parent;
        if (parent != null) {
            this.data = parent.getData().createPluginData(dataKey);
        }
    }

    public final MTStore getStore() {
        return store;
    }

    public AbstractEntity getParent() {
        return parent;
    }

    public void setParent(AbstractEntity parent) {
        this.parent = parent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Equal positions keep their relative order because Collections.sort is stable. The comparison
     * avoids subtraction, so extreme positions cannot overflow.
     */
    public static void sortByPosition(List<? extends AbstractEntity> list) {
        Collections.sort(list, new Comparator<AbstractEntity>() {

            public int compare(AbstractEntity a, AbstractEntity b) {
                int pos1 = a.position;
                int pos2 = b.position;
                return pos1 == pos2 ? 0
                        : pos1 > pos2 ? 1
                        : -1;
            }
        });
    }

    /**
     * <p>
     * 
     * Gets a unique ID for this entity. The ID is retained between saves.
     * </p>
     *
     * @return  the ID.
     *
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * <p>
     *
     * Sets the unique ID for this entity manually.
     * </p>
     *
     * @param   uuid    the new ID.
     */
    public void setUUID(String uuid) {
        // Called only to reject a malformed string, with IllegalArgumentException, before the
        // field changes. uuid feeds equals and hashCode, so changing it while the entity sits in a
        // hash collection hides it there.
        UUID.fromString(uuid);
        this.uuid = uuid;
    }

    /**
     * <p>
     * 
     * Saves this entity to the backing store.
     * </p>
     * 
     * @throws  MTRemoteChangeException
     *              if the backing store was modified externally and it's not
     *              possible to update the entity with the external change.
     */
    public final synchronized void save() throws MTRemoteChangeException {
        // The monitor is reentrant for the calling thread, so this flag is what catches a cycle of
        // strong relations. For example, if A strongly relates B and B strongly relates A,
        // B.save() calls A.save() while A is still saving, and that throws here instead of
        // recursing without end.
        if (saving) {
            throw new IllegalStateException("There are cycles between unsaved entities being saved.");
        }
        try {
            this.saving = true;
            assertNotRemoved();
            // Save children first.
            for (List<AbstractEntity> list : strongRelations.values()) {
                for (AbstractEntity relatedEntity : list) {
                    // Unpersisted children always count as edited, so a new child is always saved
                    // before its parent.
                    if (!relatedEntity.isRemoved() && relatedEntity.isEdited()) {
                        relatedEntity.save();
                    }
                }
            }
            try {
                getData().setTextContent(saveToXML());
                getData().setBinaryContent(saveToBinaryData());
            } catch (XMLStreamException ex) {
                throw new RuntimeException(ex);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
            getData().save();
            // The flag is cleared only after the store save returns. If anything above throws, the
            // entity stays edited and the finally block resets the saving flag, so save() can be
            // called again.
            this.edited = false;
        } finally {
            this.saving = false;
        }
    }

    /**
     * <p>
     * 
     * Removes all changes made since last save and reloads
     * all data from backing store.
     * </p>
     */
    public void revertChanges() {
        // This does nothing for new or removed entities, or when reload() returns null.
        if (isPersisted()) {
            MTPluginData pluginData = getData().reload();
            if (pluginData != null) {
                this.edited = false;
                this.relationsLoaded = false;
                // Clearing the caches makes relations load again lazily from the reloaded data.
                strongRelations.clear();
                weakRelations.clear();
                load(pluginData);
            }
        }
    }

    /**
     * <p>
     * 
     * Removes this entity and sets it to a disconnected state, which means
     * that it cannot be saved until you call {@link #markAsNew()} on it.
     * </p>
     * 
     * @throws  MTRemoteChangeException
     *              if the backing store was modified externally and it's not
     *              possible to update the entity with the external change.
     */
    public final void remove() throws MTRemoteChangeException {
        // The store is updated before the graph is marked, so if remove() throws, the in-memory
        // entities stay unremoved.
        assertNotRemoved();
        if (isPersisted()) {
            getData().remove();
        }
        removeEntityGraph(this);
    }

    /**
     * <p>
     * 
     * Marks this removed entity and its removed strong relations as new,
     * so that they can be saved again.
     * </p>
     * 
     * @throws  IllegalStateException
     *              if the entity has not been removed.
     */
    public final void markAsNew() {
        markEntityGraphAsNew(this);
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality is by exact class and UUID, so separately loaded instances of the same stored
        // entity are equal.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractEntity other = (AbstractEntity) obj;
        return getUUID().equals(other.getUUID());
    }

    @Override
    public final int hashCode() {
        return getUUID().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + getID() + "]";
    }

    /**
     * <p>
     * 
     * Checks whether this entity has been persisted to the backing store.
     * </p>
     * 
     * @return  <code>true</code> if it has been persisted, <code>false</code>
     *              if not.
     */
    public boolean isPersisted() {
        // A removed entity reports false even when its data is still marked persisted.
        return getData().isPersisted() && !isRemoved();
    }

    /**
     * <p>
     * 
     * Checks whether this entity has been modified.
     * </p>
     * 
     * @return  <code>true</code> if it has been modified, <code>false</code> if not.
     */
    public final boolean isEdited() {
        return !isPersisted() || edited;
    }

    /**
     * <p>
     *
     * Sets whether this entity has been modified.
     * </p>
     *
     * @param   edited  <code>true</code> if it has been modified, <code>false</code> 
     *                      if not.
     */
    public final void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * <p>
     * 
     * Checks whether this entity has been removed from the backing store.
     * </p>
     * 
     * @return  <code>true</code> if it has been removed, <code>false</code> if not.
     */
    public final boolean isRemoved() {
        return removed;
    }

    /**
     * <p>
     *
     * Gets this entity's ID in the backing store.
     * </p>
     * 
     * @return  the ID.
     */
    public final long getID() {
        return getData().getID();
    }

    /**
     * <p>
     * 
     * Sorts a strong relation list to match the order of the supplied one. This sort order
     * is persisted to the backing store when you save this entity.
     * </p>
     * 
     * @param relationType      the relation name.
     * @param resultType        the result object type.
     * @param newOrder          the sort order.
     */
    public void sortStrongRelations(String relationType, Class resultType, List<? extends AbstractEntity> newOrder) {
        assertNotRemoved();
        // resultType is only used to load the relation if it is not cached yet.
        List current = findStrongRelationsImpl(relationType, resultType);
        if (!hasSameContent(current, newOrder)) {
            throw new IllegalArgumentException("The new order list does not have the same content as the currently stored relations.");
        }
        // A copy is cached, so later changes to the caller's list do not reorder the relation.
        strongRelations.put(relationType, new ArrayList<AbstractEntity>(newOrder));
        List<MTPluginData> dataOrder = new ArrayList<MTPluginData>();
        for (AbstractEntity entity : newOrder) {
            dataOrder.add(entity.getData());
        }
        getData().setRelationOrder(relationType, dataOrder);
        setEdited(true);
    }

    /**
     * <p>
     * 
     * Sorts a weak relation list to match the order of the supplied one. This sort order
     * is persisted to the backing store when you save this entity.
     * </p>
     * 
     * @param relationType      the relation name.
     * @param resultType        the result object type.
     * @param newOrder          the sort order.
     */
    public void sortWeakRelations(String relationType, Class resultType, List<? extends AbstractEntity> newOrder) {
        assertNotRemoved();
        List current = findWeakRelationsImpl(relationType, resultType);
        if (!hasSameContent(current, newOrder)) {
            throw new IllegalArgumentException("The new order list does not have the same content as the currently stored relations.");
        }
        weakRelations.put(relationType, new ArrayList<AbstractEntity>(newOrder));
        List<MTPluginData> dataOrder = new ArrayList<MTPluginData>();
        for (AbstractEntity entity : newOrder) {
            dataOrder.add(entity.getData());
        }
        getData().setRelationOrder(relationType, dataOrder);
        setEdited(true);
    }

    /**
     * <p>
     * 
     * Loads all related entities to this entity that are tagged with the
     * {@link StrongRelation} or {@link WeakRelation} annotation.
     * This is useful if you want to retain relational integrity in an
     * external thread or similar. Relations are loaded from backing store
     * on demand, so there is no point to call this method if you know
     * that you have already touched all relations.
     * </p>
     * 
     * @throws Exception 
     *              if something goes wrong when trying to access a relation.
     */
    public void loadGraph() throws Exception {
        // The flag is set before walking the relations so that a cycle of relations ends when it
        // reaches an entity already being loaded, instead of recursing forever.
        if (!relationsLoaded) {
            relationsLoaded = true;
            loadGraph(getClass());
        }
    }

    /**
     * <p>
     *
     * Sets the edited flag only if the value was actually changed.
     * </p>
     * @param oldValue      the old value.
     * @param newValue      the new value.
     */
    public void updateEdited(Object oldValue, Object newValue) {
        // Once set, the flag is never cleared here. Going from null to null, or between equal
        // values, leaves it unchanged.
        if (edited) {
            return;
        }
        if (oldValue == null && newValue != null) {
            setEdited(true);
        } else if (oldValue != null && newValue == null) {
            setEdited(true);
        } else if (oldValue != null && !oldValue.equals(newValue)) {
            setEdited(true);
        }
    }

    /**
     * <p>
     *
     * Gets the entity factory of the entity root that this entity is connected to.
     * </p>
     * @return  the entity factory.
     */
    protected EntityFactory getEntityFactory() {
        // If the entity is not connected to a root, getEntityRoot() returns null and this throws
        // NullPointerException.
        return getEntityRoot().entityFactory();
    }

    /**
     * <p>
     * 
     * Called to load the state of all relations and values.
     * </p>
     * @param   data    the data to load from.
     */
    public final void load(MTPluginData data) {
        // Relation caches are not cleared here; revertChanges clears them before calling this.
        assertNotRemoved();
        this.data = data;
        // This flag decides whether relation lookups read from the data or start empty.
        loadedFromStorage = data.isPersisted();
        edited = false;
        try {
            if (getData().getTextContent() != null) {
                // Characters not allowed in XML are stripped first, since the parser would reject
                // them.
                loadFromXML(stripIllegalCharacters(getData().getTextContent()));
            }
            if (getData().getBinaryContent() != null) {
                loadFromBinaryData(getData().getBinaryContent());
            }
        } catch (Exception ex) {
            // Parse errors, unsupported field types and bad number formats all surface as an
            // unchecked exception.
            throw new RuntimeException(ex);
        }
    }

    /**
     * <p>
     *
     * Called by {@link #load(se.pelrabex.extensions.store.MTPluginData)} to read
     * custom data from XML format. 
     * Take care to read the exact <code>&lt;custom&gt;</code> element.
     * </p>
     * @param   reader      the event reader.
     * @throws  XMLStreamException
     *              if an unexpected error occurs.
     */
    protected void loadFromXML(XMLEventReader reader) throws XMLStreamException {
    };

    /**
     * <p>
     *
     * Called by {@link #save()} to write custom data to XML format.
     * Take care to write the exact <code>&lt;custom&gt;</code> element.
     * </p>
     * @param   writer      the stream writer.
     * @throws  XMLStreamException
     *              if an unexpected error occurs.
     */
    protected void saveToXML(XMLStreamWriter writer) throws XMLStreamException {
    };

    /**
     * <p>
     * 
     * Called by {@link #load(se.pelrabex.extensions.store.MTPluginData)} to read
     * custom data from binary format.
     * </p>
     * @param   binaryData      the data to read
     */
    protected void loadFromBinaryData(byte[] binaryData) {
    }

    /**
     * <p>
     * 
     * Called by {@link #save()} to write custom data to binary format.
     * The resulting byte data is assigned to <code>binaryContent</code> in
     * the plugin data instance.
     * </p>
     * @return      the data to write.
     */
    protected byte[] saveToBinaryData() {
        // The default null is still passed to setBinaryContent on every save.
        return null;
    }

    /**
     * <p>
     * 
     * Finds all strong relations of the supplied type.
     * </p>
     * 
     * @param resultType    the type of entity to return
     * @param relationType  the unique name of the relation type.
     * @return
     *              the list of found entities.
     */
    protected <T extends AbstractEntity> List<T> findStrongRelations(String relationType, Class<T> resultType) {
        // A copy is returned. Change relations through the add, set and remove methods so that the
        // plugin data stays in step.
        return new ArrayList<T>(findStrongRelationsImpl(relationType, resultType));
    }

    /**
     * <p>
     * 
     * Gives you a strong relation of the supplied type.
     * If you have registered several relations of this type, only
     * the first is returned. For a strong relation, all others are
     * removed.
     * </p>
     * @param resultType    the type of entity to return
     * @param relationType  the unique name of the relation type.
     * @return
     *              the found entity or <code>null</code>.
     */
    protected <T extends AbstractEntity> T findStrongRelation(String relationType, Class<T> resultType) {
        // A lookup with side effects: every extra entry beyond the first is removed from the cache
        // and the plugin data, and the entity is marked edited.
        List<T> results = findStrongRelations(relationType, resultType);
        while (results.size() > 1) {
            removeStrongRelation(relationType, results.remove(1));
        }
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * <p>
     * 
     * Finds all weak relations of the supplied type.
     * </p>
     * 
     * @param resultType    the type of entity to return
     * @param relationType  the unique name of the relation type.
     * @return
     *              the list of found entities.
     */
    protected <T extends AbstractEntity> List<T> findWeakRelations(String relationType, Class<T> resultType) {
        return new ArrayList<T>(findWeakRelationsImpl(relationType, resultType));
    }

    /**
     * <p>
     * 
     * Gives you a weak relation of the supplied type.
     * If you have registered several relations of this type, only
     * the first is returned and all others are removed.
     * </p>
     * @param resultType    the type of entity to return
     * @param relationType  the unique name of the relation type.
     * @return
     *              the found entity or <code>null</code>.
     */
    protected <T extends AbstractEntity> T findWeakRelation(String relationType, Class<T> resultType) {
        // As with strong relations, surplus weak entries are removed from storage data and the
        // entity is marked edited.
        List<T> results = findWeakRelations(relationType, resultType);
        while (results.size() > 1) {
            removeWeakRelation(relationType, results.remove(1));
        }
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * <p>
     * 
     * Creates a strong relation to a top level entity.
     * </p>
     * 
     * @param relationType      the name to give to the relation.
     * @param relatedEntity     the entity to point to.
     * @throws IllegalArgumentException
     *              if the relation can't be created.
     */
    protected void addStrongRelation(String relationType, AbstractEntity relatedEntity) {
        // If the relation is not cached yet, it is loaded using the added entity's concrete class.
        // A null entity throws NullPointerException.
        addRelation(relationType, findStrongRelationsImpl(relationType, relatedEntity.getClass()), relatedEntity, true);
    }

    /**
     * <p>
     * 
     * Creates a strong relation to an entity and removes all previous relations.
     * </p>
     * 
     * @param relationType      the name to give to the relation.
     * @param relatedEntity     the entity to point to.
     * @throws IllegalArgumentException
     *              if the relation can't be created.
     */
    protected <T extends AbstractEntity> void setStrongRelation(String relationType, AbstractEntity relatedEntity, Class<T> resultType, boolean allowNull) {
        if (relatedEntity == null && !allowNull) {
            throw new IllegalArgumentException("This relation cannot be null.");
        }
        // An entity equal to the current one is removed and then added again, which marks this
        // entity edited.
        T current = findStrongRelation(relationType, resultType);
        if (current != null) {
            removeStrongRelation(relationType, current);
        }
        if (relatedEntity != null) {
            addStrongRelation(relationType, relatedEntity);
        }
    }

    /**
     * <p>
     * 
     * Creates a weak relation to a top level entity.
     * </p>
     * 
     * @param relationType      the name to give to the relation.
     * @param relatedEntity     the entity to point to.
     * @throws IllegalArgumentException
     *              if the relation can't be created.
     */
    protected void addWeakRelation(String relationType, AbstractEntity relatedEntity) {
        addRelation(relationType, findWeakRelationsImpl(relationType, relatedEntity.getClass()), relatedEntity, false);
    }

    /**
     * <p>
     * 
     * Set a weak relation to a top level entity and removes all other relations
     * of this type.
     * </p>
     * 
     * @param relationType      the name to give to the relation.
     * @param relatedEntity     the entity to point to or <code>null</code> to just
     *                              remove all existing relations of this type.
     * @param allowNull         set to true if you want to allow related entity
     *                              to be null.
     * @throws IllegalArgumentException
     *              if the relation can't be created.
     */
    protected <T extends AbstractEntity> void setWeakRelation(String relationType, AbstractEntity relatedEntity, Class<T> resultType, boolean allowNull) {
        if (relatedEntity == null && !allowNull) {
            throw new IllegalArgumentException("This relation cannot be null.");
        }
        T current = findWeakRelation(relationType, resultType);
        if (current != null) {
            removeWeakRelation(relationType, current);
        }
        if (relatedEntity != null) {
            addWeakRelation(relationType, relatedEntity);
        }
    }

    /**
     * <p>
     * 
     * Removes a strong relation to another entity.
     * </p>
     * 
     * @param relationType      the name of the relation type.
     * @param relatedEntity     the relation to remove.
     * @throws IllegalArgumentException
     *              if the relation can't be removed.
     */
    protected void removeStrongRelation(String relationType, AbstractEntity relatedEntity) {
        assertNotRemoved();
        removeRelation(relationType, findStrongRelationsImpl(relationType, relatedEntity.getClass()), relatedEntity);
    }

    /**
     * <p>
     * 
     * Removes a weak relation to another entity.
     * </p>
     * 
     * @param relationType      the name of the relation type.
     * @param relatedEntity     the relation to remove.
     * @throws IllegalArgumentException
     *              if the relation can't be removed.
     */
    protected void removeWeakRelation(String relationType, AbstractEntity relatedEntity) {
        assertNotRemoved();
        removeRelation(relationType, findWeakRelationsImpl(relationType, relatedEntity.getClass()), relatedEntity);
    }

    /**
     * <p>
     * 
     * Gets the backing store representation of this entity.
     * </p>
     * 
     * @return  the backing store representation.
     */
    protected MTPluginData getData() {
        return data;
    }

    /**
     * <p>
     * 
     * Helper method to verify that this entity has not been removed.
     * </p>
     * 
     * @throws  IllegalStateException
     *              if the entity has been removed.
     */
    protected void assertNotRemoved() {
        if (isRemoved()) {
            throw new IllegalStateException("This entity has been removed from the database: " + toString());
        }
    }

    /**
     * <p>
     * 
     * Clones this entity into a new, unsaved entity. All strong relations
     * are cloned, but weak references remain in the clone.
     * </p>
     * 
     * @return  the clone.
     */
    @Override
    protected AbstractEntity clone() {
        // Only relations already held in the caches are copied. The clone has loadedFromStorage
        // false, so it never reads further relations from storage; call loadGraph() first to
        // include all of them. Other fields are copied shallowly by Object.clone.
        AbstractEntity copy = null;
        try {
            copy = (AbstractEntity) super.clone();
        } catch (Exception ex) {
            // Should never happen.
            throw new RuntimeException(ex);
        }
        copy.uuid = UUID.randomUUID().toString();
        copy.parent = null;
        // This reads the source's data, so cloning an entity whose data is still null throws
        // NullPointerException.
        copy.data = data.createPluginData(getData().getKey());
        copy.removed = false;
        copy.saving = false;
        copy.loadedFromStorage = false;
        copy.edited = true;
        copy.relationsLoaded = false;

        // Copy all weak relations and add them to the clone's plugindata.
        copy.weakRelations = new HashMap<String, List<AbstractEntity>>();
        // Weak targets are shared with the source, not copied, and are written to the clone's
        // plugin data as non-strong relations.
        for (Map.Entry<String, List<AbstractEntity>> entry : weakRelations.entrySet()) {
            List<AbstractEntity> newList = new ArrayList<AbstractEntity>();
            List<MTPluginData> dataList = new ArrayList<MTPluginData>();
            for (AbstractEntity related : entry.getValue()) {
                newList.add(related);
                dataList.add(related.getData());
            }
            copy.weakRelations.put(entry.getKey(), newList);
            copy.getData().addRelations(entry.getKey(), dataList, false);
        }

        // Clone all strong relations and add them to the clone's plugindata.
        copy.strongRelations = new HashMap<String, List<AbstractEntity>>();
        // Strong children are cloned recursively, each with a new UUID, and reparented onto the
        // copy.
        for (Map.Entry<String, List<AbstractEntity>> entry : strongRelations.entrySet()) {
            List<AbstractEntity> newList = new ArrayList<AbstractEntity>();
            List<MTPluginData> dataList = new ArrayList<MTPluginData>();
            for (AbstractEntity related : entry.getValue()) {
                AbstractEntity clonedRelated = related.clone();
                clonedRelated.setParent(copy);
                newList.add(clonedRelated);
                dataList.add(clonedRelated.getData());
            }
            copy.strongRelations.put(entry.getKey(), newList);
            copy.getData().addRelations(entry.getKey(), dataList, true);
        }
        return copy;
    }

    /**
     * <p>
     *
     * Finds the entity root that is the ancestor of this entity. The root may
     * be found in the parent to the parent to the parent etc.
     * </p>
     * @return  the entity root or <code>null</code> if this entity is not
     *              connected to a root.
     */
    protected EntityRoot getEntityRoot() {
        // Walks up the parent chain. Any subclass of EntityRoot counts as the root.
        if (EntityRoot.class.isAssignableFrom(getClass())) {
            return (EntityRoot) this;
        } else if (parent != null) {
            return parent.getEntityRoot();
        }

        return null;
    }

    /**
     * <p>
     * 
     * Submits this instance for removal in another thread. The task will report
     * any {@link MTRemoteChangeException} back to the passed error handler.
     * </p>
     * 
     * @param   executorService     an executor service to submit the remove
     *                                  call to.
     * @param   errorHandler        an error handler to report any exceptions
     *                                  back to.
     * @return  a future for the submitted task.
     */
    protected Future submitForRemoval(ExecutorService executorService, final MTRemoteChangeHandler errorHandler) {
        // A remote change is reported and not rethrown, so the Future completes normally. Any
        // other Throwable is reported and then rethrown, so Future.get throws ExecutionException.
        // The rethrow compiles because only unchecked throwables can reach that catch.
        return executorService.submit(new Runnable() {

            public void run() {
                try {
                    remove();
                } catch (MTRemoteChangeException ex) {
                    errorHandler.remoteChangeException(ex);
                } catch (Throwable t) {
                    errorHandler.unknownError(t);
                    throw t;
                }
            }
        });
    }

    private String stripIllegalCharacters(String xml) {
        return StringUtil.stripInvalidXMLCharacters(xml);
    }

    private void loadGraph(Class clazz) throws Exception {
        if (clazz == null || clazz == AbstractEntity.class) {
            return;
        }
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getAnnotation(StrongRelation.class) != null) {
                loadGraph(method);
            } else if (method.getAnnotation(WeakRelation.class) != null) {
                loadGraph(method);
            }
        }
        loadGraph(clazz.getSuperclass());
    }

    private void loadGraph(Method method) throws Exception {
        Object returnValue = method.invoke(this);
        if (returnValue instanceof Collection) {
            for (Object entity : (Collection<?>) returnValue) {
                ((AbstractEntity) entity).loadGraph();
            }
        } else if (returnValue instanceof AbstractEntity) {
            ((AbstractEntity) returnValue).loadGraph();
        }
    }

    private <T extends AbstractEntity> List<T> findStrongRelationsImpl(String relationType, Class<T> resultType) {
        List list = strongRelations.get(relationType);
        if (list == null) {
            list = new ArrayList<T>();
            // Entities that were never loaded from storage start every relation type empty.
            if (loadedFromStorage) {
                assertNotRemoved();
                List<MTPluginData> dataList = getData().findRelations(relationType);
                try {
                    if (!dataList.isEmpty()) {
                        Constructor<T> ctor = null;
                        Method abstractEntityLoader = null;
                        // Abstract result types must declare their own static loadEntity(MTStore,
                        // AbstractEntity, MTPluginData). getDeclaredMethod does not search
                        // superclasses, and the method is invoked with a null receiver.
                        boolean isAbstract = Modifier.isAbstract(resultType.getModifiers());
                        if (!isAbstract) {
                            ctor = findPluginDataConstructor(resultType);
                        } else {
                            abstractEntityLoader = resultType.getDeclaredMethod("loadEntity", MTStore.class, AbstractEntity.class, MTPluginData.class);
                        }
                        for (MTPluginData relatedData : dataList) {
                            AbstractEntity entity = null;
                            if (isAbstract) {
                                entity = (AbstractEntity) abstractEntityLoader.invoke(null, getStore(), this, relatedData);
                            } else {
                                entity = ctor.newInstance(getStore(), this);
                                entity.load(relatedData);
                            }
                            list.add((T) entity);
                        }
                    }
                } catch (InstantiationException ex) {
                    // A reflection failure is logged and rethrown before the list is cached, so
                    // the lookup is tried again on the next call.
                    Logger.getLogger(AbstractEntity.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                } catch (IllegalAccessException ex) {
                    Logger.getLogger(AbstractEntity.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(AbstractEntity.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                } catch (InvocationTargetException ex) {
                    Logger.getLogger(AbstractEntity.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                } catch (NoSuchMethodException ex) {
                    Logger.getLogger(AbstractEntity.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                }
            }
            strongRelations.put(relationType, list);
        }

        // Take care to remove entities that have been removed.
        Iterator<AbstractEntity> it = list.iterator();
        // Removed entities are pruned from the cache on every lookup. This does not touch the
        // plugin data relations.
        while (it.hasNext()) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return list;
    }

    private <T extends AbstractEntity> List<T> findWeakRelationsImpl(String relationType, Class<T> resultType) {
        List list = weakRelations.get(relationType);
        if (list == null) {
            list = new ArrayList<T>();
            if (loadedFromStorage) {
                assertNotRemoved();
                List<Long> idList = getData().findRelationIDs(relationType);
                // Weak targets are resolved by ID through the entity root's factory, so this needs
                // the entity connected to a root.
                list.addAll(getEntityFactory().getEntities(resultType, idList));
            }
            weakRelations.put(relationType, list);
        }

        // Take care to remove entities that have been removed.
        Iterator<AbstractEntity> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return list;
    }

    /**
     * <p>
     * 
     * Adds a relation to the cached list and plugin data.
     * </p>
     * @param relationType      the relation type.
     * @param list              the cached list.
     * @param relatedEntity     the related entity.
     */
    private void addRelation(String relationType, List list, AbstractEntity relatedEntity, boolean strong) {
        // Adding an entity that is already present, by UUID, changes nothing and leaves the edited
        // flag alone.
        if (!list.contains(relatedEntity)) {
            list.add(relatedEntity);
            getData().addRelation(relationType, relatedEntity.getData(), strong);
            setEdited(true);
        }
    }

    /**
     * <p>
     * 
     * Removes a relation from the cached list and plugin data.
     * </p>
     * @param relationType      the relation type.
     * @param list              the cached list.
     * @param relatedEntity     the related entity.
     */
    private void removeRelation(String relationType, List list, AbstractEntity relatedEntity) {
        if (list.contains(relatedEntity)) {
            list.remove(relatedEntity);
            getData().removeRelation(relationType, relatedEntity.getData());
            setEdited(true);
        }
    }

    private <T> Constructor<T> findPluginDataConstructor(Class<T> entityClass) {
        for (Constructor ctor : entityClass.getDeclaredConstructors()) {
            Class[] parameterTypes = ctor.getParameterTypes();
            // The first matching constructor in reflection order wins. The second parameter must
            // accept this entity's class, because newInstance passes this as the parent.
            if (parameterTypes.length == 2) {
                if (parameterTypes[0] == MTStore.class
                        && parameterTypes[1].isAssignableFrom(getClass())) {
                    return ctor;
                }
            }
        }
        // When called from findStrongRelationsImpl, this exception is caught there, logged and
        // rethrown wrapped.
        throw new IllegalArgumentException("The supplied class has no valid constructor for plugin data: " + entityClass.getName());
    }

    private void loadFromXML(String xmlData) throws XMLStreamException, NoSuchFieldException, IllegalAccessException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Do not resolve DTDs or external entities from stored data.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLEventReader reader = factory.createXMLEventReader(new StringReader(xmlData));
        XMLEvent evt = null;
        while (reader.hasNext()) {
            evt = reader.nextEvent();
            if (evt.isStartElement()) {
                // Only local names are matched, so namespaces are ignored and the entity and
                // annotated wrapper elements are passed over.
                if (evt.asStartElement().getName().getLocalPart().equals("field-value")) {
                    parseFieldValue(evt.asStartElement());
                } else if (evt.asStartElement().getName().getLocalPart().equals("custom")) {
                    // The hook runs with the reader just past the custom start tag. Reading
                    // resumes in this loop afterwards.
                    loadFromXML(reader);
                }
            }
        }
    }

    private void parseFieldValue(StartElement element) throws NoSuchFieldException, IllegalAccessException {
        // A field-value element without a name attribute throws NullPointerException. Names with
        // no matching annotated field are skipped, so data saved with an older set of fields still
        // loads.
        String fieldName = element.getAttributeByName(QName.valueOf("name")).getValue();
        Attribute attr = element.getAttributeByName(QName.valueOf("value"));

        // Try to find a backing field for the property.
        Field field = annotatedFields.get(fieldName);
        if (field != null) {
            // A missing value attribute sets null, which throws IllegalArgumentException for a
            // primitive field.
            field.set(this, attr == null ? null : fieldValueFromString(field, attr.getValue(),
                    element.getAttributeByName(QName.valueOf("escaped")) != null));
        }
    }

    private String saveToXML() throws XMLStreamException, IllegalAccessException {
        StringWriter sw = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);

        // Write document headers.
        writer.writeStartDocument();
        writer.writeStartElement("entity");

        // Write annotated fields.
        writer.writeStartElement("annotated");
        // Field order in the output follows HashMap iteration, not declaration order.
        for (Field field : annotatedFields.values()) {
            String value = stringValueFromField(field);
            writer.writeStartElement("field-value");
            writer.writeAttribute("name", field.getName());
            // A null value is written with no value attribute and is read back as null.
            if (value != null) {
                writer.writeAttribute("value", value);
                // Only a value whose backslashes stringValueFromField doubled holds a backslash
                // pair before n. The mark tells fieldValueFromString to undo the doubling too.
                if (value.contains("\\\\n")) {
                    writer.writeAttribute("escaped", "true");
                }
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();

        // Write custom data.
        writer.writeStartElement("custom");
        saveToXML(writer);
        writer.writeEndElement();

        // Write document ends.
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.close();
        
        return sw.getBuffer().toString();
    }

    private Object fieldValueFromString(Field field, String s, boolean escaped) {
        Class type = field.getType();
        // Unescape end lines, and in a value marked escaped the doubled backslashes too.
        s = escaped ? s.translateEscapes() : s.replace("\\n", "\n");
        if (type == Boolean.class || type == boolean.class) {
            // Any text other than "true", ignoring case, loads as false.
            return Boolean.parseBoolean(s);
        } else if (type == String.class) {
            return s;
        } else if (type == Integer.class || type == int.class) {
            return Integer.parseInt(s);
        } else if (type == Long.class || type == long.class) {
            return Long.parseLong(s);
        } else if (type == Float.class || type == float.class) {
            return Float.parseFloat(s);
        } else if (type == Double.class || type == double.class) {
            return Double.parseDouble(s);
        } else if (type == Short.class || type == short.class) {
            return Short.parseShort(s);
        } else if (type.isEnum()) {
            // Enums are stored by name(), so renaming a constant makes older data fail to load.
            return Enum.valueOf(type, s);
        } else if (type == Date.class) {
            // Dates are stored as epoch milliseconds.
            return new Date(Long.parseLong(s));
        } else if (type == Color.class) {
            // getRGB carries alpha in the top byte. Opaque red is stored as -65536 (0xFFFF0000),
            // and hasalpha true keeps that alpha on load.
            return new Color(Integer.parseInt(s), true);
        } else if (type == URL.class) {
            try {
                return new URL(s);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }
        // Types not listed here are saved through toString but throw on load.
        throw new IllegalArgumentException("Unsupported type: " + type.getName());
    }

    private String stringValueFromField(Field field) throws IllegalAccessException {
        field.setAccessible(true);
        Object value = field.get(this);
        String stringValue = null;
        if (value == null) {
            return null;
        } else if (value instanceof Enum) {
            stringValue = ((Enum) value).name();
        } else if (value instanceof Date) {
            stringValue = "" + ((Date) value).getTime();
        } else if (value instanceof Color) {
            stringValue = "" + ((Color) value).getRGB();
        } else if (value instanceof URL) {
            stringValue = "" + ((URL) value).toExternalForm();
        } else {
            stringValue = value.toString();
        }
        // Newlines are escaped as a backslash followed by n; fieldValueFromString reverses this.
        // A value that itself holds a backslash before n or before a newline has its backslashes
        // doubled first, so that the pair is not read back as a newline.
        if (stringValue.contains("\\n") || stringValue.contains("\\\n")) {
            stringValue = stringValue.replace("\\", "\\\\");
        }
        return stringValue.replace("\n", "\\n");
    }

    private static void findXmlElementFields(Class clazz, Map<String, Field> fields) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getAnnotation(XmlElement.class) != null) {
                field.setAccessible(true);
                fields.put(field.getName(), field);
            }
        }
        // The walk ends after AbstractEntity's own fields, so uuid is included.
        if (clazz != AbstractEntity.class) {
            findXmlElementFields(clazz.getSuperclass(), fields);
        }
    }

    private boolean hasSameContent(List<? extends AbstractEntity> l1, List<? extends AbstractEntity> l2) {
        // Membership is by equals, meaning the class and UUID, in both directions, and the sizes
        // must match.
        if (l1.size() != l2.size()) {
            return false;
        }
        for (AbstractEntity entity : l1) {
            if (!l2.contains(entity)) {
                return false;
            }
        }
        for (AbstractEntity entity : l2) {
            if (!l1.contains(entity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>
     * 
     * Recursing helper method that goes through the entire entity graph and sets it to
     * removed.
     * </p>
     * @param parent    the starting point.
     */
    private static void removeEntityGraph(AbstractEntity parent) {
        // Only strong children already in the cache are marked. Weak targets are left untouched.
        parent.removed = true;
        parent.loadedFromStorage = false;
        parent.saving = false;
        parent.edited = true;
        parent.relationsLoaded = false;

        // Recurse.
        for (List<AbstractEntity> relatedList : parent.strongRelations.values()) {
            for (AbstractEntity child : relatedList) {
                // Skipping entities that are already removed stops cycles among strong relations.
                if (!child.isRemoved()) {
                    removeEntityGraph(child);
                }
            }
        }
    }

    /**
     * <p>
     * 
     * Recursing helper method that goes through the entire entity graph and sets it to
     * new.
     * </p>
     * @param parent    the starting point.
     */
    private static void markEntityGraphAsNew(AbstractEntity parent) {
        if (!parent.isRemoved()) {
            throw new IllegalStateException("This entity has not been removed from the database: " + parent.toString());
        }
        parent.removed = false;
        parent.loadedFromStorage = false;
        parent.saving = false;
        parent.edited = true;

        // Copy the data over to a new (unsaved) plugindata.
        MTPluginData oldData = parent.data;
        // The entity gets a new, unsaved plugin data carrying the old contents and UUID. The old
        // data object is left as it was.
        parent.data = oldData.createPluginData(oldData.getKey());
        parent.data.setBinaryContent(oldData.getBinaryContent());
        parent.data.setTextContent(oldData.getTextContent());
        parent.data.setUUID(oldData.getUUID());

        // Mark the children as new and relate them again.
        for (Map.Entry<String, List<AbstractEntity>> entry : parent.strongRelations.entrySet()) {
            // Only children that were removed are marked new and written into the new data.
            for (AbstractEntity child : entry.getValue()) {
                if (child.isRemoved()) {
                    markEntityGraphAsNew(child);
                    parent.data.addRelation(entry.getKey(), child.getData(), true);
                }
            }
        }
        for (Map.Entry<String, List<AbstractEntity>> entry : parent.weakRelations.entrySet()) {
            for (AbstractEntity child : entry.getValue()) {
                // Weak relations are written again only to targets that are persisted. Unsaved or
                // removed targets stay in the cache but are not written.
                if (child.isPersisted()) {
                    parent.data.addRelation(entry.getKey(), child.getData(), false);
                }
            }
        }
    }
}
