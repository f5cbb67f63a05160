/*
 * Wraps a store variable as a ValueMap of entity type "VariableEntity", which is sent to
 * VariableService on save and remove, either one at a time or through the bulk path
 * (getBulkSaveValueMap, then postBulkSave). A new variable gets id 0. postSave later uses that id
 * to tell a first save, which fires a variable-added event, from an update, which fires a changed
 * event. Titles are kept per language ID in the map under "languageMap", and equality and hashing
 * go by key alone.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VariableService;

public class MTVariableImpl extends AbstractMTImpl implements MTVariable, BulkSaveable {
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("Strings");
    /**
     * Placeholder title given to each current language of a new variable; setTitle treats a
     * current-language title equal to it as not yet named.
     */
    private static final String NEW_TITLE = langBundle.getString("MTVariableImpl.newVariable");

    /**
     * The single backing record: every getter and setter reads or writes it, and the same object
     * is handed out for bulk saving.
     */
    private ValueMap vm;
    private MTHistory history;


    public MTVariableImpl(MTStoreImpl store, String type, String key) {
        super(store);
        // The types "property" and "env" are refused here and again in setType, so this class
        // never holds them; "property" is the type reported by MTVariablePropertyImpl.
        if (type == null) {
            throw new IllegalArgumentException("type can not be null");
        }
        if (type.equals("property")) {
            throw new IllegalArgumentException("type can not be 'property'");
        }
        if (type.equals("env")) {
            throw new IllegalArgumentException("type can not be 'env'");
        }
        type = validate(type);
        key = validate(key);
        vm = new ValueMap(ValueMap.Type.FULL, "VariableEntity");
        // Id 0 marks an unsaved variable; postSave reads it to fire added rather than changed.
        vm.putLong("id", 0L);
        vm.putString("type", type);
        vm.putString("key", key);
        vm.putString("value", "");
        vm.putDate("lastModified", new Date());
        vm.putLong("repositoryID", repoID());
        // Each setTitle call writes at least the language it is given, so every current language
        // ends up holding NEW_TITLE. Once the current language holds it, later calls write all
        // current languages at once.
        for (MTLanguage lang : store.getCurrentLanguages()) {
            setTitle(lang, NEW_TITLE);
        }
        history = new MTHistoryImpl(store, "VariableEntity", this);
    }

    /**
     * Wraps a record already loaded from the service and sets no defaults; the history takes the
     * record's "path" and "edited" fields.
     */
    public MTVariableImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
        if (!"VariableEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + vm.getEntityTypeName()
                    + ": Expected \"VariableEntity\"");
        }
        history = new MTHistoryImpl(store, "VariableEntity", this, vm.getString("path"), vm.getBoolean("edited"));
    }

    public MTHistory getHistory() {
        return history;
    }

    public Date getLastModified() {
        return vm.getDate("lastModified");
    }

    public void setLastModified(Date lastModified) {
        vm.putDate("lastModified", lastModified);
        // The copy under "updatedLastModified" is cleared by postSave, so it lives only until the
        // next successful save.
        vm.putDate("updatedLastModified", lastModified);
    }

    public long getID() {
        return vm.getLong("id");
    }

    public String getType() {
        return vm.getString("type");
    }

    public String getKey() {
        return vm.getString("key");
    }

    public String getUUID() {
        return getKey();
    }

    public String getValue() {
        return vm.getString("value");
    }

    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    public String getTitle(MTLanguageHeader language) {
        Map<Long, String> titles = vm.getMap("languageMap");
        // Returns null both when no title map exists yet and when the language has no entry.
        return (titles == null) ? null : titles.get(language.getID());
    }

    public void remove() throws MTAccessException {
        vm.assertFull();
        try {
            service(VariableService.class).removeVariables( idList(getID()) );
            getStore().fireVariableRemoved(this, getStore().getCurrentRepository());
            // Resetting the id to 0 makes a later save of this same object count as new and fire
            // variable-added.
            vm.putLong("id", 0L);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error removing variable:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void save() throws MTAccessException {
        vm.assertFull();
        try {
            // saveVariable returns the stored id, which postSave writes back when it is non-null.
            postSave( service(VariableService.class).saveVariable(vm) );
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving variable:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void setType(String type) {
        type = validate(type);
        if (type == null) {
            throw new IllegalArgumentException("type can not be null");
        }
        if (type.equals("property")) {
            throw new IllegalArgumentException("type can not be 'property'");
        }
        if (type.equals("env")) {
            throw new IllegalArgumentException("type can not be 'env'");
        }
        vm.putString("type", type);
    }

    public void setKey(String name) {
        name = validate(name);
        vm.putString("key", name);
    }

    public void setValue(String value) {
        value = validate(value);
        vm.putString("value", value);
    }

    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    public void setTitle(MTLanguageHeader lang, String title) {

        title = validate(title);

        // While the current language still shows the placeholder, the title is copied to every
        // current language. For example, with languages 1 and 2 both holding NEW_TITLE,
        // setTitle(lang 1, "Price") sets both to "Price", and a later setTitle(lang 2, "Pris")
        // changes only language 2.
        if (NEW_TITLE.equals(getTitle())) {
            for (MTLanguage language : getStore().getCurrentLanguages()) {
                getLanguageMap().put(language.getID(), title);
            }
        } else {
            getLanguageMap().put(lang.getID(), title);
        }
    }

    /**
     * Creates and stores an empty map on first use, so callers can put into it directly.
     */
    private Map<Long, String> getLanguageMap() {
        Map<Long, String> map = vm.getMap("languageMap");
        if (map == null) {
            map = new HashMap<Long, String>();
            vm.putMap("languageMap", map);
        }
        return map;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTVariable) {
            MTVariable other = (MTVariable) obj;
            // Equal by key only, across any MTVariable implementation, so a stored variable and a
            // property variable with the same key compare equal.
            return other.getKey().equals(getKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    public ValueMap getBulkSaveValueMap() {
        return vm;
    }

    public void postBulkSave(BulkOperationResult result) {
        // The bulk result maps keys to new ids, so the key must not change between
        // getBulkSaveValueMap and this call.
        postSave(result.getID( getKey() ));
    }

    private void postSave(Long newID) {
        // wasNew must be read before the new id is stored, or a first save would fire changed
        // instead of added.
        boolean wasNew = (getID() == 0L);
        if (newID != null) {
            vm.putLong("id", newID);
        }
        vm.remove("updatedLastModified");
        if (wasNew) {
            getStore().fireVariableAdded(MTVariableImpl.this, getStore().getCurrentRepository());
        } else {
            getStore().fireVariableChanged(MTVariableImpl.this, getStore().getCurrentRepository());
        }
    }
}
