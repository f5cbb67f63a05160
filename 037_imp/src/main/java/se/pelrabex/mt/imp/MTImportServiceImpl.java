/*
 * Import service whose bind, unbind, add and remove methods fill one shared Context with the
 * store, serializer factory, merger, converter and extensions. createConfig checks the import
 * file, converts it to temporary files when needed and wraps the result in an ImportArchive.
 * runImport turns that config into an MTImporter, maps each flag to an importer strategy, saves
 * new languages and layer types, and then runs the import. CallbackImpl turns the importer's
 * per-entity events into progress text and percentages for the caller's MTImportCallback. The
 * expected order is createConfig, then the caller adjusts the config, then runImport.
 */
package se.pelrabex.mt.imp;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import javax.xml.stream.XMLStreamException;

import org.osgi.service.component.ComponentContext;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.BMTConverter;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.XMLSerializerFactory;

public class MTImportServiceImpl implements MTImportService {
    /**
     * Each unbind sets its slot back to null, so createConfig with conversion needs a bound
     * converter at call time.
     */
    private Context ctx = new Context();

    public MTImportConfig createConfig(File importFile) throws XMLStreamException, SAXException, ZipException, IOException {
        // Converts older formats by default.
        return createConfig(importFile, true);
    }

    public MTImportConfig createConfig(File importFile, boolean convertOld) throws XMLStreamException, SAXException, ZipException, IOException {
        // Both start true, and each conversion below may switch one of them off.
        boolean useHistory = true;
        boolean validate = true;

        // With convertOld false, the file is used as it is, with history and validation both on.
        if (convertOld) {
            if (ctx.getConverter().isOldFormat(importFile)) {
                // The temporary file must outlive this method because the ImportArchive reads it
                // later; it is removed when the JVM exits.
                File tmp = File.createTempFile("converted-bmt", ".bmt");
                tmp.deleteOnExit();
                ctx.getConverter().convertExportFile(importFile, tmp);
                importFile = tmp;
                useHistory = false; //No history in converted files
            }

            // This checks the file that may already be converted, so an old-format file can pass
            // through both conversions and end up as the second temporary file.
            if (!ctx.getConverter().isStatusAndCategoryFields(importFile)) {
                File tmp = File.createTempFile("converted-bmt", ".bmt");
                tmp.deleteOnExit();
                ctx.getConverter().convertStatusAndCategoryToFields(importFile, tmp);
                importFile = tmp;
                validate = false;
            }
        }

        return new MTImportConfigImpl(new ImportArchive(ctx, importFile, validate), useHistory);
    }

    public void runImport(MTImportConfig importConfig, MTImportCallback callback) throws Exception {
        // Only configs made by createConfig are accepted, because the import needs the archive and
        // useHistory, which the interface does not expose.
        if (!(importConfig instanceof MTImportConfigImpl)) {
            throw new RuntimeException("Unrecognized config type: " + importConfig.getClass().getName());
        }

        MTImportConfigImpl config = (MTImportConfigImpl)importConfig;
        MTImporter importer = new MTImporter(config.getArchive(), ctx, config.isUseHistory());
        // Flags map to strategies as follows: alwaysOverwrite true gives OVERWRITE_ALWAYS,
        // otherwise COMPARE_HISTORY; createRevisions false gives NO_NEW_REVISIONS. SELECT_MANUALLY
        // is never chosen here, and the conflict strategy keeps the importer's default.
        importer.setImportType(importConfig.isAlwaysOverwrite() ?
                               MTImporter.ImportType.OVERWRITE_ALWAYS :
                               MTImporter.ImportType.COMPARE_HISTORY);
        importer.setImportCopies(importConfig.isImportCopies());
        importer.setRevisionStrategy(importConfig.isCreateRevisions() ?
                                     MTImporter.RevisionStrategy.CREATE_NEW_REVISIONS :
                                     MTImporter.RevisionStrategy.NO_NEW_REVISIONS);
        importer.setUserStrategy(importConfig.isKeepUsersFromImportFile() ?
                                 MTImporter.UserStrategy.IMPORT_USERS :
                                 MTImporter.UserStrategy.CURRENT_USER);
        importer.setTimestampName(importConfig.getNewTimestampName());
        //New languages are saved before they are handed to the importer
        Map<String, MTLanguage> languageMapping = config.getLanguageMapping();

        // A language with ID 0 counts as not yet stored. If any save returns false, the import
        // stops before any entity is read, but languages saved earlier in this loop stay saved.
        for (MTLanguage language : languageMapping.values()) {
            if (language.getID() == 0L) {
                if (!language.save()) {
                    throw new RuntimeException("Failed to create all languages.");
                }
            }
        }
        // The importer copies this map into its own HashMap, so later changes to the config's map
        // do not reach it.
        importer.setLanguageMapping(languageMapping);

        // Layer types that the mapping must create are saved before the mapping is handed to the
        // importer.
        LayerMapping mapping = new LayerMapping(importer, null, config.getLayerTypeMapping());

        for (MTLayerType type : mapping.createNewLayerTypes()) {
            type.save();
        }
        importer.setLayerMapping(mapping);
        // Blocks until every entity importer has finished or one reports an abort.
        importer.run(new CallbackImpl(callback));
    }

