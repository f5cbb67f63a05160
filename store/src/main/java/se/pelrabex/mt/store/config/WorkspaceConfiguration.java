/*
 * Answers the plug-ins' questions about types, edge recommendations, quick draw buttons, symbol
 * sizes, swimlanes, fonts and feature switches by reading an IRepositoryConfiguration and
 * translating names in both directions. Arguments from plug-ins pass through modelTypeValue or
 * symbolTypeValue to become configuration names before a lookup. Names the configuration returns
 * pass through modelTypeID, symbolTypeID, edgeTypeID or variantID before they go back. Each
 * enum-based helper tries a conversion and falls back to its input when the enum throws
 * IllegalArgumentException. The store resolves type IDs to SymbolType and EdgeType objects and
 * tells whether the repository is remote.
 */
package se.pelrabex.mt.store.config;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import se.pelrabex.config.repository.IRecommendation;
import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.config.repository.ISwimlaneRelation;
import se.pelrabex.config.repository.ISwimlaneSetting;
import se.pelrabex.config.repository.ISymbolSize;
import se.pelrabex.config.repository.ObjectTypeMapping;
import se.pelrabex.config.repository.QuickdrawSettings;
import se.pelrabex.config.repository.QuickdrawSettings.QuickdrawAttachment;
import se.pelrabex.config.repository.QuickdrawSettings.QuickdrawButton;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.RelationType;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * The configuration read from a workspace, as the plug-ins ask for it. The configuration file names
 * types by their configuration names (processmodel, gateway, isfollowedby); the plug-ins by type
 * IDs (PROCESS_MODEL, DECISION, IS_FOLLOWED_BY). Types that the file does not know keep their name.
 */
class WorkspaceConfiguration implements RepositoryConfiguration {

    private final IRepositoryConfiguration configuration;
    private final MTStoreImpl store;

    WorkspaceConfiguration(IRepositoryConfiguration configuration, MTStoreImpl store) {
        this.configuration = configuration;
        this.store = store;
    }

    @Override
    public Set<String> getAvailableModelTypes() {
        return map(configuration.getAvailableModelTypes(), WorkspaceConfiguration::modelTypeID);
    }

    @Override
    public Set<String> getAvailableSymbolTypes() {
        return map(configuration.getAvailableObjectTypes(), WorkspaceConfiguration::symbolTypeID);
    }

    @Override
    public Set<String> getAvailableSymbolTypes(String modelType) {
        // The model type ID is turned back into its configuration name before the lookup, and the
        // object types found are turned into symbol type IDs.
        return map(configuration.getAvailableObjectTypes(modelTypeValue(modelType)), WorkspaceConfiguration::symbolTypeID);
    }

    @Override
    public Collection<String> getAvailableEdgeTypes() {
        return map(configuration.getAvailableRelationTypes(), WorkspaceConfiguration::edgeTypeID);
    }

    /**
     * The default edge type comes first.
     */
    @Override
    public synchronized List<String> getRecommendedEdgeTypes(String fromSymbolType, String toSymbolType) {
        // The symbol type IDs are translated to configuration names for the lookup, and every
        // relation returned is translated back to an edge type ID.
        IRecommendation recommendation = configuration.getRecommendations().getRecommendation(
                symbolTypeValue(fromSymbolType), symbolTypeValue(toSymbolType));
        List<String> edgeTypes = new ArrayList<>();
        if (recommendation.getDefaultRelation() != null) {
            edgeTypes.add(edgeTypeID(recommendation.getDefaultRelation()));
        }
        // Adds the allowed relations after the default, in the order getAllowedRelations returns
        // them.
        for (String edgeType : recommendation.getAllowedRelations(false)) {
            edgeTypes.add(edgeTypeID(edgeType));
        }
        return edgeTypes;
    }

    @Override
    public synchronized String getDefaultEdgeType(String fromSymbolType, String toSymbolType) {
        String edgeType = configuration.getRecommendations().getRecommendation(
                symbolTypeValue(fromSymbolType), symbolTypeValue(toSymbolType)).getDefaultRelation();
        // A recommendation without a default relation yields null rather than an edge type ID.
        return edgeType == null ? null : edgeTypeID(edgeType);
    }

    @Override
    public boolean isEdgeRecommendationsForced() {
        return configuration.getRecommendations().isForced();
    }

