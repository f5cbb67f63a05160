/*
 * Read-only contract for a repository configuration, made up only of getters. It covers identity,
 * the available model, object and relation types, and symbol and frame sizes. It also covers
 * swimlanes, the grid, paper layouts, fonts, colour permissions, reference IDs, revisions, layers,
 * lists, breakdown symbols, alternative symbols, quick-draw settings, export data and a pattern
 * gap.
 */
package se.pelrabex.config.repository;

import java.awt.Insets;
import java.util.List;
import java.util.Set;

public interface IRepositoryConfiguration {

    String getName();

    String getUuid();

    Set<String> getAvailableModelTypes();

    Set<String> getAvailableObjectTypes();

    /**
     * Overload that narrows the object types to a single model type.
     */
    Set<String> getAvailableObjectTypes(String modelType);

    Set<String> getAvailableRelationTypes();

    ISymbolSize getSymbolSize(String objectType);

    /**
     * Frame sizes are keyed by model type, while symbol sizes are keyed by object type, though
     * both return ISymbolSize.
     */
    ISymbolSize getFrameSize(String modelType);

    List<ISwimlaneSetting> getSwimlaneSettings();

    boolean isSwimlanesEditable();

    int getGridSize();

    List<IPaperLayout> getPaperLayouts();

    boolean isPaperLayoutEnabled();

    int getDefaultFontSize();

    IRecommendations getRecommendations();

    boolean isLabelFontEditingOn();

    String getLabelDefaultFont();

    boolean isDocumentFontEditingOn();

    boolean isDescriptionFontEditingOn();

    boolean canChangeColors();

    boolean canCreateColors();

    boolean canEditColors();

    boolean isReferenceID();

    boolean isForceModelReferenceID();

    boolean isForceSymbolReferenceID();

    boolean isLanguage();

    boolean isRevisions();

    boolean isEditLockedRevisions();

    boolean isCenterRelations();

    boolean isDocumentResponsible();

    boolean isGridForced();

    boolean isLayers();

    boolean isLists();

    boolean isBreakdownSymbols();

    boolean isCopyBreakdownattributes();

    boolean isUpdated();
    
    String getDefaultAltSymbol(String modelType);
    
    Set<String> getDisabledAltSymbols(String modelType);
        
    boolean isQuickdrawOn();
    
    String getExportDataName();
    
    /**
     * The raw export bytes, returned separately from their name.
     */
    byte[] getExportData();
    
    boolean isCreateLanguagesFromExportData();

    /**
     * Returns the QuickdrawSettings class in this package, which holds the quick-draw buttons for
     * each model type.
     */
    QuickdrawSettings getQuickdrawSettings();
    
    Insets getPatternGap();
}
