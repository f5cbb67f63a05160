package se.pelrabex.mt.exp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;
import se.pelrabex.mt.exp.converter.UnknownVariant;

/**
 * Exporter for symbols.
 */
public class SymbolExporter extends AbstractExporter<MTCompleteSymbol> {

    /**
     * Constructor.
     *
     * @param archive  a reference to the export archive.
     * @param content  a reference to the source content.
     * @param cache    a reference to the export cache.
     * @param xmlWriter    a reference to the XML writer.
     */
    public SymbolExporter(final ExportArchive archive,
                          final ExportContent content,
                          final ExportCache cache,
                          final RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    /**
     * Records the creator, the last modifier, attached documents, non-empty attribute types and
     * images embedded in attribute text in any content language. Breakdowns go to the cache, and
     * then the symbol XML is written.
     */
    @Override
    void writeEntity(final XMLStreamWriter w,
                     final MTCompleteSymbol symbol,
                     final Set<EntityReference> referenced) throws XMLStreamException {
        //Remember details about users
        referenced.add(new EntityReference(MTUser.class,
                                       symbol.getCreatedBy().getUserId()));
        referenced.add(new EntityReference(MTUser.class,
                                       symbol.getLastModifiedBy().getUserId()));

        //Remember details about connected documents
        for (MTDocument doc : symbol.getDocuments()) {
            // The documents come straight from the symbol, with no source filter as models have.
            referenced.add(new EntityReference(MTDocument.class,
                                               doc.getUUID()));
        }

        //Remember details about attributes
        for (MTAttribute desc : symbol.getAttributes(attr -> !attr.isEmpty())) {
            referenced.add(new EntityReference(MTAttributeType.class,
                                               desc.getType().getUUID()));
            for (MTLanguage lang : getContent().getLanguages()) {
                for (String imageUUID : findImagesInText(desc.getData(lang))) {
                    referenced.add(new EntityReference(MTImage.class,
                                                       imageUUID));
                }
            }
        }

        //Remember details about breakdowns
        final Collection<String> breakdowns = symbol.getBreakdownUUIDs();
        if (!breakdowns.isEmpty()) {
            // Symbols without breakdowns are never passed to the cache.
            getCache().addSymbolBreakdowns(symbol, breakdowns);
        }

        getXmlWriter().writeEntity(w, MTCompleteSymbol.class, symbol);
    }

    @Override
    String getFolderName() {
        return "symbols"; //NON-NLS
    }

    @Override
    Class getType() {
        return MTCompleteSymbol.class;
    }

    @Override
    String getEntityKey(final MTCompleteSymbol symbol) {
        return symbol.getUUID();
    }

    @Override
    MTIterator getReferencedEntities(Class type, Set<String> keys) {
        // The usual lookup is wrapped so that every requested key yields a symbol, even when some
        // symbols fail to load.
        MTIterator<MTCompleteSymbol> validIterator = super.getReferencedEntities(type, keys);
        return new RobustSymbolIterator(getContent().getStore(), validIterator, keys);
    }

    /**
     * Symbol iterator that gracefully handles the case where a file containing a symbol
     * cannot be read correctly.
     * This works by getting the list of requested UUIDs, and removing each one from that
     * list as the symbols are iterated. If the iteration has gone through
     * all of these, but still not returned all of them, it means
     * that a symbol has failed to be loaded. In this case, a symbol is created
     * with the missing UUID, and returned, allowing the export to continue.
     */
    private static class RobustSymbolIterator implements MTIterator<MTCompleteSymbol> {

        private final MTStore store;
        private final MTIterator<MTCompleteSymbol> validIterator;
        private final List<String> missingKeys;
        private final int size;
        private int position = 0;

        /**
         * Constructor.
         * @param store  the store to get the workspace from.
         * @param validIterator  the iterator that will return the valid, readable symbols.
         * @param keys the list of UUIDs of all requested symbols.
         */
        public RobustSymbolIterator(MTStore store, MTIterator<MTCompleteSymbol> validIterator, Set<String> keys) {
            this.store = store;
            this.validIterator = validIterator;
            // The keys are copied into a list so that found UUIDs can be removed without touching
            // the caller's set.
            this.missingKeys = new ArrayList<>(keys);
            // The size is the number of requested keys, fixed here. The position counts both
            // loaded symbols and placeholders.
            this.size = keys.size();
        }

        @Override
        public boolean hasNext() {
            // Loaded symbols are returned first. Placeholders follow until every key still missing
            // has been used.
            return validIterator.hasNext() || !missingKeys.isEmpty();
        }

        @Override
        public MTCompleteSymbol next() {
            MTCompleteSymbol symbol;
            if (validIterator.hasNext()) {
                symbol = validIterator.next();
                // Removing a UUID that is not among the requested keys changes nothing.
                missingKeys.remove(symbol.getUUID());
            } else {
                missingKeys.iterator();
                // The placeholder is created in the current workspace with an UNKNOWN variant and
                // the first key still missing.
                symbol = store.getCurrentWorkspace().
                        createSymbol(new UnknownVariant("UNKNOWN", "UNKNOWN"), missingKeys.remove(0));
                // Every current language gets the same marker title, so the placeholder is visible
                // in the export.
                store.getCurrentLanguages().forEach(language -> symbol.setTitle(language, "[Unreadable]")); //NON-NLS
            }
            position++;
            return symbol;
        }

        @Override
        public int getSize() {
            return size;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public void dispose() {
            // ignore
        }

        /**
         * This returns the iterator itself, so iterating a second time yields nothing new.
         */
        public Iterator<MTCompleteSymbol> iterator() {
            return this;
        }
    }
}
