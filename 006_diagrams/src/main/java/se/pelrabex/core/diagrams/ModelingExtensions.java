/*
 * Builds the core modeling catalogue from repository configuration. On activation it turns the
 * constants of the old model, symbol and edge enums into wrapper objects, keeps only those the
 * bound RepositoryConfiguration allows, and registers them with one family. The configuration and
 * modeling rules are held in atomic references that the bind and unbind methods set, and activate
 * reads both, so both must be bound before it runs. readConfiguration runs its steps in a fixed
 * order and also pushes per-model symbol allowances and edge recommendations into the modeling
 * rules. The getters then serve the resulting maps and a recommendation table keyed by source and
 * target symbol type.
 */
package se.pelrabex.core.diagrams;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.core.diagrams.type.CoreEdgeType;
import se.pelrabex.core.diagrams.type.CoreFamily;
import se.pelrabex.core.diagrams.type.CoreModelType;
import se.pelrabex.core.diagrams.type.CoreSymbolType;
import se.pelrabex.core.diagrams.type.old.OldEdgeType;
import se.pelrabex.core.diagrams.type.old.OldModelType;
import se.pelrabex.core.diagrams.type.old.OldSymbolType;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;

public class ModelingExtensions implements ModelExtension {

    private static final Logger LOG = Logger.getLogger(ModelingExtensions.class.getName());

    /**
     * Returned by getUUID. equals treats any ModelExtension that reports this UUID as equal to
     * this one.
     */
    private static final UUID UNIQUE_ID = UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66");
    private final AtomicReference<CoreModelingRules> modelingRules = new AtomicReference<>();
    private final AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<>();
    /**
     * readTypes fills these as LinkedHashMaps keyed by enum constant name, so iteration follows
     * enum declaration order. They are null until activate has run.
     */
    private Map<String, CoreModelType> modelTypes;
    private Map<String, CoreSymbolType> symbolTypes;
    private Map<String, CoreEdgeType> relationTypes;
    /**
     * Immutable snapshot of the symbolTypes values taken in readTypes. getSymbolTypes returns it
     * directly.
     */
    private List<SymbolType> unmodifiableSymbolTypes;
    /**
     * Single flag read from configuration, which applies to every pair that has an entry in
     * edgeRecommendations.
     */
    private boolean edgeRecommendationsForced = false;
    private final ModelFamily family;
    /**
     * Maps source symbol type to target symbol type to an ordered edge list, with the default edge
     * first; readRecommendations builds it.
     */
    private final Map<SymbolType, Map<SymbolType, List<EdgeType>>> edgeRecommendations = new HashMap<>();

    public ModelingExtensions() {
        // The family receives this extension so it can report it from definedBy.
        family = new CoreFamily(this);
    }

    /**
     * The family gets types only after readConfiguration finishes. If any step throws, including a
     * missing bound service, the exception is logged at SEVERE and swallowed, so nothing is added
     * to the family even though the maps may already be partly filled.
     */
    protected void activate(ComponentContext context) {
        try {
            readConfiguration();
            for (SymbolType type : symbolTypes.values()) {
                family.addSymbolType(type);
            }
            for (EdgeType type : relationTypes.values()) {
                family.addEdgeType(type);
            }
            for (ModelType type : modelTypes.values()) {
                family.addModelType(type);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to activate " + getClass().getSimpleName(), ex);
        }
    }

    protected void deactivate(ComponentContext context) {
    }

    @Override
    public UUID getUUID() {
        return UNIQUE_ID;
    }

    public String getName() {
        return Babel.getInstance().getString("CoreModels.name");
    }

    public String getName(Locale locale) {
        return Babel.getInstance().getString("CoreModels.name", locale);
    }

    public Collection<ModelFamily> getFamilies() {
        // Fixed-size list that always holds the single family.
        return Arrays.asList(family);
    }

    public Collection<? extends ModelType> getModelTypes() {
        // Builds a new list on each call, so callers can change it without touching the map. It
        // needs activate to have run first, because the map is null until then.
        return new ArrayList<ModelType>(modelTypes.values());
    }

    @Override
    public Collection<? extends SymbolType> getSymbolTypes() {
        return unmodifiableSymbolTypes;
    }

    public Collection<? extends EdgeType> getEdgeTypes() {
        return new ArrayList<EdgeType>(relationTypes.values());
    }

    @Override
    public List<? extends EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to) {
        // Returns a fresh copy of the stored list. A pair with no default edge yields its stored
        // empty list, and a pair outside the table yields a new empty list.
        Map<SymbolType, List<EdgeType>> fromMap = edgeRecommendations.get(from);
        if (fromMap != null) {
            List<EdgeType> definedEdgeRecommendations = fromMap.get(to);
            if (definedEdgeRecommendations != null) {
                return new ArrayList<EdgeType>(definedEdgeRecommendations);
            }
        }
        return new ArrayList<EdgeType>();
    }

