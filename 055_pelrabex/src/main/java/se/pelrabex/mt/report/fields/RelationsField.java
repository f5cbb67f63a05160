/*
 * Lists related objects for each edge type id named in the "types" setting, in the order given
 * there. The object's relations are grouped by edge type. For each known type that has relations,
 * the targets of edges leaving the object get one heading and list, and the sources of edges
 * reaching it get another. Heading texts come from translations when present, else from the edge
 * type's own names. The result is the base output plus these lists, or an empty list when no list
 * was added.
 */
package se.pelrabex.mt.report.fields;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportList;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * Relations field.
 */
public class RelationsField extends AbstractReportField {
    private final List<String> types;

    /**
     * Constructor.
     * @param profile the profile
     * @param settings the settings
     */
    public RelationsField( ReportSettings profile, JsonData settings ) {
        super(profile, settings);
        // Sets both which relations are shown and the order of their headings.
        this.types = settings.getList( "types" );
    }
    
    public String getId() {
        return "relations";
    }

    /**
     * Get output.
     * @param data the RestData to render
     * @return list of report output
     */
    @Override
    public List<ReportOutput> getOutput( RestData data ) {
        List<ReportOutput> output = super.getOutput( data );

        boolean added = false;
        if ( data instanceof RestObject ) {            
            RestObject object = (RestObject)data;
            Map<String,Collection<RestEdge>> relations = new HashMap<>();
            object.getRelations().stream().
                forEach( r -> {
                    // Each edge type gets its own set of edges; the HashSet keeps repeated edges
                    // from being counted twice.
                    relations.computeIfAbsent( r.getEdgeType(), 
                        key -> new HashSet<>() ).add( r );
                });
            
            for ( String typeId : types ) {
                EdgeType type = context().getServices().getEdgeType( typeId );
                // Skips ids the services do not know, and types the object has no relations of.
                if ( type != null && relations.containsKey( typeId ) ) {                    
                    List<RestObject> outputs = relations.get( typeId ).stream().
                        filter( e -> e.getFrom().getObject() == object ).
                        map( e -> e.getTo().getObject() ).
                        distinct().
                        sorted( (a,b)->getTitle( a ).compareToIgnoreCase( getTitle(b)) ).
                        collect( Collectors.toList() );
                    if ( !outputs.isEmpty() ) {
                        // Tracks whether any list was added, since the base output alone is not
                        // returned.
                        added = true;
                        output.add( new ReportHeading( getForwardTitle( type ), getLevel( getFieldSettings(), 3 ) ) );
                        output.add( new ReportList( outputs.stream().map( this::getTitle ).collect( Collectors.toList() ) ) );
                    }
                    
                    List<RestObject> inputs = relations.get( typeId ).stream().
                        filter( e -> e.getTo().getObject() == object ).
                        map( e -> e.getFrom().getObject() ).
                        distinct().
                        sorted( (a,b)->getTitle( a ).compareToIgnoreCase( getTitle(b)) ).
                        collect( Collectors.toList() );
                    if ( !inputs.isEmpty() ) {
                        added = true;
                        output.add( new ReportHeading( getReverseTitle( type ), getLevel( getFieldSettings(), 3 ) ) );
                        output.add( new ReportList( inputs.stream().map( this::getTitle ).collect( Collectors.toList() ) ) );
                    }
                }
            }
        }
        // When no configured type yields a list, the base output is discarded and an empty list is
        // returned.
        return added ? output : Collections.EMPTY_LIST;
    }
    
    private String getForwardTitle( EdgeType type ) {
        // For a type with id "owns" the key is "relation.owns.forward"; without a translation the
        // type's forward name is used.
        String key = "relation." + type.getID() + ".forward";
        if ( context().isTranslated( key ) ) {
            return context().getTranslation( key );
        } else {
            return type.getForwardName();
        }
    }
    
    private String getReverseTitle( EdgeType type ) {
        // Same lookup as the forward title, using the ".reverse" key and falling back to the
        // type's reverse name.
        String key = "relation." + type.getID() + ".reverse";
        if ( context().isTranslated( key ) ) {
            return context().getTranslation( key );
        } else {
            return type.getReverseName();
        }
    }
}
