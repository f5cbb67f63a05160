package se.pelrabex.extensions.repoconfig;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;

/**
 * The configuration of the open repository: which types are available, the recommended edges,
 * default sizes and fonts, and which features are turned on.
 */
public interface RepositoryConfiguration {

    Set<String> getAvailableModelTypes();

    /**
     * @return the IDs of the symbol types available
     */
    Set<String> getAvailableSymbolTypes();

    /**
     * @return the IDs of the symbol types available in models of the given type
     */
    Set<String> getAvailableSymbolTypes(String modelType);

    Collection<String> getAvailableEdgeTypes();

    /**
     * @return the IDs of the edge types recommended from the one symbol type to the other
     */
    List<String> getRecommendedEdgeTypes(String fromSymbolType, String toSymbolType);

    /**
     * @return the ID of the edge type put first between the symbol types, or null when none is set
     */
    String getDefaultEdgeType(String fromSymbolType, String toSymbolType);

    /**
     * @return whether only recommended edge types may connect symbols
     */
    boolean isEdgeRecommendationsForced();

    /**
     * @return the edges offered when a symbol of the source type is added from another in the
     * given direction, in models of the given type
     */
    List<PreferredOutput> getMethodSupport(ModelType modelType, SymbolType sourceType, MethodSupport.Direction direction);

    /**
     * @return the gap left between a symbol and a symbol added from it
     */
    Insets getMethodSupportGap();

    /**
     * @return the gap kept around symbols laid out in a pattern
     */
    Insets getPatternGap();

    /**
     * @return the IDs of the variants of the symbol type that are turned off
     */
    Set<String> getDisabledVariants(String symbolType);

    /**
     * @return the ID of the variant the symbol type starts with, or null to keep its own default
     */
    String getDefaultVariant(String symbolType);

    /**
     * @param variantID the ID of a symbol variant
     */
    Dimension getDefaultSize(String variantID);

    boolean isSizeEditable(String variantID);

    Dimension getDefaultFrameSize(String variantID);

    boolean isFrameSizeEditable(String variantID);

    /**
     * @return for each swimlane symbol type, the relation given to each symbol type placed in it
     */
    Map<String, Map<String, SwimlaneRelation>> getDefaultSwimlaneSettings();

    String getDefaultLabelFontName();

    int getDefaultLabelFontSize();

    boolean isLabelFontsEditable();

    boolean isDocumentFontsEditable();

    boolean isDescriptionFontsEditable();

    boolean isPermissionsEnabled();

    boolean isDocumentResponsibleEnabled();

    boolean isReferenceIDEnabled();

    boolean isModelReferenceIDForced();

    boolean isSymbolReferenceIDForced();

    boolean isLanguagesEnabled();

    boolean isRevisionsEnabled();

    boolean isEditLockedRevisionsEnabled();

    boolean isListsEnabled();

    /**
     * The relation a swimlane gives a symbol placed in it: the edge type and its direction.
     */
    interface SwimlaneRelation {

        String getEdgeType();

        /**
         * @return the name of the direction
         */
        String getDirection();
    }
}
