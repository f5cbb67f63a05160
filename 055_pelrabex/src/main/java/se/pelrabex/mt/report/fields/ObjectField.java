/*
 * Renders an object, or every object placed in a model, through a layout of child report fields
 * and joins their output. The constructor reads the "layouts" settings into three lookups: by
 * filter id, by object id taken from an XML store query, and a default. getLayout checks them in
 * that order. For a model, each object is rendered with the model stored under
 * "report.modelContext" in its custom data, so child fields can see which model is being reported.
 * The context is cleared again once that object is rendered.
 */
package se.pelrabex.mt.report.fields;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.report.output.ReportField;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * Object field
 */
public class ObjectField extends AbstractReportField {

    private final boolean showEmpty;
    private final boolean showSelfBreakdown;
    private List<ReportField> defaultLayout;
    /**
     * Object ids returned by filter queries, mapped to their layout; filled once in the
     * constructor.
     */
    private Map<Long,List<ReportField>> queryLayouts = new HashMap<>();
    /**
     * Filter ids mapped to their layout; getLayout reads the id from the object's "reportFilterId"
     * custom data.
     */
    private Map<String,List<ReportField>> filterLayouts = new HashMap<>();
    
    /**
     * Constructor.
     * @param profile the profile
     * @param settings the settings
     */
    public ObjectField( ReportSettings profile, JsonData settings ) {
        super( profile, settings );
        this.showEmpty = settings.getBoolean( "showEmpty", true ); 
        this.showSelfBreakdown = settings.getBoolean( "showSelfBreakdown", false ); 
        
        ((List<JsonData>) settings.getList( "layouts" )).forEach( l -> {
            List<ReportField> layout = parseLayout( l.getList( "content" ) );
            List<String> filters = l.getList( "filter" );
            if ( filters != null ) {
                // A filter id named by several layouts keeps the last one, because put overwrites.
                filters.forEach( f -> filterLayouts.put( f, layout ) );
            } else {
                String filterXML = l.getString( "filterQuery" );
                if ( filterXML == null ) {
                    // With several layouts that have neither filter nor filterQuery, the last one
                    // becomes the default.
                    this.defaultLayout = layout;
                } else {
                    // A failed query yields no ids, so that layout is never selected by id.
                    getFilterObjects( filterXML ).forEach( id -> {
                        // Here the first layout to claim an object id wins, unlike filter ids
                        // where the last wins.
                        if ( !queryLayouts.containsKey( id ) ) {
                            queryLayouts.put( id, layout );
                        }
                    });
                }
            }
        });
    }

    public String getId() {
        return "object";
    }

    /**
     * Get output.
     * @param data the RestData to render
     * @return list of report output
     */
    @Override
    public List<ReportOutput> getOutput( RestData data )  {
        if ( data instanceof RestObject ) {
            List<ReportOutput> output = super.getOutput( data );
            output.addAll( getObjectOutput( (RestObject)data ) );
            return output;
        } else if ( data instanceof RestModel ) {
            List<ReportOutput> output = super.getOutput( data );
            RestModel model = (RestModel)data;
            // distinct runs before the self-breakdown filter and the sort, so an object placed on
            // several vertices is rendered only once.
            model.getVertices().stream().
                filter( this::isIncluded ).
                map( RestVertex::getObject ).
                distinct().
                filter( o -> showSelfBreakdown || !isSelfBreakdown( o, model ) ).
                sorted( (a,b)->getTitle( a ).compareToIgnoreCase( getTitle(b)) ).
                forEach( o -> {
                    // The context must be set before rendering and reset after it, or a later
                    // render of the same object outside this model would still see it.
                    o.setCustomData( "report.modelContext", model );
                    output.addAll( getObjectOutput( o ) );
                    o.setCustomData( "report.modelContext", null );
                });
            return output;
        }        
        
        return new ArrayList<>();
    }
    
    private List<ReportOutput> getObjectOutput( RestObject object ) {
        List<ReportOutput> output = getLayout( object ).stream().
            flatMap( f -> f.getOutput( object ).stream() ).collect( Collectors.toList() );
        
        // Drops the result when showEmpty is false and nothing but headings was produced. For
        // example, [heading, heading] gives an empty list, while [heading, list] is kept. No
        // output at all also counts as empty.
        if ( !showEmpty && !output.stream().anyMatch( o -> !(o instanceof ReportHeading) ) ) {
            return new ArrayList<>();
        } else {
            return output;
        }
    }
    
    private Collection<Long> getFilterObjects( String filterXML ) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DTDs so the filter query cannot pull in external entities
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            // XInclude and entity expansion are also turned off, so the parsed query holds only
            // the given text.
            factory.setXIncludeAware( false );
            factory.setExpandEntityReferences( false );
            Document doc = factory.newDocumentBuilder().parse( new InputSource( new StringReader( filterXML ) ) );
            // Builds the query from the root element against the current workspace, and returns
            // the ids of the MTSymbol results.
            MTQuery query = context().getServices().getStore().getCurrentWorkspace().createQuery( doc.getDocumentElement() );
            return query.execute().getIDs( MTSymbol.class );
        } catch ( IOException | ParserConfigurationException | SAXException | MTAccessException ex ) {
            // Parse, configuration or store-access failures are logged and give an empty list, so
            // the constructor carries on without this layout.
            Logger.getLogger( this.getClass().getName() ).log( Level.SEVERE, null, ex );
            return new ArrayList<>();
        }
    }
    
    private List<ReportField> parseLayout( List<JsonData> json ) {
        // Settings for which createField returns null are dropped, so the layout holds only fields
        // that could be built.
        return json.stream().
            map( data -> context().createField( data ) ).
            filter( f -> f != null ).collect( Collectors.toList() );
    }
    
    private List<ReportField> getLayout( RestObject object ) {
        List<ReportField> layout = filterLayouts.get( (String)object.getCustomData( "reportFilterId" ) );
        if ( layout == null ) {
            layout = queryLayouts.get( object.getId() );
            if ( layout == null ) {
                layout = defaultLayout;
            }
        }
        // An object that matches no layout and has no default produces no output.
        return layout == null ? new ArrayList<>() : layout;
    }
    
    private boolean isSelfBreakdown( RestObject object, RestModel model ) {
        return object.getBreakdowns().contains( model ); 
    }   
}
