/*
 * Builds the exporter settings for a model picture once, when the field is made. It then writes
 * one image for each model passed to getOutput and adds the image after the base output. The
 * constructor copies the "properties" setting entry by entry as strings. When the profile has a
 * "layers" list, it adds a comma-joined "visibleLayers" entry. The same Properties object goes to
 * every writeModelToImage call.
 */
package se.pelrabex.mt.report.fields;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.report.output.ReportImage;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * The picture of a model. The "properties" setting, if any, goes to the image exporter; with
 * the profile's "layers" list only those layers are shown.
 */
public class ModelImageField extends AbstractReportField {

    /**
     * Filled only in the constructor, then shared by every image this field writes.
     */
    private final Properties exporterProperties = new Properties();

    public ModelImageField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        JsonData properties = settings.object("properties");
        if (properties != null) {
            // Entries with a null value are skipped, since Properties, like any Hashtable, throws
            // on a null value. Each key and value is stored through toString.
            for (Object key : properties.keySet()) {
                Object value = properties.get(key);
                if (value != null) {
                    exporterProperties.put(key.toString(), value.toString());
                }
            }
        }
        // This is put after the settings have been copied, so it replaces any "visibleLayers" key
        // from "properties". For example, layers ["Base", "Notes"] give "Base,Notes".
        if (profile.getProfile().containsKey("layers")) {
            List<String> layers = profile.getProfile().getList("layers");
            exporterProperties.put("visibleLayers", String.join(",", layers));
        }
    }

    @Override
    public String getId() {
        return "modelImage";
    }

    /**
     * A model that can not be drawn gives no output.
     */
    @Override
    public List<ReportOutput> getOutput(RestData data) {
        // Non-model data and a null image both give an empty list. The base output is added only
        // once an image exists.
        if (data instanceof RestModel model) {
            Path image = getImageWriter().writeModelToImage(model, exporterProperties);
            if (image != null) {
                List<ReportOutput> output = super.getOutput(data);
                output.add(new ReportImage(image));
                return output;
            }
        }
        return Collections.emptyList();
    }
}
