/*
 * Opens a zip export archive, reads key/value settings from version-info.txt, and, only when the
 * compatibility level is accepted, indexes the .xml and .xsd entries of each entity class's folder
 * and loads the language entries. Callers then use that index to validate entries against their
 * class schema, parse layer types, or open readers and streams for single entries. The ZipFile
 * stays open for this object's whole life; the constructor closes it only when one of its own
 * steps throws. Every XML reader built here comes from newInputFactory.
 */
package se.pelrabex.mt.imp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.RepositoryXMLReader;
import se.pelrabex.extensions.xml.XMLSerializerFactory;

public final class ImportArchive {
    
    private final boolean validate;
    private final ZipFile zipFile;
    private final MTStore store;
    private final XMLSerializerFactory factory;
    /**
     * Defaults kept when version-info.txt is absent or lacks the key; the default compatibility
     * level of 1 passes isCompatible.
     */
    private int exporterVersion = 1;
    private int compatibilityLevel = 1;
    private String programVersion = "";
    /**
     * Stays null unless a color-scheme line is present.
     */
    private String defaultColorScheme;
    /**
     * Maps an entity class to the names of the .xml entries under its folder; getXMLEntries can
     * also add empty sets here.
     */
    private final Map<Class, Set<String>> xmlEntries = new HashMap<>();
    /**
     * One schema per class; if a folder holds several .xsd entries, the last one enumerated wins.
     */
    private final Map<Class, String> xsdEntries = new HashMap<>();
    /**
     * Keyed by the UUID cut from each entry name, so two entries giving the same UUID leave only
     * the later one.
     */
    private final Map<String, MTLanguage> importLanguages = new HashMap<>();
    private final StatusFieldConverter statusConverter;
    private final CategoryFieldConverter categoryConverter;
    
    /**
     * The settings file is read before indexing because isCompatible depends on it; for an
     * incompatible archive nothing is indexed, so every entry lookup sees empty sets.
     */
    public ImportArchive(Context ctx, File file, boolean validate) throws XMLStreamException, SAXException, ZipException, IOException {
        this.validate = validate;
        this.store = ctx.getStore();
        this.factory = ctx.getXmlSerializerFactory();
        zipFile = new ZipFile(file);
        try {
            statusConverter = new StatusFieldConverter(this);
            categoryConverter = new CategoryFieldConverter(this);
            readVersion("version-info.txt");
            if (isCompatible()) {
                EntityResources res = new EntityResources(ctx);
                for (Map.Entry<Class, String> indexEntry : res.getFolders().entrySet()) {
                    readEntries(indexEntry.getKey(), indexEntry.getValue());
                }
                readLanguages();
            }
        } catch (Exception ex) {
            try {
                zipFile.close();
            } catch (IOException closeEx) {
                ex.addSuppressed(closeEx);
            }
            throw ex;
        }
    }

    // Archive entries are read without resolving external entities
    private static XMLInputFactory newInputFactory() {
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return inputFactory;
    }
    
    public ZipFile getZipFile() {
        return zipFile;
    }
    
    public Map<String, String> getStatusKeyMap() {
        return statusConverter.getKeyMap();
    }
    
    public Map<String, String> getCategoryKeyMap() {
        return categoryConverter.getKeyMap();
    }
    
    public void validateXMLFiles() throws SAXException, XMLStreamException, IOException {
        // Same validation with progress reports discarded.
        validateXMLFiles(p -> {});
    }
    