    @Override
    public boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to) {
        // readRecommendations creates an entry for every ordered pair of kept symbol types, even
        // pairs without recommendations. So this returns the global flag for any two kept types
        // and false otherwise.
        Map<SymbolType, List<EdgeType>> fromMap = edgeRecommendations.get(from);
        if (fromMap != null) {
            List<EdgeType> definedEdgeRecommendations = fromMap.get(to);
            if (definedEdgeRecommendations != null) {
                return edgeRecommendationsForced;
            }
        }
        return false;
    }

    /**
     * Stores the configuration that activate and every read step fetch through
     * configuration.get(). Unbinding sets it to null.
     */
    protected void bindConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(configuration);
    }

    protected void unbindConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(null);
    }

    protected void bindModelingRules(ModelingRules rules) {
        // Casts to CoreModelingRules, so a rules service of any other implementation fails here
        // with ClassCastException.
        modelingRules.set((CoreModelingRules) rules);
    }

    protected void unbindModelingRules(ModelingRules rules) {
        modelingRules.set(null);
    }

    /**
     * The order matters. readTypes fills the maps the later steps iterate, readSymbolGroups looks
     * parents up among all kept symbol types, and readRecommendations resolves edge IDs through
     * relationTypes.
     */
    private void readConfiguration() {
        Collection<String> allowedSymbolTypes = readTypes();
        readSymbolTypesPerModel(allowedSymbolTypes);
        readDefaultAndDisabledVariants();
        readSymbolGroups();
        readVariantSizes();
        readVariantFrameSizes();
        readRecommendations();
    }

    /**
     * Creates fresh maps on every run. A null allow list from configuration admits every enum
     * constant of that kind. Returns the symbol allow list, possibly null, for
     * readSymbolTypesPerModel.
     */
    private Collection<String> readTypes() {
        modelTypes = new LinkedHashMap<>();
        symbolTypes = new LinkedHashMap<>();
        relationTypes = new LinkedHashMap<>();

        // model types
        Set<String> allowedModelTypes = configuration.get().getAvailableModelTypes();
        for (OldModelType type : OldModelType.values()) {
            if (allowedModelTypes == null || allowedModelTypes.contains(type.name())) {
                modelTypes.put(type.name(), new CoreModelType(this, type, family));
            }
        }

        // symbol types
        Collection<String> allowedSymbolTypes = configuration.get().getAvailableSymbolTypes();
        for (OldSymbolType oldType : OldSymbolType.values()) {
            if (allowedSymbolTypes == null || allowedSymbolTypes.contains(oldType.name())) {
                // The preferred breakdown is a one-element list only when the named model type
                // survived the model filter above. If configuration excluded that model type, the
                // list is empty.
                List<ModelType> preferredBreakdown =
                        modelTypes.get(oldType.getPreferredBreakdown())
                                != null ? List.of(modelTypes.get(oldType.getPreferredBreakdown())) : List.of();
                CoreSymbolType type = new CoreSymbolType(this, oldType, preferredBreakdown);
                symbolTypes.put(oldType.name(), type);
            }
        }
        // List.copyOf takes a snapshot, so later changes to symbolTypes do not show through
        // getSymbolTypes.
        unmodifiableSymbolTypes = List.copyOf(symbolTypes.values());

        // relation types
        Collection<String> allowedRelationTypes = configuration.get().getAvailableEdgeTypes();
        for (OldEdgeType oldType : OldEdgeType.values()) {
            if (allowedRelationTypes == null || allowedRelationTypes.contains(oldType.name())) {
                relationTypes.put(oldType.name(), new CoreEdgeType(this, oldType));
            }
        }

        return allowedSymbolTypes;
    }

    /**
     * Builds a map from model name to allowed symbol IDs. When configuration lists model types,
     * those names are used as given; when it returns null, the kept model type keys are used
     * instead. Each list keeps only IDs that also pass the global symbol allow list, or all IDs
     * when that list is null, and both are handed to the modeling rules.
     */
    private void readSymbolTypesPerModel(Collection<String> allowedSymbolTypes) {
        Map<String, List<String>> allowedPerModel = new HashMap<>();
        Collection<String> availableModelTypes = configuration.get().getAvailableModelTypes();
        for (String modelType : availableModelTypes != null ? availableModelTypes : modelTypes.keySet()) {
            List<String> allowedTypes = new ArrayList<>();
            allowedPerModel.put(modelType, allowedTypes);
            for (String symbolType : configuration.get().getAvailableSymbolTypes(modelType)) {
                if (allowedSymbolTypes == null || allowedSymbolTypes.contains(symbolType)) {
                    allowedTypes.add(symbolType);
                }
            }
        }
        modelingRules.get().setAllowedSymbols(allowedPerModel, allowedSymbolTypes);
    }

    private void readDefaultAndDisabledVariants() {
        for (CoreSymbolType type : symbolTypes.values()) {
            // Disabled variants are set on every type, whatever configuration returns.
            type.setDisabledVariantsByID(configuration.get().getDisabledVariants(type.getID()));
            String defaultID = configuration.get().getDefaultVariant(type.getID());
            // The default variant is replaced only when configuration names one; otherwise the
            // type keeps its own default.
            if (defaultID != null) {
                type.setDefaultVariantByID(defaultID);
            }
        }
    }

    /**
     * Applies default size and size editability from configuration, keyed by variant ID. Only
     * variants that are CoreSymbolType.Variant are updated; other SymbolVariant implementations
     * are skipped.
     */
    private void readVariantSizes() {
        for (CoreSymbolType type : symbolTypes.values()) {
            for (SymbolVariant v : type.getVariants()) {
                if (v instanceof CoreSymbolType.Variant variant) {
                    Dimension dim = configuration.get().getDefaultSize(variant.getID());
                    variant.setDefaultSize(dim.width, dim.height);
                    variant.setDefaultSizeEditable(configuration.get().isSizeEditable(variant.getID()));
                }
            }
        }
    }

    /**
     * Same as readVariantSizes, but for frame size and frame size editability.
     */
    private void readVariantFrameSizes() {
        for (CoreSymbolType type : symbolTypes.values()) {
            for (SymbolVariant v : type.getVariants()) {
                if (v instanceof CoreSymbolType.Variant variant) {
                    Dimension dim = configuration.get().getDefaultFrameSize(variant.getID());
                    variant.setDefaultFrameSize(dim.width, dim.height);
                    variant.setFrameSizeEditable(configuration.get().isFrameSizeEditable(variant.getID()));
                }
            }
        }
    }

    /**
     * For every ordered pair of kept symbol types, including a type paired with itself, this
     * ensures an entry exists. When configuration names a default edge, the recommended IDs are
     * listed with the default moved to the front. For example, recommended [A, B, C] with default
     * B gives [B, A, C], while default D gives [D, A, B, C]. IDs without a kept edge type are
     * dropped.
     */
    private void readRecommendations() {
        edgeRecommendationsForced = configuration.get().isEdgeRecommendationsForced();
        for (SymbolType fromType : new HashSet<>(symbolTypes.values())) {
            for (SymbolType toType : new HashSet<>(symbolTypes.values())) {
                Map<SymbolType, List<EdgeType>> toMap = edgeRecommendations.get(fromType);
                if (toMap == null) {
                    toMap = new HashMap<>();
                    edgeRecommendations.put(fromType, toMap);
                }
                List<EdgeType> edges = toMap.get(toType);
                if (edges == null) {
                    edges = new ArrayList<>();
                    toMap.put(toType, edges);
                }
                String defaultType = configuration.get().getDefaultEdgeType(fromType.getID(), toType.getID());
                if (defaultType != null) {
                    List<String> recTypes = new ArrayList<>(configuration.get().getRecommendedEdgeTypes(fromType.getID(), toType.getID()));
                    // remove followed by add(0) keeps the default from appearing twice when it is
                    // already among the recommendations.
                    recTypes.remove(defaultType);
                    recTypes.add(0, defaultType);
                    for (String typeID : recTypes) {
                        CoreEdgeType edgeType = relationTypes.get(typeID);
                        if (edgeType != null) {
                            edges.add(edgeType);
                        }
                    }
                }
            }
        }
        // The modeling rules receive the table only when recommendations are forced; otherwise
        // their recommendations are unset.
        if (edgeRecommendationsForced) {
            modelingRules.get().setEdgeRecommendations(edgeRecommendations);
        } else {
            modelingRules.get().unsetEdgeRecommendations();
        }
    }

    /**
     * A symbol type whose old type names a parent that is also a kept symbol type gets that
     * parent's getGroupParent value. When the parent was filtered out or no parent is named, the
     * type's parent is left as it was.
     */
    private void readSymbolGroups() {
        List<CoreSymbolType> standardParents = new ArrayList<>(symbolTypes.values());
        for (SymbolType type : standardParents) {
            SymbolType parent = symbolTypes.get(((CoreSymbolType) type).getOldType().getParent());
            if (parent != null) {
                ((CoreSymbolType) type).setParent(parent.getGroupParent());
            }
        }
    }

    /**
     * A constant hash stays consistent with equals, which depends only on the UUID.
     */
    @Override
    public int hashCode() {
        return 7;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModelExtension && ((ModelExtension) obj).getUUID().equals(UNIQUE_ID);
    }
}
