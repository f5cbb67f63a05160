/*
 * Reads one attribute-type entity from XML, filling its texts and history and collecting its
 * connections while elements arrive, then reconciling the connections once the entity ends.
 * setupEntity must run before the element callbacks, because read adds into the set it creates.
 * Nested language-data elements are passed to a pushed language handler. finishEntity then makes
 * the entity's symbol-type and model connections match exactly what was collected.
 */
package se.pelrabex.mt.xml;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

/**
 * Reads an {@link MTAttributeType} from XML.
 */
public class DescriptionTypeReader extends AbstractEntityReader<MTAttributeType> {

    /**
     * Symbol-type IDs, plus the marker "MODEL", gathered from connected-type elements of the
     * current entity.
     */
    private Set<String> connectedTo;

    public DescriptionTypeReader(final MTStore store, final Map<String, Object> hints, final Map<String, MTLanguage> langs,
                                 final ReferenceResolver referenceResolver,
                                 final TypeResolver typeResolver) {
        super(store, hints, langs, referenceResolver, typeResolver);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.DESCRIPTION_TYPE;
    }

    @Override
    void setupEntity() {
        // A fresh set per entity keeps connections read for an earlier entity from carrying over.
        connectedTo = new HashSet<>();
    }

    /**
     * Works in two passes: first it drops connections absent from the XML, then it adds the listed
     * ones that are missing. Example: the entity is linked to A and B and the XML lists B and C,
     * so A is removed, B is kept and C is connected.
     */
    @Override
    void finishEntity() {
        // remove connected symbols and model connections that were not read.
        for (SymbolType symt : getEntity().getConnectedSymbolTypes().keySet()) {
            if (!connectedTo.contains(symt.getID())) {
                getEntity().removeFromSymbolType(symt);
            }
        }
        // The model connection is dropped only when it exists and no "MODEL" value was read.
        if (getEntity().isConnectedToModels() && !connectedTo.contains("MODEL")) {
            getEntity().removeFromModels();
        }

        // now adjust the connections.
        final Set<SymbolType> currentSymbols = getEntity().getConnectedSymbolTypes().keySet();
        for (String setTo : connectedTo) {
            if ("MODEL".equals(setTo)) {
                if (!getEntity().isConnectedToModels()) {
                    getEntity().connectToModels();
                }
            } else {
                // The current connections are keyed by SymbolType objects, so a match has to be
                // found by comparing IDs one by one.
                boolean found = false;
                for (SymbolType symt : currentSymbols) {
                    if (setTo.equals(symt.getID())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // The ID is turned into a SymbolType through the type resolver, and only when
                    // no connected type already has that ID.
                    getEntity().connectToSymbolType(getTypeResolver().getSymbolType(setTo));
                }
            }
        }
    }

    @Override
    public void peek(final String elementName, final Map<String, String> attributes) {
        // Only language-data opens a nested handler; every other element reaches read instead.
        if ("language-data".equals(elementName)) {
            push(createLanguageHandler(new LanguageHandler() {
                @Override
                public void readDefaultLanguage(final String elementName, final String value) {
                    // Default-language text is applied only while the entity's ID is 0, and then
                    // copied to every language the store currently has selected.
                    if (getEntity().getID() == 0) {
                        // set the value to all languages that we have currently selected.
                        for (MTLanguage lang : getStore().getCurrentLanguages()) {
                            switch (elementName) {
                                case "title":
                                    getEntity().setTitle(lang, value);
                                    break;
                                case "summary":
                                    getEntity().setSummary(lang, value);
                                    break;
                                case "refinement":
                                    getEntity().setRefinement(lang, value);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                @Override
                public void readEntry(final MTLanguage language, final String elementName, final String value) {
                    // Each text goes only to the language named in the entry; element names other
                    // than title, summary and refinement are ignored.
                    switch (elementName) {
                        case "title":
                            getEntity().setTitle(language, value);
                            break;
                        case "summary":
                            getEntity().setSummary(language, value);
                            break;
                        case "refinement":
                            getEntity().setRefinement(language, value);
                            break;
                        default:
                            break;
                    }
                }
            }));
        }
    }

    @Override
    public void read(final String elementName, final Map<String, String> attributes, final String value) {
        switch (elementName) {
            case "history":
                getEntity().getHistory().update(value, false);
                break;
            case "connected-type":
                // PROCEDURE becomes two IDs, ACTIVITY and PROCESS, and LAYOUT is dropped. Any
                // other value is stored unchanged, so a value of "MODEL" turns on the model
                // connection in finishEntity.
                if ("PROCEDURE".equals(value)) {
                    // procedure is mapped to activities and processes.
                    connectedTo.add("ACTIVITY");
                    connectedTo.add("PROCESS");
                } else if (!"LAYOUT".equals(value)){
                    // layout connections are not supported here.
                    connectedTo.add(value);
                }
                break;
            default:
                break;
        }
    }

}
