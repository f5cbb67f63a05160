/*
 * Converts export archives in two ways. An old-format archive is read into memory by
 * ConverterExportContent and written again in the new format by MTConverterExporter. An archive
 * that still has status and category entries is unpacked to a temporary directory, rewritten there
 * by StatusCategoryConverter and packed again. The isOldFormat and isStatusAndCategoryFields
 * checks tell a caller which conversion applies by looking for marker entries. The store,
 * serializer factory and model extensions are injected through the bind and add methods, and
 * convertExportFile uses whatever is bound at the moment it runs.
 */
package se.pelrabex.mt.exp.converter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.exportservice.BMTConverter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.xml.XMLSerializerFactory;
import se.pelrabex.mt.exp.ProgressCallback;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Converter from the old export format to the new one, and from status and category 
 * entries to fields.
 */
public class BMTConverterImpl implements BMTConverter {

    /**
     * Held in an AtomicReference so that bind and unbind calls made on another thread are seen by
     * a later conversion; the value is null while nothing is bound.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<MTStore>();
    
    private final AtomicReference<XMLSerializerFactory> serializerFactory = 
            new AtomicReference<XMLSerializerFactory>();
    
    /**
     * This set is handed to ConverterExportContent without copying. Copy-on-write iteration in its
     * type lookups works on a snapshot, so an extension added or removed during a conversion does
     * not disturb a lookup already in progress.
     */
    private final Set<ModelExtension> modelExtensions = new CopyOnWriteArraySet<ModelExtension>();
    
    @Override
    public boolean isOldFormat(File file) throws IOException {
        // An archive without "version-info.txt" counts as old format.
        try (ZipFile  zipFile = new ZipFile(file)) {
            return zipFile.getEntry("version-info.txt") == null;
        } catch (ZipException ex) {
            Logger.getLogger(getClass().getName()).
                    log(Level.INFO, null, ex);
            return false;
        }        
    }

    @Override
    public void convertExportFile(File bmtFile, File newFile) throws XMLStreamException, IOException {
        ConverterExportContent exportContent = new ConverterExportContent(store.get(), 
                new ZipFile(bmtFile), modelExtensions);
        // Every entity must be read into memory before the exporter is created, because the
        // exporter takes the finished content as its source.
        exportContent.readContentFromFile();        
        
        MTConverterExporter exporter = 
                new MTConverterExporter(newFile, exportContent, store.get(), serializerFactory.get());
        // The callback never aborts and only logs, so the export always runs to completion.
        exporter.runExport(new CallbackImpl());
    }

    @Override
    public boolean isStatusAndCategoryFields(File file) throws IOException {
        try (ZipFile  zip = new ZipFile(file)) {
           // True only when both schema entries are missing, meaning statuses and categories have
           // not yet been turned into fields; unlike isOldFormat, a ZipException propagates here.
           return zip.getEntry("categories/schema.xsd") == null &&
                   zip.getEntry("statuses/schema.xsd") == null;
        }
    }

    @Override
    public void convertStatusAndCategoryToFields(File oldFile, File newFile) 
            throws XMLStreamException, IOException {
        Path dir = Files.createTempDirectory("converted-bmt");
        try {
            // StatusCategoryConverter works on the unpacked directory, so the archive must be
            // extracted first.
            FileUtil.unpack(oldFile, dir.toFile());
            
            // A failed conversion is logged and reported to the caller, and newFile is not packed.
            try {
                new StatusCategoryConverter(dir).convert();
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).
                        log(Level.SEVERE, "Failed to convert export file", ex);
                // The conversion failure is wrapped in an IOException, so newFile is never packed
                // from a half-converted directory.
                throw new IOException("Failed to convert export file", ex);
            }
            
            FileUtil.pack(dir.toFile(), newFile);        
        } finally {
            // The temporary directory is removed whether packing succeeded or failed.
            FileUtil.deltree(dir.toFile());
        }
    }

    protected void addModelExtension(ModelExtension extension) {
        modelExtensions.add(extension);
    }
    
    protected void removeModelExtension(ModelExtension extension) {
        modelExtensions.remove(extension);
    }
    
    protected void bindStore(MTStore store) {
        this.store.set(store);
    }

    protected void unbindStore(MTStore store) {
        // Clears the reference regardless of which store instance is passed.
        this.store.set(null);
    }

    protected void bindXMLSerializerFactory(XMLSerializerFactory factory) {
        serializerFactory.set(factory);
    }

    protected void unbindXMLSerializerFactory(XMLSerializerFactory factory) {
        serializerFactory.set(null);
    }

    /**
     * Progress callbacks are ignored, and messages go to a logger named after this inner class,
     * because getClass() here refers to CallbackImpl.
     */
    private class CallbackImpl implements ProgressCallback {

        @Override
        public void setCurrentProgress(int value) {
        }

        @Override
        public void setTotalProgress(int value) {
        }

        @Override
        public void startCurrent(String text, boolean indeterminate) {
        }

        @Override
        public boolean isAborted() {
            return false;
        }

        @Override
        public void log(String message) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, message);
        }
    }
    
}
