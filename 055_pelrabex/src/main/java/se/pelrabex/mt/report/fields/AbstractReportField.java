/*
 * Base class for report fields: it holds the report settings and the field's own JSON settings,
 * and gives subclasses helpers for titles, icons, layer filtering and heading levels. A subclass
 * calls getOutput(data) on this class to get a fresh list, which may already start with a page
 * break, and then appends its own headings, lists or tables. Titles are localized in the report
 * locale. Model, object and document titles can carry a prefix when showPrefix is on. Icons go
 * through one image writer per field, created on first use.
 */
package se.pelrabex.mt.report.fields;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.report.output.ReportField;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportPageBreak;
import se.pelrabex.mt.report.ReportServices;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.report.output.ReportImageWriter;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.URLS;

public abstract class AbstractReportField implements ReportField {

    private final ReportSettings profile;
    
    private final JsonData fieldSettings;
    /**
     * Read once from the showPrefix setting, default false; withPrefix checks it on every call.
     */
    private final boolean showPrefix;
    
    /**
     * Created on first use by getImageWriter and then reused for every icon this field writes.
     */
    private ReportImageWriter imageWriter;
    
    public AbstractReportField(ReportSettings profile, JsonData fieldSettings) {
        this.profile = profile;
        this.fieldSettings = fieldSettings;
        
        showPrefix = fieldSettings.getBoolean("showPrefix", false);
    }
    
    public JsonData getFieldSettings() {
        return fieldSettings;
    }
    
    public final ReportSettings context() {
        return profile;
    }
    
    public final ReportServices services() {
        return context().getServices();
    }
    
    /**
     * Synchronized so concurrent callers share one writer. An IOException from the constructor is
     * rethrown unchecked and the field stays null, so a later call tries again.
     */
    public synchronized ReportImageWriter getImageWriter() {
        if (imageWriter == null) {
            try {
                imageWriter = new ReportImageWriter(services().getStore(),
                        context().getLocale(), services().getPngExporter());
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        return imageWriter;
    }
    
    /**
     * Returns the integer level setting when present, otherwise the default; the subclasses pass
     * 3, so a field without a level gets level-3 headings.
     */
    final int getLevel(JsonData settings, int defaultLevel) {
        Integer level = settings.getInteger("level");
        if (level == null) {
            return defaultLevel;
        }
        return level;
    }

    /**
     * Picks the title by runtime type. Only models, objects and documents go through withPrefix;
     * layers and attributes never get a prefix, and any other type throws.
     */
    final String getTitle(RestData data) {
        if (data instanceof RestModel model) {
            return withPrefix(model.getTitle(RestLocale.valueOf(context().getLocale())), model.getPrefix());
        }
        if (data instanceof RestObject object) {
            return withPrefix(object.getTitle(RestLocale.valueOf(context().getLocale())), object.getPrefix());
        }
        if (data instanceof RestDocument document) {
            return withPrefix(document.getTitle(RestLocale.valueOf(context().getLocale())), document.getPrefix());
        }
        if (data instanceof RestLayer layer) {
            return layer.getTitle(RestLocale.valueOf(context().getLocale()));
        }
        if (data instanceof RestAttribute attribute) {
            return attribute.getTitle(RestLocale.valueOf(context().getLocale()));
        }
        
        throw new UnsupportedOperationException("Unsupported data type: " + data.getClass().getSimpleName());
    }

    /**
     * Models and objects get a generated URL, so size 16 and an object gives icon:symbol/16/
     * followed by its object type. Documents and attributes use their own icon URL, and other
     * types return null, meaning no icon.
     */
    final Path getIcon(RestData data, int size) {
        if (data instanceof RestModel model) {
            return getImageWriter().createIcon(URLS.createURL("icon:model/" + size + "/" + model.getModelType()));
        }
        if (data instanceof RestObject object) {
            return getImageWriter().createIcon(URLS.createURL("icon:symbol/" + size + "/" + object.getObjectType()));
        }
        if (data instanceof RestDocument document) {
            return getImageWriter().createIcon(URLS.createURL(document.getIcon()));
        }
        if (data instanceof RestAttribute attribute) {
            return getImageWriter().createIcon(URLS.createURL(attribute.getIcon()));
        }
        return null;
    }

    /**
     * With no layers key in the profile every vertex passes; otherwise a vertex passes when its
     * layer is a background layer or its layer UUID is in the list.
     */
    final boolean isIncluded(RestVertex vertex) {
        if (context().getProfile().containsKey("layers")) {
            List<String> layers = context().getProfile().getList("layers");
            return (vertex.getLayer().isBackgroundLayer() || layers.contains(vertex.getLayer().getUUID()));
        }
        return true;
    }
    
    /**
     * An edge is kept only when both ends pass the vertex check, so an edge touching a
     * filtered-out layer is dropped.
     */
    final boolean isIncluded(RestEdge edge) {
        return isIncluded(edge.getFrom()) && isIncluded(edge.getTo());
    }

    /**
     * With showPrefix on, prefix A1 and title Order give "A1 Order"; a null or whitespace-only
     * prefix leaves the title unchanged.
     */
    String withPrefix(String title, String prefix) {
        if (showPrefix) {
            if (prefix != null && !prefix.trim().isEmpty()) {
                title = prefix + " " + title;
            }
        }
        return title;
    }
    
    @Override
    public List<ReportOutput> getOutput() {
        return generateDefaultOutput();
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        return generateDefaultOutput();
    }
    
    /**
     * Always a new ArrayList that callers may append to; with pageBreakBefore true the page break
     * comes first, ahead of any heading a subclass adds.
     */
    private List<ReportOutput> generateDefaultOutput() {
        List<ReportOutput> output = new ArrayList<>();
        if (fieldSettings.getBoolean("pageBreakBefore", false)) {
            output.add(new ReportPageBreak());
        }
        return output;
    }
}
