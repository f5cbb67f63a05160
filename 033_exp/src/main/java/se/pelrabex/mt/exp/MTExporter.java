/*
 * Builds a .bmt export archive from the store. runExport writes into a temporary ExportArchive:
 * first every exportable type through a per-type exporter from getExporter, then the entities
 * those referenced. After that come entries for removal history, breakdowns, config, version info,
 * a compatibility data.xml and exporter metadata, and only then is the file moved to its
 * destination. The ExportCache records what has been written, so no entity is written twice, and
 * it gathers breakdowns and models with missing symbols for the later steps. runExport assigns the
 * archive, cache, XML writer and progress callback that every other write method relies on.
 */
package se.pelrabex.mt.exp;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.PluginDataStructure;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;
import se.pelrabex.extensions.xml.XMLSerializerFactory;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UISwingUtils;

public class MTExporter {
    
    /**
     * Shared by all instances. Each new exporter starts from the last file given to setExportFile,
     * or from content.bmt in the user's home folder before any was set.
     */
    private static File previousExportFile = 
            new File(System.getProperty("user.home") + "/content.bmt");
    
    /**
     * Written into version-info.txt as the compatibility-level line.
     */
    public static final int COMPATIBILITY_LEVEL = 5;
    
    private XMLSerializerFactory factory;
    private MTStore store;
    private File file;
    private boolean exportRemovalHistory;
    private String timestampName;
    private ExportArchive archive;
    private ExportContent content;
    private RepositoryXMLWriter xmlWriter;
    private ProgressCallback progress;
    private ExportCache cache;
    
    private EntityResources entityResources = new EntityResources();
    /**
     * One exporter per entity class, created on demand by getExporter and reused for the rest of
     * the run. writeMetaData visits only those that were created.
     */
    private Map<Class, AbstractExporter> exporters = new HashMap<>();
    /**
     * Fetched lazily by getBulkOperations and null while there is no current workspace.
     */
    private MTBulkOperations bulkOps;
    
    public MTExporter(MTStore store, ExportContent content, XMLSerializerFactory factory) {
        this.store = store;
        this.content = content;
        this.factory = factory;
        this.file = previousExportFile;
    }
    
    public MTStore getStore() {
        return store;
    }
    
    public ExportArchive getArchive() {
        return archive;
    }
    
    public ExportContent getContent() {
        return content;
    }
    
    public File getExportFile() {
        return file;
    }
    
    /**
     * Also updates the shared default, so the next MTExporter and the file dialog start from this
     * file.
     */
    public void setExportFile(File file) {
        this.file = file;
        MTExporter.previousExportFile = file;
    }
    
    public void setTimestampName(String timestampName) {
        this.timestampName = timestampName;
    }
    
    public void setExportRemovalHistory(boolean exportRemovalHistory) {
        this.exportRemovalHistory = exportRemovalHistory;
    }
    
    /**
     * Opens a save dialog in the folder of the current export file. It returns true and stores the
     * choice only when a file is picked and, for an existing file, the overwrite question is not
     * answered No.
     */
    public boolean selectExportFile(Component parent) {
        String dialogTitle = Babel.getInstance().getString("ContentSelectionView.selectExportFile");
        String okButtonText = Babel.getInstance().getString("text.ok");
        String fileDescription = Babel.getInstance().getString("ContentSelectionView.fileDescription");
        File f = UISwingUtils.selectFile(parent, JFileChooser.SAVE_DIALOG, 
            getExportFile().getParentFile(), dialogTitle, okButtonText, fileDescription, 
            new String[] { ".bmt" });
        if (f != null) {
            if (f.exists()) {
                int result =  JOptionPane.showConfirmDialog(parent, Babel.getInstance().getString("ContentSelectionView.overwriteMsg"),
                            Babel.getInstance().getString("ContentSelectionView.overwriteTitle"), JOptionPane.YES_NO_OPTION);
                if (result == JOptionPane.NO_OPTION)
                    return false;
            }
            setExportFile(f);
            return true;
        }
        return false;
    }
    
