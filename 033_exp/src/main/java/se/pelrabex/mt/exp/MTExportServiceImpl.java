/*
 * Provides the export service. createConfig hands out an empty settings object, and runExport
 * copies those settings onto a new MTExporter and runs it with a progress callback that only logs.
 * The store, the serializer factory and the plugin contents arrive through the bind, unbind, add
 * and remove methods. runExport uses whatever is bound at the moment it is called, which is null
 * after an unbind.
 */
package se.pelrabex.mt.exp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.XMLSerializerFactory;

public class MTExportServiceImpl implements MTExportService {
    
    /**
     * Atomic references make a bind or unbind from another thread visible to the next runExport.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<XMLSerializerFactory> serializerFactory = new AtomicReference<>();
    
    /**
     * Copy-on-write, so an export that iterates this set sees a fixed snapshot while plugins are
     * added or removed.
     */
    private final Set<PluginContent> pluginContents = new CopyOnWriteArraySet<>();
    
    @Override
    public MTExportConfig createConfig() {
        return new MTExportConfigImpl();
    }
    
    @Override
    public void runExport(MTExportConfig config) throws FileNotFoundException, XMLStreamException, IOException {
        // A new exporter is built for every call, so nothing carries over between exports except
        // the shared default export file.
        MTExporter exporter = new MTExporter(store.get(), new ExportContent(
                store.get(), pluginContents), serializerFactory.get());
        exporter.setExportFile(config.getExportFile());
        exporter.getContent().setOnlyChangesTimestamp(config.getOnlyChangesTimestamp());
        exporter.setTimestampName(config.getTimestampName());
        exporter.setExportRemovalHistory(config.isExportRemovalHistory());
        exporter.getContent().setContentType(ExportContent.ContentType.CUSTOM);
        exporter.getContent().setLanguages(config.getLanguages());
        // Types mapped to a null query are skipped. Every other query is set on the exporter's
        // content for its type.
        for(Map.Entry<Class, MTQuery> entry : config.getContent().entrySet()) {
            if (entry.getValue() != null) {
                exporter.getContent().setQuery(entry.getKey(), entry.getValue());
            }
        }
        // This callback ignores all progress values and never reports an abort, so the export is
        // never cut short by it. Log messages go to java.util.logging at INFO under this class's
        // name.
        exporter.runExport(new ProgressCallback() {
            @Override
            public void startCurrent(String text, boolean indeterminate) {
            }

            @Override
            public void setCurrentProgress(int value) {
            }

            @Override
            public void setTotalProgress(int value) {
            }

            @Override
            public boolean isAborted() {
                return false;
            }

            @Override
            public void log(String message) {
                Logger.getLogger(MTExportServiceImpl.this.getClass().getName()).info(message);
            }
        });
    }

    protected void addPluginContent(PluginContent content) {
        pluginContents.add(content);
    }
    
    protected void removePluginContent(PluginContent content) {
        pluginContents.remove(content);
    }
    
    protected void bindStore(MTStore store) {
        this.store.set(store);
    }
    
    /**
     * Clears the reference whatever store is passed in.
     */
    protected void unbindStore(MTStore store) {
        this.store.set(null);
    }
    
    protected void bindXMLSerializerFactory(XMLSerializerFactory factory) {
        this.serializerFactory.set(factory);
    }
    
    /**
     * Clears the reference whatever factory is passed in.
     */
    protected void unbindXMLSerializerFactory(XMLSerializerFactory factory) {
        this.serializerFactory.set(null);
    }
    
    protected void activate(ComponentContext ctx) {}
    protected void deactivate(ComponentContext ctx) {}

}
