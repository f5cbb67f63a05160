package se.pelrabex.mt.store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * An attribute of a symbol: one text per language, with a translated flag per language, kept in
 * a "DescriptionEntity" ValueMap. Changes are not saved by the attribute itself: each change is
 * handed to the symbol, which sends it with its next save.
 */
public class MTSymbolAttributeImpl extends AbstractMTImpl implements MTAttribute {

    private final ValueMap vm;
    /** Null for attributes loaded without their symbol; those cannot be changed. */
    private final MTSymbolImpl symbol;
    private MTAttributeType type;

    /**
     * Wraps a loaded attribute.
     */
    public MTSymbolAttributeImpl(MTStoreImpl store, ValueMap vm, MTSymbolImpl symbol) {
        super(store);
        if (!"DescriptionEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + vm.getEntityTypeName()
                    + ": Expected \"DescriptionEntity\"");
        }
        this.vm = vm;
        this.symbol = symbol;
    }

    /**
     * A new, empty attribute of the given type for the symbol. It gets an ID only once the symbol
     * is saved after a change to it.
     */
    public MTSymbolAttributeImpl(MTStoreImpl store, MTSymbolImpl symbol, MTAttributeTypeImpl type, long repositoryID) {
        super(store);
        this.symbol = symbol;
        this.type = type;
        vm = new ValueMap(ValueMap.Type.FULL, "DescriptionEntity");
        vm.putLong(DescriptionService.Key.ID, 0L);
        vm.putString(DescriptionService.Key.UUID, UUID.randomUUID().toString());
        vm.putValueMap(DescriptionService.Key.DESCRIPTION_TYPE, type.toValueMap());
        vm.putString(DescriptionService.Key.DESCRIPTION_TYPE_UUID, type.getUUID());
        vm.putLong(DescriptionService.Key.REPOSITORY_ID, repositoryID);
        vm.putLong(DescriptionService.Key.SYMBOL_ID, symbol.getID());
        vm.putMap(DescriptionService.Key.LANGUAGE_MAP, new HashMap<Long, String>());
        vm.putMap(DescriptionService.Key.TRANSLATED_MAP, new HashMap<Long, Boolean>());
    }

    @Override
    public long getID() {
        Long id = vm.getLong(DescriptionService.Key.ID);
        return id == null ? 0L : id;
    }

    @Override
    public String getUUID() {
        return vm.getString(DescriptionService.Key.UUID);
    }

    @Override
    public void setUuid(String uuid) {
        vm.putString(DescriptionService.Key.UUID, uuid);
    }

    @Override
    public String getAttributeTypeUUID() {
        String uuid = vm.getString(DescriptionService.Key.DESCRIPTION_TYPE_UUID);
        return uuid != null ? uuid : getType().getUUID();
    }

    /**
     * The type comes with a full attribute; for a header it is looked up in the repository.
     */
    @Override
    public synchronized MTAttributeType getType() {
        if (type == null) {
            Object typeData = vm.getObject(DescriptionService.Key.DESCRIPTION_TYPE);
            if (typeData instanceof ValueMap) {
                type = new MTAttributeTypeImpl(getStore(), (ValueMap) typeData);
            } else {
                ValueMap typeVM = service(DescriptionService.class).getDescriptionTypeByUUID(
                        vm.getLong(DescriptionService.Key.REPOSITORY_ID),
                        vm.getString(DescriptionService.Key.DESCRIPTION_TYPE_UUID));
                type = (typeVM == null) ? null : new MTAttributeTypeImpl(getStore(), typeVM);
            }
        }
        return type;
    }

    @Override
    public String getData() {
        return getData(getStore().getCurrentLanguage());
    }

    /**
     * @return the text in the language, "" when there is none
     */
    @Override
    public String getData(MTLanguageHeader language) {
        Map<Long, String> texts = vm.getMap(DescriptionService.Key.LANGUAGE_MAP);
        String text = (texts == null) ? null : texts.get(language.getID());
        return text == null ? "" : text;
    }

    @Override
    public void setData(String data) {
        setData(getStore().getCurrentLanguage(), data);
    }

    @Override
    public void setData(MTLanguageHeader language, String text) {
        vm.assertFull();
        languageMap().put(language.getID(), text == null ? "" : validate(text));
        if (symbol != null) {
            symbol.updatedAttribute(this);
        }
    }

    /**
     * True when every current language is translated.
     */
    @Override
    public boolean isTranslated() {
        for (MTLanguage language : getStore().getCurrentLanguages()) {
            if (!isTranslated(language)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The default language always counts as translated, a language without a flag as not.
     */
    @Override
    public boolean isTranslated(MTLanguage language) {
        if (language.isDefaultLanguage()) {
            return true;
        }
        Map<Long, Boolean> flags = vm.getMap(DescriptionService.Key.TRANSLATED_MAP);
        Boolean translated = (flags == null) ? null : flags.get(language.getID());
        return Boolean.TRUE.equals(translated);
    }

    @Override
    public void setTranslated(MTLanguage language, boolean value) {
        vm.assertFull();
        translatedMap().put(language.getID(), value);
        // The server stores a flag only together with a text.
        languageMap().putIfAbsent(language.getID(), "");
        if (symbol != null) {
            symbol.updatedAttribute(this);
        }
    }

    /**
     * True when no language has any text.
     */
    @Override
    public boolean isEmpty() {
        Map<Long, String> texts = vm.getMap(DescriptionService.Key.LANGUAGE_MAP);
        if (texts != null) {
            for (String text : texts.values()) {
                if (text != null && !text.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes the attribute from its symbol, with all its texts.
     */
    @Override
    public void clear() {
        languageMap().clear();
        translatedMap().clear();
        if (symbol != null) {
            symbol.removeAttribute(this);
        }
    }

    /**
     * @return this attribute when it is full, else the full attribute loaded from the repository
     */
    @Override
    public MTAttribute expand() throws MTAccessException {
        if (vm.isFull() || getID() == 0L) {
            return this;
        }
        try {
            List<ValueMap> full = service(DescriptionService.class).getDescriptions(idList(getID()));
            return full.isEmpty() ? null : new MTSymbolAttributeImpl(getStore(), full.get(0), symbol);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading attribute:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @return the attribute's data, as the symbol sends it to the server
     */
    ValueMap toValueMap() {
        if (symbol != null && symbol.getID() != 0L) {
            vm.putLong(DescriptionService.Key.SYMBOL_ID, symbol.getID());
        }
        return vm;
    }

    /**
     * Takes over the texts and translated flags of another attribute of the same type.
     */
    void copyOf(MTSymbolAttributeImpl other) {
        Map<Long, String> texts = other.vm.getMap(DescriptionService.Key.LANGUAGE_MAP);
        Map<Long, Boolean> flags = other.vm.getMap(DescriptionService.Key.TRANSLATED_MAP);
        vm.putMap(DescriptionService.Key.LANGUAGE_MAP, texts == null ? new HashMap<Long, String>() : new HashMap<>(texts));
        vm.putMap(DescriptionService.Key.TRANSLATED_MAP, flags == null ? new HashMap<Long, Boolean>() : new HashMap<>(flags));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTSymbolAttributeImpl) {
            String uuid = getUUID();
            return this == obj || (uuid != null && uuid.equals(((MTSymbolAttributeImpl) obj).getUUID()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        String uuid = getUUID();
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public String toString() {
        return "MTAttribute[" + getAttributeTypeUUID() + ", " + getUUID() + ", " + getID() + "]";
    }

    private Map<Long, String> languageMap() {
        Map<Long, String> map = vm.getMap(DescriptionService.Key.LANGUAGE_MAP);
        if (map == null) {
            map = new HashMap<>();
            vm.putMap(DescriptionService.Key.LANGUAGE_MAP, map);
        }
        return map;
    }

    private Map<Long, Boolean> translatedMap() {
        Map<Long, Boolean> map = vm.getMap(DescriptionService.Key.TRANSLATED_MAP);
        if (map == null) {
            map = new HashMap<>();
            vm.putMap(DescriptionService.Key.TRANSLATED_MAP, map);
        }
        return map;
    }
}
