/*
 * Lists the models an object takes part in, sorted by title without regard to case. The model
 * being rendered, read from the "report.modelContext" custom data, is left out. When there are
 * other models, the base output is followed by an optional translated heading and then a list of
 * their titles. For any other data, or when no other model remains, the result is empty.
 */
package se.pelrabex.mt.report.fields;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportList;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * Participates in field.
 */
public class ParticipatesInField extends AbstractReportField {
    private final boolean showHeading;
    
    /**
     * Constructor.
     * @param profile the profile
     * @param settings the settings
     */
    public ParticipatesInField( ReportSettings profile, JsonData settings ) {
        super(profile, settings);
        this.showHeading = settings.getBoolean( "showHeading", true );
    }
    
    public String getId() {
        return "participatesIn";
    }

    /**
     * Get output.
     * @param data the RestData to render
     * @return list of report output
     */
    @Override
    public List<ReportOutput> getOutput( RestData data ) {
        if ( data instanceof RestObject ) {
            // Null when the object is rendered on its own rather than within a model, and then
            // every model is listed.
            RestModel currentModel = (RestModel)data.getCustomData( "report.modelContext" );
            List<RestModel> models = ((RestObject)data).getModels().stream().
                filter( m -> currentModel == null || m != currentModel ).
                sorted( (a,b)->getTitle( a ).compareToIgnoreCase( getTitle(b)) ).
                collect( Collectors.toList() );
            if ( !models.isEmpty() ) {
                List<ReportOutput> output = super.getOutput( data );
                if ( showHeading ) {
                    // The heading level comes from getLevel applied to the field settings, with 3
                    // passed as the fallback.
                    output.add( new ReportHeading( context().getTranslation( "report.participatesIn.title" ), getLevel( getFieldSettings(), 3 ) ) );
                }
                output.add( new ReportList( models.stream().map( this::getTitle ).collect( Collectors.toList() ) ) );
                return output;
            }
        }
        return Collections.EMPTY_LIST;
    }
}
