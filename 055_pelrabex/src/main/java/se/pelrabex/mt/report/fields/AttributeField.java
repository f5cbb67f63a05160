/*
 * Renders one configured attribute of a data item: an optional heading with the attribute's
 * localized title and optional icon, then the value as raw HTML for rich text or as a paragraph
 * formatted by the data type's presenter.
 */
package se.pelrabex.mt.report.fields;

import java.nio.file.Path;
import java.util.List;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestAttributeEnabled;
import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportHtml;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

public class AttributeField extends AbstractReportField {

    private final String attributeId;
    
    private final boolean showHeading;
    private final boolean showIcon;
    
    public AttributeField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        
        // Resolved through the data's own context in getOutput; if it resolves to null, only the
        // base output is returned.
        attributeId = settings.getString("attribute");
        
        showHeading = settings.getBoolean("showHeading", true);
        showIcon = settings.getBoolean("showIcon", false);
    }

    @Override
    public String getId() {
        // Derived from the class name: AttributeField without Field, lower-cased, gives attribute.
        return AttributeField.class.getSimpleName().replace("Field", "").toLowerCase();
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        List<ReportOutput> output = super.getOutput(data);

        if (data instanceof RestAttributeEnabled attributeEnabled) {
            RestAttribute attribute = data.context().attribute(attributeId);
            if (attribute != null) {
                // The value is read in the report locale; an empty Optional means neither heading
                // nor value is written.
                attributeEnabled.getAttributeValue(attribute,
                        RestLocale.valueOf(context().getLocale())).ifPresent(value -> {
                            
                    if (showHeading) {
                        output.add(new ReportHeading(
                                attribute.getTitle(RestLocale.valueOf(context().getLocale())),
                                getTitleLevel(), getTitleIcon(attribute)));
                    }
                    // Rich text passes through unchanged as HTML. Other types need both a
                    // registered data type and a presenter, and if either lookup is empty only the
                    // heading is written.
                    if (attribute.getDataType().equals("se.pelrabex.rich.text")) {
                        output.add(new ReportHtml(value));
                    } else {
                        services().getDataType(attribute.getDataType()).ifPresent(dataType -> {
                            services().getPresenter(dataType).ifPresent(presenter -> {
                                PreparedAttribute attr = presenter.prepare(value,
                                        attribute.getRefinement(RestLocale.valueOf(context().getLocale())),
                                        dataType, null);
                                output.add(new ReportParagraph(presenter.stringPresentation(attr)));
                            });
                        });
                    }
                });
            }
        }
        
        return output;
    }
    
    private int getTitleLevel() {
        return getLevel(getFieldSettings(), 3);
    }
    
    /**
     * A level-1 heading gets a 24-pixel icon and every other level 16; with showIcon off the
     * heading has no icon.
     */
    private Path getTitleIcon(RestData attribute) {
        if (showIcon) {
            return getIcon(attribute, getTitleLevel() == 1 ? 24 : 16);
        }
        return null;
    }
}