    /**
     * The quick draw buttons of the model type when it has its own, else the default buttons.
     * Buttons whose types no extension knows are left out.
     */
    @Override
    public synchronized List<PreferredOutput> getMethodSupport(ModelType modelType, SymbolType sourceType, MethodSupport.Direction direction) {
        // With quick draw off in the configuration, no buttons are offered for any model type or
        // direction.
        if (!configuration.isQuickdrawOn()) {
            return Collections.emptyList();
        }
        QuickdrawSettings settings = configuration.getQuickdrawSettings();
        String model = modelTypeValue(modelType.getID());
        // A model type whose override list is empty falls back to the default attachments, so an
        // empty override cannot switch quick draw off for one model type.
        Collection<QuickdrawAttachment> attachments = settings.isOverridenModelTypeEmpty(model)
                ? settings.getDefault() : settings.getOverrideByModelType(model);
        List<PreferredOutput> outputs = new ArrayList<>();
        for (QuickdrawAttachment attachment : attachments) {
            // The attachment's source name is translated to an ID before it is compared with
            // sourceType's ID; attachments for other source types are skipped.
            if (!symbolTypeID(attachment.getSourceType()).equals(sourceType.getID())) {
                continue;
            }
            // The switch expression must cover every Direction constant, so a new constant would
            // need its own case here.
            List<QuickdrawButton> buttons = switch (direction) {
                case TOP -> attachment.getTop();
                case RIGHT -> attachment.getRight();
                case BOTTOM -> attachment.getBottom();
                case LEFT -> attachment.getLeft();
            };
            for (QuickdrawButton button : buttons) {
                // The target symbol type and the edge type are both looked up in the store by
                // their translated IDs, and a button is kept only when each of them reports an
                // extension in definedBy.
                SymbolType target = store.getSymbolType(symbolTypeID(button.getOutputType()));
                EdgeType edge = store.getEdgeType(edgeTypeID(button.getEdgeType()));
                if (target.definedBy() != null && edge.definedBy() != null) {
                    outputs.add(new Output(target, edge, button.isReverse()));
                }
            }
        }
        return outputs;
    }

    @Override
    public Insets getMethodSupportGap() {
        // Returns a clone, so a caller that changes the Insets leaves the configured distance
        // unchanged.
        return (Insets) configuration.getQuickdrawSettings().getDistanceToNewSymbol().clone();
    }

    @Override
    public Insets getPatternGap() {
        return configuration.getPatternGap();
    }

    /**
     * The file names variants in lower case (figure_torso), the plug-ins in upper case.
     */
    @Override
    public Set<String> getDisabledVariants(String symbolType) {
        // The symbol type ID is translated to its configuration name for the lookup, and each
        // disabled variant name is upper-cased on the way back.
        return map(configuration.getDisabledAltSymbols(symbolTypeValue(symbolType)), WorkspaceConfiguration::variantID);
    }

    @Override
    public String getDefaultVariant(String symbolType) {
        String variant = configuration.getDefaultAltSymbol(symbolTypeValue(symbolType));
        // A symbol type with no default variant gives null.
        return variant == null ? null : variantID(variant);
    }

    @Override
    public synchronized Dimension getDefaultSize(String variantID) {
        // The variant ID is passed to the configuration as it stands, unlike the frame size
        // lookups, which first map it with ObjectTypeMapping.
        ISymbolSize size = configuration.getSymbolSize(variantID);
        return new Dimension(size.getWidth(), size.getHeight());
    }

    @Override
    public synchronized boolean isSizeEditable(String variantID) {
        return configuration.getSymbolSize(variantID).isEditable();
    }

    @Override
    public synchronized Dimension getDefaultFrameSize(String variantID) {
        // The variant ID is mapped to a configuration object type before the frame size lookup.
        ISymbolSize size = configuration.getFrameSize(ObjectTypeMapping.getConfigurationObjectType(variantID));
        return new Dimension(size.getWidth(), size.getHeight());
    }

    @Override
    public synchronized boolean isFrameSizeEditable(String variantID) {
        return configuration.getFrameSize(ObjectTypeMapping.getConfigurationObjectType(variantID)).isEditable();
    }

    /**
     * A relation without a direction runs forward.
     */
    @Override
    public Map<String, Map<String, SwimlaneRelation>> getDefaultSwimlaneSettings() {
        // Builds a map from each setting's symbol type ID to a map from the related symbol type ID
        // to the edge type ID and direction of the relation.
        Map<String, Map<String, SwimlaneRelation>> settings = new HashMap<>();
        for (ISwimlaneSetting setting : configuration.getSwimlaneSettings()) {
            Map<String, SwimlaneRelation> relations = new HashMap<>();
            for (ISwimlaneRelation relation : setting.getRelations()) {
                // For example, a relation with no direction is stored with the name of FORWARD,
                // while a given direction string is kept as it is.
                String direction = relation.getRelationDirection() == null
                        ? SwimlaneRelationDirection.FORWARD.name() : relation.getRelationDirection();
                // When two relations of one setting name the same object type, put keeps the last
                // one; the same holds for settings at the outer level.
                relations.put(symbolTypeID(relation.getObjectType()),
                        new Relation(edgeTypeID(relation.getRelationType()), direction));
            }
            settings.put(symbolTypeID(setting.getObjectType()), relations);
        }
        return settings;
    }