    /**
     * Everything goes into a temporary archive, and the destination is touched only after
     * archive.close succeeds. An abort returns early and an exception propagates, and in both
     * cases the finally block closes and deletes the temporary file and the destination is left as
     * it was.
     */
    public void runExport(ProgressCallback callback) throws FileNotFoundException, XMLStreamException, IOException {
        progress = callback;
        xmlWriter = factory.createXMLWriter(content.getLanguages());
        cache = new ExportCache();
        File tmpFile = File.createTempFile("2c8-export", ".bmt");
        archive = new ExportArchive(tmpFile);
        archive.open();
        boolean archiveClosed = false;
        try {
        if (timestampName != null) {
            // A new timestamp with a random UUID and the given title is saved in the repository
            // before any entity is written.
            MTTimestamp ts = store.getCurrentRepository().createTimestamp(UUID.randomUUID().toString(), "mt-exp-imp");
            ts.setTitle(timestampName);
            ts.save();
        }
        // The changes-only timestamp reaches the XML writer as a hint. Without one, no hint is
        // set.
        if (content.getOnlyChangesTimestamp() != null)
            xmlWriter.setHint("hintChangedTimestamp", content.getOnlyChangesTimestamp());
        Set<EntityReference> referenced = new HashSet<>();
        List<Class> exportableTypes = entityResources.getExportableTypes();
        // Plugin structure types are appended after the built-in types, so they are written last
        // in this pass.
        for (PluginContent pluginContent : content.getPluginContents()) {
            Class type = pluginContent.getStructureType();
            exportableTypes.add(type);
        }
        int typeCount = exportableTypes.size();
        for (int i = 0; i < typeCount; i++) {
            writeEntities(exportableTypes.get(i), referenced);
            if (progress.isAborted()) {
               return; 
            }
            // This pass covers 0 to 50 of total progress. With 4 types the total reaches 12, 25,
            // 37 and 50.
            progress.setTotalProgress((int)(((float)(i+1) / typeCount) * 50));
        }
        // Referenced entities take 50 to 80 of total progress, and any further rounds split the
        // rest.
        writeReferencedEntities(referenced, 50, 80);
        if (progress.isAborted()) {
            return;
        }
        // Executes the locks still pending after writeEntity's last batch of 100.
        if (getBulkOperations() != null) {
            bulkOps.execute();
        }
        writeRemovalHistory();
        // Breakdowns come after all entities because the cache collects them while entities are
        // being written.
        writeBreakdowns();
        if (progress.isAborted()) {
            return;
        }
        writeConfig();
        writeVersionInfo();
        writeDataXMLForCompatibility();
        // Metadata goes last and covers only the exporters created during this run.
        writeMetaData();
        progress.startCurrent(Babel.getInstance().getString("Exporter.closingArchive"), true);
        archive.close();
        archiveClosed = true;
        } finally {
            if (!archiveClosed) {
                // After an abort or a failure an entry may still be open, or the archive already
                // closed; the temporary archive is dropped either way.
                try {
                    archive.closeEntry();
                } catch (IllegalStateException | IOException ex) {
                }
                try {
                    archive.close();
                } catch (IllegalStateException | IOException ex) {
                }
                tmpFile.delete();
            }
        }
        progress.startCurrent(Babel.getInstance().getString("Exporter.movingToDestination"), true);
        // renameTo can fail, for example across file systems. The fallback copies the file, then
        // deletes the temporary one, or marks it for deletion at JVM exit if that fails.
        if (!tmpFile.renameTo(file)) {
            FileUtil.copy(tmpFile, file);
            if (!tmpFile.delete()) {
                tmpFile.deleteOnExit();
            }
        }
        progress.startCurrent(Babel.getInstance().getString("Exporter.exportComplete"), false);
        progress.setCurrentProgress(100);
        progress.setTotalProgress(100);
        // Models the cache marked as having missing symbols are reported through progress.log, and
        // only after the export has completed.
        if (!cache.getModelsWithMissingSymbols().isEmpty()) {
            cache.getModelsWithMissingSymbols().forEach(model -> 
                progress.log(String.format(Babel.getInstance().getString("MTExporter.unreadableSymbolsWarning"), 
                        model.getTitle())));
        }
    }
    
    /**
     * While there is no workspace this stays null, and the lookup is retried on each call.
     */
    protected MTBulkOperations getBulkOperations() {
        if (bulkOps == null && store.getCurrentWorkspace() != null) {
            bulkOps = store.getCurrentWorkspace().getBulkOperations();
        }
        return bulkOps;
    }
    
    /**
     * Writes every entity the content iterator yields for the type. Null entries are skipped but
     * still advance progress, and a type without an exporter is only announced.
     */
    protected <T> void writeEntities(Class<T> type, Set<EntityReference> referenced) throws XMLStreamException, IOException {
        progress.startCurrent(entityResources.getWritingString(type), false);
        AbstractExporter<T> exporter = getExporter(type);
        if (exporter != null) {
            MTIterator<T> it = content.getIterator(type);
            float size = it.getSize();
            while(it.hasNext()) {
                T entity = it.next();
                if (entity != null) {
                    writeEntity(exporter, entity, referenced);
                }
                // size is a float so the division keeps its fraction: position 3 of 12 gives 25
                // percent. An empty iterator never reaches this line.
                progress.setCurrentProgress((int)((it.getPosition() / size) * 100));
                if (progress.isAborted()) {
                    return;
                }
            }
        }
    }
    