    /**
     * Does nothing unless the archive was opened with validate set; classes without a schema entry
     * are counted as done without being checked, and progress is a percentage, e.g. 3 of 8 entries
     * gives (3 / 8f) * 100 = 37.5, cast to 37.
     */
    public void validateXMLFiles(Consumer<Integer> progress) throws SAXException, XMLStreamException, IOException {
        if (!validate) {
            return;
        }
        
        // A float total makes count / total a floating division; if every set is empty the result
        // is NaN, which the int cast turns into 0.
        float total = xmlEntries.values().stream().reduce(0, (a, b) -> a + b.size(), (a, b) -> a + b);
        int count = 0;
        for (Map.Entry<Class, Set<String>> e : xmlEntries.entrySet()) {
            String schemaName = xsdEntries.get(e.getKey());
            ZipEntry schemaEntry = schemaName == null ? null : zipFile.getEntry(schemaName);
            if (schemaEntry == null) {
                count += e.getValue().size();
                progress.accept((int)((count / total) * 100f));
            } else {
                // A schema is compiled from the archive's own .xsd once per class and its
                // validator reused for that class's entries.
                SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                Schema schema = sf.newSchema(new StreamSource(zipFile.getInputStream(schemaEntry)));
                Validator validator = schema.newValidator();
                XMLStreamReader reader = null;
                InputStream is = null;
                // Stream and reader are nulled after closing so the finally block of the next
                // iteration never closes them twice.
                for (String entryName : e.getValue()) {
                    try {
                        is = getXMLInputStream(entryName);
                        reader = newInputFactory().createXMLStreamReader(is, "utf-8");
                        validator.validate(new StAXSource(reader));
                    } catch (SAXParseException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.INFO, "Validation failed: {0}", entryName);
                        throw ex;
                    } catch (SAXException ex) {
                        String msg = String.format("Failed to parse file %s", entryName);
                        throw new SAXException(msg, ex);
                    } finally {
                        if (reader != null) {
                            reader.close();
                            reader = null;
                        }
                        if (is != null) {
                            is.close();
                            is = null;
                        }
                        // Counting in finally advances progress even for an entry whose validation
                        // throws.
                        count ++;
                        progress.accept((int)((count / total) * 100f));
                    }
                }
            }
        }
    }
    
    /**
     * Returns the text between the first slash and the first dot, e.g. "languages/ab12.xml" gives
     * idx1 10 and idx2 14, so "ab12"; a name with no dot makes indexOf return -1 and substring
     * throw.
     */
    public static String getUUIDFromEntryName(String entryName) {
        int idx1 = entryName.indexOf("/") + 1;
        int idx2 = entryName.indexOf(".");
        return entryName.substring(idx1, idx2);
    }
    
    public MTStore getStore() {
        return store;
    }
    
    public boolean isCompatible() {
        // Levels 1 to 5, and any lower value, are accepted.
        return getCompatibilityLevel() <= 5;
    }

    public int getExporterVersion() {
        return exporterVersion;
    }
    
    public int getCompatibilityLevel() {
        return compatibilityLevel;
    }
    
    public String getProgramVersion() {
        return programVersion;
    }

    public String getDefaultColorScheme() {
        return defaultColorScheme;
    }
    
    public Optional<MTLanguage> getDefaultLanguage() {
        // findAny over hash map values, so if several languages are marked default, which one is
        // returned is not fixed.
        return importLanguages.values().stream().filter(MTLanguageHeader::isDefaultLanguage).findAny();
    }
    
    public Collection<MTLanguage> getImportLanguages() {
        // A read-only view backed by the map, not a snapshot.
        return Collections.unmodifiableCollection(importLanguages.values());
    }
    
    public MTLanguage getImportLanguage(String uuid) {
        return importLanguages.get(uuid);
    }
    
    /**
     * Unknown classes get an empty set registered, which validateXMLFiles later iterates; the
     * returned copy keeps callers from changing the index.
     */
    public Set<String> getXMLEntries(Class clazz) {
        Set<String> set = xmlEntries.get(clazz);
        if (set == null) {
            set = new HashSet<>();
            xmlEntries.put(clazz, set);
        }
        return new HashSet<>(set);
    }
    
    public XMLSerializerFactory getXMLSerializerFactory() {
        return factory;
    }
    
    /**
     * Returns null when the entry does not exist; the caller owns the returned reader and must
     * close it and the stream beneath it.
     */
    public XMLEventReader getReader(String entryName) throws IOException, XMLStreamException {
        InputStream is = getXMLInputStream(entryName);
        if (is != null) {
            XMLInputFactory inputFactory = newInputFactory();
            return inputFactory.createXMLEventReader(is, "utf-8");
        }
        return null;
    }

    public InputStream getXMLInputStream(String entryName) throws IOException  {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry != null) {            
            return new ValidXMLFilteredInputStream(zipFile.getInputStream(entry));
        }
        return null;
    }
    
    /**
     * Each layer-type entry becomes a new ImportLayerType whose UUID comes from the entry name;
     * the list follows hash set order, not archive order, and any reference the reader tries to
     * resolve throws UnsupportedOperationException.
     */
    public List<MTLayerType> readLayerTypes(Map<String, MTLanguage> languageMapping) throws XMLStreamException, IOException {
        RepositoryXMLReader xmlReader = factory.createXMLReader(languageMapping, new ReferenceResolver() {
            public <T> T getReferencedEntity(Class<T> entityClass, String entityKey) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });
        List<MTLayerType> list = new ArrayList<>();
        for (String entryName : getXMLEntries(MTLayerType.class)) {
            MTLayerType type = new ImportLayerType(getStore(), getUUIDFromEntryName(entryName));
            ZipEntry entry = zipFile.getEntry(entryName);            
            // Unlike getReader, this reads the raw zip stream without the
            // ValidXMLFilteredInputStream wrapper.
            try (InputStream is = zipFile.getInputStream(entry)) {
                XMLEventReader r = newInputFactory().createXMLEventReader(is, "utf-8");
                try {
                    xmlReader.readEntity(r, MTLayerType.class, type);
                } finally {
                    // Closing a StAX event reader does not close its input, so the outer
                    // try-with-resources still closes the stream.
                    r.close();
                }
            }
            list.add(type);
                    
        }
        return list;
    }
    
    /**
     * Each call scans the whole archive, so indexing costs entries times folders; the prefix match
     * also takes entries in nested subfolders.
     */
    private void readEntries(Class clazz, String folder) throws IOException {
        // The trailing slash stops a folder such as "lang" from matching entries under
        // "languages/".
        if (!folder.endsWith("/")) {
            folder += "/";
        }
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().startsWith(folder)) {
                if (entry.getName().endsWith(".xml")) {
                    Set<String> set = xmlEntries.get(clazz);
                    if (set == null) {
                        set = new HashSet<>();
                        xmlEntries.put(clazz, set);
                    }
                    set.add(entry.getName());
                } else if (entry.getName().endsWith(".xsd")) {
                    xsdEntries.put(clazz, entry.getName());
                }
            }
        }        
    }
    
    /**
     * A missing file leaves the defaults; keys are matched after trimming, so
     * "compatibility-level: 3" sets 3, later duplicate lines overwrite earlier ones, and a
     * non-numeric version throws NumberFormatException out of the constructor, which then closes
     * the zip.
     */
    private void readVersion(String entryName) throws IOException {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), "utf-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("exporter-version:")) {
                        line = line.substring("exporter-version:".length()).trim();
                        exporterVersion = Integer.parseInt(line);
                        
                    }
                    if (line.startsWith("compatibility-level:")) {
                        line = line.substring("compatibility-level:".length()).trim();
                        compatibilityLevel = Integer.parseInt(line);
                    }
                    if (line.startsWith("program-version:")) {
                        programVersion = line.substring("program-version:".length()).trim();
                    }
                    if (line.startsWith("color-scheme:")) {
                        defaultColorScheme = line.substring("color-scheme:".length()).trim();
                    }
                }
            }
        }
    }
    
    private void readLanguages() throws XMLStreamException, IOException {
        // One reader instance is shared by every language entry.
        RepositoryXMLReader xmlReader = factory.createSimpleXMLReader();
        for (String entryName : getXMLEntries(MTLanguage.class)) {
            ImportLanguage language = new ImportLanguage(store, xmlReader, zipFile, entryName);
            importLanguages.put(language.getUUID(), language);
        }
    }
    
    /**
     * Read-only in-memory language filled from an archive entry: save returns false, getID returns
     * 0, setUUID and setHyphenationDictionary are ignored, and remove throws.
     */
    public static class ImportLanguage implements MTLanguage {
        
        private final MTStore store;
        private final String uuid;
        private MTLocale locale;
        private String title;
        private boolean defaultLanguage = false;
        
        public ImportLanguage(MTStore store, RepositoryXMLReader xmlReader, ZipFile zipFile, String entryName) throws XMLStreamException, IOException {
            this.store = store;
            this.uuid = ImportArchive.getUUIDFromEntryName(entryName);
            XMLInputFactory factory = ImportArchive.newInputFactory();
            ZipEntry entry = zipFile.getEntry(entryName);
            try (InputStream is = zipFile.getInputStream(entry)) {
                XMLEventReader r = factory.createXMLEventReader(is, "utf-8");
                try {
                    // readEntity fills this object from the entry, so uuid is assigned beforehand.
                    xmlReader.readEntity(r, MTLanguage.class, this);
                } finally {
                    r.close();
                }
            }
        }
        
        public String getHyphenationDictionary() {
            return null;
        }

        @Override
        public boolean save() throws MTAccessException {
            return false;
        }

        public boolean save(ProgressCallback callback, MTLanguage language) {
            return save();
        }

        public void setAsDefaultLanguage() {
            defaultLanguage = true;
        }

        public void setHyphenationDictionary(String hypDict) {
            
        }

        @Override
        public void setLocale(MTLocale locale) {
            this.locale = locale;
        }

        @Override
        public void setUUID(UUID uuid) {
            
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        public MTLanguage expand() throws MTAccessException {
            return this;
        }

        @Override
        public long getID() {
            return 0;
        }

        @Override
        public MTLocale getLocale() {
            return locale;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getUUID() {
            return uuid;
        }

        @Override
        public boolean isDefaultLanguage() {
            return defaultLanguage;
        }

        public boolean remove() throws MTAccessException {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
    }
}