    @Override
    public String getDefaultLabelFontName() {
        return configuration.getLabelDefaultFont();
    }

    @Override
    public int getDefaultLabelFontSize() {
        return configuration.getDefaultFontSize();
    }

    @Override
    public boolean isLabelFontsEditable() {
        return configuration.isLabelFontEditingOn();
    }

    @Override
    public boolean isDocumentFontsEditable() {
        return configuration.isDocumentFontEditingOn();
    }

    @Override
    public boolean isDescriptionFontsEditable() {
        return configuration.isDescriptionFontEditingOn();
    }

    /**
     * Permissions are kept by the server; a configuration file cannot turn them on.
     */
    @Override
    public boolean isPermissionsEnabled() {
        return store.isRemote();
    }

    @Override
    public boolean isDocumentResponsibleEnabled() {
        return configuration.isDocumentResponsible();
    }

    @Override
    public boolean isReferenceIDEnabled() {
        return configuration.isReferenceID();
    }

    @Override
    public boolean isModelReferenceIDForced() {
        return configuration.isForceModelReferenceID();
    }

    @Override
    public boolean isSymbolReferenceIDForced() {
        return configuration.isForceSymbolReferenceID();
    }

    @Override
    public boolean isLanguagesEnabled() {
        return configuration.isLanguage();
    }

    @Override
    public boolean isRevisionsEnabled() {
        return configuration.isRevisions();
    }

    @Override
    public boolean isEditLockedRevisionsEnabled() {
        return configuration.isEditLockedRevisions();
    }

    @Override
    public boolean isListsEnabled() {
        return configuration.isLists();
    }

    private static Set<String> map(Collection<String> names, UnaryOperator<String> mapping) {
        // A LinkedHashSet keeps the order in which the configuration lists the names and folds
        // together names that translate to the same ID, so the result may be smaller than the
        // input.
        Set<String> mapped = new LinkedHashSet<>();
        for (String name : names) {
            mapped.add(mapping.apply(name));
        }
        return mapped;
    }

    private static String modelTypeID(String name) {
        // fromXmlValue turns a configuration name into the model type enum, whose constant name is
        // the ID; a name it does not know throws IllegalArgumentException, and the name is then
        // returned unchanged.
        try {
            return se.pelrabex.mt.backend.dto.configurationtemplate.types.ModelType.fromXmlValue(name).name();
        } catch (IllegalArgumentException ex) {
            return name;
        }
    }

    private static String modelTypeValue(String id) {
        try {
            // The reverse of modelTypeID: valueOf looks up the constant by its ID and toValue
            // gives the configuration name, while an ID that matches no constant is passed on
            // unchanged.
            return se.pelrabex.mt.backend.dto.configurationtemplate.types.ModelType.valueOf(id).toValue();
        } catch (IllegalArgumentException ex) {
            return id;
        }
    }

    private static String symbolTypeID(String name) {
        try {
            // Same pattern for symbol types, using ObjectType's configuration names.
            return ObjectType.fromXmlValue(name).name();
        } catch (IllegalArgumentException ex) {
            return name;
        }
    }

    private static String symbolTypeValue(String id) {
        try {
            // Reverse of symbolTypeID, through ObjectType.valueOf and toXmlValue.
            return ObjectType.valueOf(id).toXmlValue();
        } catch (IllegalArgumentException ex) {
            return id;
        }
    }

    private static String edgeTypeID(String name) {
        try {
            // Edge types use RelationType, whose fromValue takes the configuration name.
            return RelationType.fromValue(name).name();
        } catch (IllegalArgumentException ex) {
            return name;
        }
    }

    private static String variantID(String name) {
        // Locale.ROOT keeps the upper-casing the same under every default locale, so figure_torso
        // becomes FIGURE_TORSO everywhere.
        return name.toUpperCase(Locale.ROOT);
    }

    /**
     * The record components carry the accessor names of PreferredOutput, so the generated
     * accessors implement that interface.
     */
    private record Output(SymbolType getTargetSymbolType, EdgeType getEdgeType, boolean isReverse)
            implements PreferredOutput {
    }

    /**
     * Same approach for SwimlaneRelation: the components getEdgeType and getDirection are its
     * accessors.
     */
    private record Relation(String getEdgeType, String getDirection) implements SwimlaneRelation {
    }
}