    /**
     * Writes entities that were referenced but not yet exported, grouped by type. It repeats in
     * further rounds as long as writing them turns up new references.
     */
    protected void writeReferencedEntities(Set<EntityReference> referenced, int startProgress, int endProgress) throws XMLStreamException, IOException {
        removeExportedEntities(referenced);
        Map<Class, Set<String>> map = new HashMap<>();
        for (EntityReference ref : referenced) {
            Set<String> set = map.get(ref.getType());
            if (set == null) {
                set = new HashSet<>();
                map.put(ref.getType(), set);
            }
            set.add(ref.getKey());
        }
        // The set is emptied so that writeEntity refills it with this round's new references only.
        // Those references drive the recursion below.
        referenced.clear();
        // With 3 types between 50 and 80, each type adds 10, giving 60, 70 and 80. Casting to int
        // after each step can leave the total slightly below endProgress.
        float totalStepSize = (float)(endProgress - startProgress) / map.size();
        int currentTotalProgress = startProgress;
        for (Map.Entry<Class,Set<String>> entry : map.entrySet()) {
            Class type = entry.getKey();
            String s = Babel.getInstance().getString("MTExporter.writingReferenced");
            progress.startCurrent(String.format(s, entityResources.getEntityNamePluralLowercase(type)), false);
            AbstractExporter exporter = getExporter(type);
            if (exporter != null) {
                // The exporter loads only the entities whose keys were collected for this type.
                MTIterator it = exporter.getReferencedEntities(type, entry.getValue());
                float size = it.getSize();
                while(it.hasNext()) {
                    Object entity = it.next();
                    if (entity != null) {
                        writeEntity(exporter, entity, referenced);
                    }
                    progress.setCurrentProgress((int)((it.getPosition() / size) * 100));
                    // An abort returns from this round only. runExport checks isAborted again
                    // afterwards.
                    if (progress.isAborted()) {
                        return;
                    }
                }
            }
            currentTotalProgress = (int)(currentTotalProgress + totalStepSize);
            progress.setTotalProgress(currentTotalProgress);
        }
        if (!referenced.isEmpty()) {
            // Each further round takes half of what remains above endProgress: after 80 the next
            // round spans 80 to 90, then 90 to 95.
            float nextProgressSpan = (100 - endProgress) / 2f;
            writeReferencedEntities(referenced, endProgress, (int)(endProgress + nextProgressSpan));
        }
    }
    
    /**
     * Drops references whose type and key the cache already lists as exported. The removal goes
     * through the iterator so the set can shrink while it is being walked.
     */
    protected void removeExportedEntities(Set<EntityReference> referenced) {
        Iterator<EntityReference> it = referenced.iterator();
        while (it.hasNext()) {
            EntityReference ref = it.next();
            if (cache.isExported(ref.getType(), ref.getKey())) {
                it.remove();
            }
        }
    }
    
    protected void writeMetaData() throws XMLStreamException, IOException {
        for (AbstractExporter exporter : exporters.values()) {
            exporter.exportMetaData();
        }
    }

    protected void writeRemovalHistory() throws XMLStreamException, IOException {
        XMLOutputFactory f = XMLOutputFactory.newFactory();
        // Each archive entry is opened with nextEntry and closed with closeEntry before the next
        // one starts.
        XMLStreamWriter w = f.createXMLStreamWriter(archive.nextEntry("removal-history.xml"), "utf-8");
        w.writeStartDocument("utf-8", "1.0");
        w.writeStartElement("removal-history");
        // With history turned off, or no current workspace, an empty removal-history element is
        // still written.
        if (exportRemovalHistory && store.getCurrentWorkspace() != null) {
            for (Map.Entry<String,String> entry : store.getCurrentWorkspace().findRemovedEntities().entrySet()) {
                // Removed entities without history text get no entry.
                if (entry.getValue() != null) {
                    w.writeStartElement("entry");
                    w.writeAttribute("entity-uuid", entry.getKey());
                    w.writeAttribute("history", entry.getValue());
                    w.writeEndElement();
                }
            }
        }
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
        archive.closeEntry();
    }
    
