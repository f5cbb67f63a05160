package se.pelrabex.extensions.type;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A plug-in service that defines a modelling method: its families, model types, symbol types and
 * edge types.
 */
public interface ModelExtension {

    UUID getUUID();

    String getName();

    String getName(Locale locale);

    Collection<? extends ModelFamily> getFamilies();

    Collection<? extends ModelType> getModelTypes();

    Collection<? extends SymbolType> getSymbolTypes();

    Collection<? extends EdgeType> getEdgeTypes();

    /**
     * @return the edge types recommended when connecting a symbol of one type to another
     */
    List<? extends EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to);

    /**
     * @return whether only the recommended edge types may connect the two symbol types
     */
    default boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to) {
        return false;
    }
}