    protected void bindStore(MTStore store) {
        ctx.setStore(store);
    }

    protected void unbindStore(MTStore store) {
        ctx.setStore(null);
    }

    protected void bindXMLSerializerFactory(XMLSerializerFactory factory) {
        ctx.setXmlSerializerFactory(factory);
    }

    protected void unbindXMLSerializerFactory(XMLSerializerFactory factory) {
        ctx.setXmlSerializerFactory(null);
    }

    protected void bindMerger(MTMerger merger) {
        ctx.setMerger(merger);
    }

    protected void unbindMerger(MTMerger merger) {
        ctx.setMerger(null);
    }

    protected void bindConverter(BMTConverter converter) {
        ctx.setConverter(converter);
    }

    protected void unbindConverter(BMTConverter converter) {
        ctx.setConverter(null);
    }

    protected void setProduct(ProductTicket product) {
        ctx.setProduct(product);
    }

    protected void addModelExtension(ModelExtension ext) {
        ctx.addModelExtension(ext);
    }

    protected void removeModelExtension(ModelExtension ext) {
        ctx.removeModelExtension(ext);
    }

    protected void addPluginContent(PluginContent content) {
        ctx.addPluginContent(content);
    }

    protected void removePluginContent(PluginContent content) {
        ctx.removePluginContent(content);
    }

    protected void addDataProvider(MTDataProvider provider) {
        ctx.addDataProvider(provider);
    }

    protected void removeDataProvider(MTDataProvider provider) {
        ctx.removeDataProvider(provider);
    }

    protected void bindDrawableIconFactory(DrawableIconFactory factory) {
        ctx.setDrawableIconFactory(factory);
    }

    /**
     * Does nothing; all state arrives through the bind and add methods.
     */
    protected void activate(ComponentContext ctx) {
    }

    protected void deactivate(ComponentContext ctx) {
    }

    /**
     * Adapts importer events to the caller's callback. It tracks the current entity type, how many
     * entities of that type have been handled, and how many are expected.
     */
    private class CallbackImpl implements ImportCallback {
        private EntityResources res;
        private MTImportCallback cb;
        private Class clazz;
        private int count;
        private int total;

        public CallbackImpl(MTImportCallback cb) {
            this.res = new EntityResources(ctx);
            // A null caller callback is replaced by one that ignores progress and answers every
            // conflict with SKIPPED.
            this.cb = cb != null ? cb : new MTImportCallback() {
                    public void update(String message, boolean indeterminate, int percent) {
                    }

                    public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type,
                                                    MergeDifferences<T> differences) {
                        return MTMerger.MergeResult.SKIPPED;
                    }
                };
        }

        /**
         * This adapter never requests an abort.
         */
        public boolean isAborted() {
            return false;
        }

        /**
         * Starts counting afresh for a new type. Only the three-argument form reports progress at
         * once, showing 0 of count.
         */
        public void nextEntityType(Class clazz, int count) {
            this.clazz = clazz;
            this.total = count;
            this.count = 0;
        }

        public void nextEntityType(Class clazz, int count, boolean showDetails) {
            nextEntityType(clazz, count);
            notifyCallback();
        }

        public void createdEntity(Object entity) {
            count++;
            notifyCallback();
            // Only creations are forwarded as entity events, and each is sent after its progress
            // update.
            cb.entityCreated(clazz, entity);
        }

        public void updatedEntity(Object entity) {
            count++;
            notifyCallback();
        }
        public void mergedEntity(Object entity) {
            count++;
            notifyCallback();
        }

        public void processedEntity(Object entity) {
            count++;
            notifyCallback();
        }

        public void skippedEntity(Object entity, SkipReason reason) {
            count++;
            notifyCallback();
        }

        /**
         * Warnings are only logged by their type name; the entity is not passed on.
         */
        public void warning(WarningType type, Object entity) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Import generated warning: {0}", type.name());
        }

        public <T> MTMerger.MergeResult showMergeUI(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
            return cb.conflict(merger, type, differences);
        }

        /**
         * Always declines to create a revision interactively.
         */
        public <T> boolean showCreateRevisionUI(Class<T> type, T existingEntity) {
            return false;
        }

        /**
         * The localized pattern receives the plural type name in lower case, the count and the
         * total. " ..." is appended while entities remain.
         */
        private void notifyCallback() {
            String s = Babel.getInstance().getString("ImportLog.importing");
            s = String.format(s, res.getNamePlural(clazz).toLowerCase(), count, total);

            if (count < total) {
                s += " ...";
            }

            // Example: 3 of 12 gives 0.25 × 100 = 25. With a total of 0, 0/0 is NaN, and the int
            // cast turns it into 0.
            int percent = (int)(((float)count / (float)total) * 100);

            cb.update(s, false, percent);
        }
    }
}