    protected void writeBreakdowns() throws XMLStreamException, IOException {
        XMLOutputFactory f = XMLOutputFactory.newFactory();
        XMLStreamWriter w = f.createXMLStreamWriter(archive.nextEntry("breakdowns.xml"), "utf-8");
        w.writeStartDocument("utf-8", "1.0");
        w.writeStartElement("breakdowns");
        // Each symbol yields one symbol-breakdown element per model string the cache collected for
        // it.
        for (Map.Entry<MTCompleteSymbol,Collection<String>> entry : cache.getSymbolBreakdowns()) {
            String symbol = entry.getKey().getUUID();
            for (String model : entry.getValue()) {
                w.writeStartElement("symbol-breakdown");
                w.writeAttribute("symbol", symbol);
                w.writeAttribute("model", model);
                w.writeEndElement();
            }
            if (progress.isAborted())
                return;
        }
        for (Map.Entry<MTCompleteEdge,Collection<String>> entry : cache.getEdgeBreakdowns()) {
            String edge = entry.getKey().getUUID();
            for (String model : entry.getValue()) {
                w.writeStartElement("edge-breakdown");
                w.writeAttribute("edge", edge);
                w.writeAttribute("model", model);
                w.writeEndElement();
            }
            if (progress.isAborted())
                return;
        }
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
        archive.closeEntry();
    }
    
    protected void writeDataXMLForCompatibility() throws XMLStreamException, IOException {
        XMLOutputFactory f = XMLOutputFactory.newFactory();
        XMLStreamWriter w = f.createXMLStreamWriter(archive.nextEntry("data.xml"), "utf-8");
        w.writeStartDocument("utf-8", "1.0");
        w.writeStartElement("BMTExport");
        w.writeAttribute("ExportTime", StringUtil.dateTime(new Date()));
        // The element carries only an export time and a fixed version string. No entity data goes
        // into data.xml.
        w.writeAttribute("Version", "3.5.0.0");
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
        archive.closeEntry();
    }
    
    /**
     * Returns "-" for null. Otherwise it formats the date to the minute in the default time zone.
     */
    protected static String dateTime(Date date) {
        if (date == null)
            return "-";
        else
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
    
    protected void writeConfig() throws IOException {
        // No config.xml entry is written when there is no workspace or the workspace has no
        // configuration.
        String config = store.getCurrentWorkspace() != null ? store.getCurrentWorkspace().getConfiguration() : null;
        if (config != null) {
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(archive.nextEntry("config.xml"), "utf-8"));
            w.write(config);
            w.flush();
            archive.closeEntry();
        }
    }
    
    /**
     * Writes an entity only if the cache does not yet list its key for the exporter's type, so
     * repeated references do nothing. Locks gathered in the bulk operations run in batches once
     * 100 or more are pending.
     */
    protected <T> void writeEntity(AbstractExporter<T> exporter, T entity, Set<EntityReference> referenced) throws XMLStreamException, IOException {
        String key = exporter.getEntityKey(entity);
        if (!cache.getExported(exporter.getType()).contains(key)) {
            if (getBulkOperations() != null) {
                exporter.lockEntity(entity, getBulkOperations());
                if (getBulkOperations().size() >= 100)
                    getBulkOperations().execute();
            }
            // The entity's own document is started, written and finished before writeCustom adds
            // any extra output.
            XMLStreamWriter w = exporter.startDocument(key);
            exporter.writeEntity(w, entity, referenced);
            exporter.finishDocument(w);
            exporter.writeCustom(entity, referenced);
            // The key is marked as exported only after all writes succeed, so an exception leaves
            // it unmarked.
            cache.addExported(exporter.getType(), key);
        }
    }

    protected void writeVersionInfo() throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(archive.nextEntry("version-info.txt"), "utf-8"));
        writer.write("compatibility-level: " + Integer.toString(COMPATIBILITY_LEVEL));
        writer.newLine();
        // If the 2c8.version property is unset, string concatenation writes the text null.
        writer.write("program-version: " + System.getProperty("2c8.version"));
        // The color-scheme line is added only when a repository exists and it has a color scheme.
        if (store.getCurrentRepository() != null) {
            MTColorSchemeHeader colorScheme = store.getCurrentRepository().findColorScheme();
            if (colorScheme != null) {
               writer.newLine();
               writer.write("color-scheme: " + colorScheme.getTitle());
            }
        }
        writer.flush();
        archive.closeEntry();
    }

    /**
     * Exporters are cached per class. Plugin data structure types get a PluginDataExporter built
     * from that type's plugin contents, and all other types come from entityResources. A null
     * result is not cached, so the same type is asked for again on the next call.
     */
    protected <T> AbstractExporter<T> getExporter(Class<T> type) {
        if (exporters.containsKey(type)) {
            return exporters.get(type);
        }
        if (PluginDataStructure.class.isAssignableFrom(type)) {
            PluginDataExporter pluginExporter = new PluginDataExporter
            (archive, content, cache, xmlWriter, content.getPluginContents(type));
            exporters.put(type, pluginExporter);
            return exporters.get(type);
        }
        AbstractExporter<T> exporter = entityResources.createExporter(type, archive, content, cache, xmlWriter);
        if (exporter != null) {
            exporters.put(type, exporter);
        }
        return exporter;
    }
    
}
