/*
 * Generates a report in six progress steps. First it parses the profile into ReportSettings and
 * writes the fields placed before the data content. It then loads the data through the data
 * source, renders every item through each data source layout, writes the fields placed after, and
 * closes the writer. A field may yield further fields, which are expanded depth-first until only
 * plain outputs remain; each output is handed to the writer by reflection on its runtime class.
 * The protected methods forward registrations into the ReportServices that every profile parsed
 * here reads from.
 */
package se.pelrabex.mt.report;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.ParseException;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.report.ReportDataSource;
import se.pelrabex.extensions.report.ReportGenerator;
import se.pelrabex.extensions.report.ReportTranslations;
import se.pelrabex.extensions.report.output.ReportField;
import se.pelrabex.extensions.report.output.ReportFieldProvider;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportOutputWriter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.rest.JsonData;

public class DefaultReportGenerator 
        implements ReportGenerator {
    
    /**
     * Shared by every execute call on this instance, so registrations made between reports apply
     * to the next one.
     */
    private final ReportServices services = new ReportServices();
    
    @Override
    public void execute(ReportDataSource dataSource,
            JsonData profileData,
            ReportOutputWriter writer,
            ProgressCallback progress) throws IOException {
        // Steps are numbered 0 to 5 below. Only the content step passes false to startStep and
        // reports a percentage through stepProgress.
        progress.startProgress(6);
        progress.startStep(0, "Loading profile", true);
        ReportSettings profile;
        try {
            profile = new ReportSettings(services, dataSource, profileData);
        }        
        catch (ParseException ex) {
            // This path runs before the try block, so a profile that fails to parse leaves the
            // writer unclosed, the profile undisposed and progress.finished uncalled.
            throw new IOException(ex);
        }
        // The writer is closed on every exit from this block, including aborted returns, and is
        // closed before the finally block disposes the profile.
        try (ReportOutputWriter w = writer) {
            if (progress.isUserAborting()) {
                progress.aborted();
                return;
            }
            // A default layout is set only when the profile has a "pageLayout" object.
            profile.getPageLayout().ifPresent(w::setDefaultLayout);
            progress.startStep(1, "Writing initial pages", true);
            for (ReportField field : profile.getPreContent()) {
                for (ReportOutput o : generateOutput(field)) {
                    write(w, o);
                }
                if (progress.isUserAborting()) {
                    progress.aborted();
                    return;
                }
            }
            progress.startStep(2, "Loading data", true);
            List<? extends RestData> content = dataSource.generateContent(
                    profile.getDataSourceSettings());
            if (progress.isUserAborting()) {
                progress.aborted();
                return;
            }
            if (!content.isEmpty()) {
                // The first item's context is stored so RelationCache and the fields can resolve
                // ids. With no content it stays empty, and relation lookups then return empty
                // lists.
                profile.setRestContext(content.get(0).context());
            }
            progress.startStep(3, "Writing content", false);
            List<DataSourceLayout> dataSourceLayouts = profile.getDataSourceContent();
            // One tick per item per layout. For example, 10 items and 2 layouts give 20 ticks.
            // When total is 0 the inner loop never runs, so the division below is never reached.
            int total = content.size() * dataSourceLayouts.size();
            int count = 0;
            for (DataSourceLayout layout : dataSourceLayouts) {
                for (RestData data : content) {
                    // Null items are skipped but still counted, so the percentage still reaches
                    // 100.
                    if (data != null) {
                        ReportField field = layout.getContent(data);
                        if (field != null) {
                            for (ReportOutput o : generateOutput(field, data)) {
                                write(w, o);
                            }
                        }
                    }
                    if (progress.isUserAborting()) {
                        progress.aborted();
                        return;
                    }
                    ++count;
                    // Float division truncated to int: tick 1 of 3 gives 33.33, reported as 33,
                    // and tick 3 of 3 gives 100.
                    int p = (int)((float)count / (float)total * 100.0f);
                    progress.stepProgress(p);
                }
            }
            progress.startStep(4, "Writing final pages", true);
            for (ReportField field : profile.getPostContent()) {
                for (ReportOutput o : generateOutput(field)) {
                    write(w, o);
                }
                if (progress.isUserAborting()) {
                    progress.aborted();
                    return;
                }
            }
            // Step 5 is announced last; leaving the block then closes the writer.
            progress.startStep(5, "Writing output", true);
        }
        finally {
            profile.dispose();
            progress.finished();
        }
    }

    /**
     * Collects one data item's output in order, with nested fields expanded in place of the field
     * that produced them.
     */
    private List<ReportOutput> generateOutput(ReportField field, RestData data) {
        List<ReportOutput> output = new ArrayList<>();
        generateOutput(output, field, data);
        return output;
    }
    
    /**
     * Recursion has no depth counter; it ends only when every field eventually yields plain
     * outputs.
     */
    private void generateOutput(List<ReportOutput> output, ReportField field, RestData data) {
        for (ReportOutput o : field.getOutput(data)) {
            if (o instanceof ReportField) {
                generateOutput(output, (ReportField)o, data);
            }
            else {
                output.add(o);
            }
        }        
    }
    
    /**
     * The same expansion for fields rendered without a data item, used for the content before and
     * after the data.
     */
    private List<ReportOutput> generateOutput(ReportField field) {
        List<ReportOutput> output = new ArrayList<>();
        generateOutput(output, field);
        return output;
        
    }
    
    private void generateOutput(List<ReportOutput> output, ReportField field) {
        for (ReportOutput o : field.getOutput()) {
            if (o instanceof ReportField) {
                generateOutput(output, (ReportField)o);
            }
            else {
                output.add(o);
            }
        }
    }
    
    private void write(ReportOutputWriter w, ReportOutput o) throws IOException {
        // Dispatch to the writer's write overload matching the output's runtime type
        try {
            // getMethod needs a public write method whose parameter is exactly the output's
            // runtime class; an overload declared for a supertype or interface is not matched. A
            // missing overload, or an IOException thrown inside write, surfaces as a
            // RuntimeException rather than an IOException.
            Method m = w.getClass().getMethod("write", o.getClass());
            m.invoke(w, o);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            throw new RuntimeException("Failed to write report output.", ex);
        }
    }
    
    /**
     * These forwarders change the shared registry. Translation and field providers are read while
     * a profile is parsed, so changes reach only reports started afterwards.
     */
    protected void setStore(MTStore store) {
        services.setStore(store);
    }

    protected void addFieldProvider(ReportFieldProvider provider) {
        services.addFieldProvider(provider);
    }

    protected void removeFieldProvider(ReportFieldProvider provider) {
        services.removeFieldProvider(provider);        
    }    

    protected void addDataType(AttributeDataType dataType) {
        services.addDataType(dataType);
    }

    protected void removeDataType(AttributeDataType dataType) {
        services.removeDataType(dataType);
    }

    protected void addPresenter(AttributePresenter presenter) {
        services.addPresenter(presenter);
    }

    protected void removePresenter(AttributePresenter presenter) {
        services.removePresenter(presenter);
    }

    protected void addImageExporter(ModelImageExporter exporter) {
        services.addImageExporter(exporter);
    }

    protected void removeImageExporter(ModelImageExporter exporter) {
        services.removeImageExporter(exporter);
    }

    protected void addModelExtension(ModelExtension ext) {
        services.addModelExtension(ext);
    }

    protected void removeModelExtension(ModelExtension ext) {
        services.removeModelExtension(ext);
    }

    protected void setListProvider(PublishListProvider listProvider) {
        services.setListProvider(listProvider);
    }

    protected void addTranslationProvider(ReportTranslations translations) {
        services.addTranslationProvider(translations);
    }

    protected void removeTranslationProvider(ReportTranslations translations) {
        services.removeTranslationProvider(translations);
    }

}
