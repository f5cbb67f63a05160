package se.pelrabex.mt.infomodeling.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.rules.InfoModelingRules;

/**
 * Extension for the information modeling language.
 */
public class InfoModelingExtension implements ModelExtension {

    /**
     * Dependencies arrive through OSGi bind methods, so each one is held in an AtomicReference.
     * activate and addCoreTypes dereference them without null checks, so all three must be bound
     * before activation.
     */
    private final AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<RepositoryConfiguration>();
    private final AtomicReference<InfoModelingRules> modelingRules = new AtomicReference<InfoModelingRules>();
    private final AtomicReference<ModelExtension> coreModels = new AtomicReference<ModelExtension>();
    /**
     * These are set only in activate. Before that, the list-returning getters throw
     * NullPointerException.
     */
    private ModelFamily family;
    private List<ModelType> modelTypes;
    private List<EdgeType> edgeTypes;
    private List<SymbolType> symbolTypes;

    /**
     * OSGi component activation method.
     *
     * @param context the component context.
     */
    protected void activate(ComponentContext context) {
        // With neither model ID listed, activation still succeeds, but it yields an empty family
        // and no model, edge or symbol types.
        boolean useInfo = configuration.get().getAvailableModelTypes().contains("INFORMATION_MODEL");
        boolean useConcept = configuration.get().getAvailableModelTypes().contains("CONCEPT_MODEL");

        // Created unconditionally, so after activation getFamilies always returns exactly one
        // element.
        family = new Family(this);

        modelTypes = new ArrayList<ModelType>();

        if (useInfo) {
            modelTypes.add(new InfoModelType(this, family));
        }

        if (useConcept) {
            modelTypes.add(new ConceptModelType(this, family));
        }

        // The family and getEdgeRecommendations keep insertion order: first the three cardinality
        // relations, then RelationToRelation for concept models.
        edgeTypes = new ArrayList<EdgeType>();
        // add info modeling relationships if either is used
        if (useInfo || useConcept) {
            edgeTypes.add(new OneToOneRelation(this));
            edgeTypes.add(new OneToManyRelation(this));
            edgeTypes.add(new ManyToManyRelation(this));
        }

        // only add if concept modeling is used
        if (useConcept) {
            edgeTypes.add(new RelationToRelation(this));
        }

        if (useInfo || useConcept) {
            for (EdgeType edgeType : edgeTypes) {
                family.addEdgeType(edgeType);
            }
        }

        symbolTypes = new ArrayList<SymbolType>();
        if (useInfo || useConcept) {
            // The entity type must be created first, because area, group and frame take it as
            // their group parent.
            SymbolType entityType = new InfoEntityType(this);
            symbolTypes.add(entityType);
            symbolTypes.add(new AreaType(this, entityType));
            symbolTypes.add(new GroupType(this, entityType));
            symbolTypes.add(new FrameType(this, entityType));

            for (SymbolType type : symbolTypes) {
                family.addSymbolType(type);
            }

            // Called only when a model type is enabled, so core models and modeling rules are
            // dereferenced only in that case.
            addCoreTypes();
        }
    }

    /**
     * OSGi component instance removal method.
     *
     * @param context the component context.
     */
    protected void deactivate(ComponentContext context) {
    }

    /**
     * OSGi dependency binding method.
     *
     * @param configuration the service instance.
     */
    protected void bindConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(configuration);
    }

    /**
     * OSGi dependency unbinding method.
     *
     * @param configuration the service instance.
     */
    protected void unbindConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(configuration);
    }

    /**
     * OSGi dependency binding method.
     *
     * @param ext the service instance.
     */
    protected void bindCoreModels(ModelExtension ext) {
        this.coreModels.set(ext);
    }

    /**
     * OSGi dependency unbinding method.
     *
     * @param ext the service instance.
     */
    protected void unbindCoreModels(ModelExtension ext) {
    }

    /**
     * OSGi dependency binding method.
     *
     * @param rules the service instance.
     */
    protected void bindModelingRules(ModelingRules rules) {
        // The cast requires the bound ModelingRules service to be an InfoModelingRules. Any other
        // implementation fails here with ClassCastException.
        this.modelingRules.set((InfoModelingRules) rules);
    }

    /**
     * OSGi dependency unbinding method.
     *
     * @param rules the service instance.
     */
    protected void unbindModelingRules(ModelingRules rules) {
        // Cleared on unbind; addCoreTypes needs it non-null.
        this.modelingRules.set(null);
    }

    @Override
    public List<? extends EdgeType> getEdgeRecommendations(SymbolType from,
            SymbolType to) {
        // The full edge list is recommended whatever the endpoint symbols are. It is copied so
        // callers cannot alter the extension's list.
        return new ArrayList<EdgeType>(edgeTypes);
    }

    @Override
    public Collection<? extends EdgeType> getEdgeTypes() {
        return new ArrayList<EdgeType>(edgeTypes);
    }

    @Override
    public Collection<? extends ModelFamily> getFamilies() {
        return new ArrayList<ModelFamily>(Arrays.asList(family));
    }

    @Override
    public Collection<? extends ModelType> getModelTypes() {
        return new ArrayList<ModelType>(modelTypes);
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("InfoModelingExtension.name");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("InfoModelingExtension.name",
                locale);
    }

    @Override
    public Collection<? extends SymbolType> getSymbolTypes() {
        return Collections.unmodifiableList(symbolTypes);
    }

    @Override
    public UUID getUUID() {
        // A fixed value; equals compares extensions by it, so any two instances of this class are
        // equal.
        return UUID.fromString("4834c170-9371-11e1-b0c4-0800200c9a66");
    }

    @Override
    public boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to) {
        return true; // If recommendations are given, we force them
    }

    /**
     * Add the models to the families and set them as core symbols for the model
     * types. Each model type can have different subsets of core symbols
     * specified in the configuration.
     */
    private void addCoreTypes() {
        // Get the set of core types for the information models, and if those are not redefined
        // for this particular case we just use the absolutely core types (all).
        Set<String> availableInfoCoreTypes = configuration.get()
                .getAvailableSymbolTypes("INFORMATION_MODEL");
        if (availableInfoCoreTypes == null) {
            availableInfoCoreTypes = configuration.get().getAvailableSymbolTypes();
        }

        // Get the set of core types for the concept models, and if those are not redefined
        // for this particular case we just use the absolutely core types (all).
        Set<String> availableConceptCoreTypes = configuration.get()
                .getAvailableSymbolTypes("CONCEPT_MODEL");
        if (availableConceptCoreTypes == null) {
            availableConceptCoreTypes = configuration.get().getAvailableSymbolTypes();
        }

        // A model type that is not enabled gets no core types.
        Set<String> availableModelTypes = configuration.get().getAvailableModelTypes();

        // Sets, so each core type is recorded once per model even if the core extension lists it
        // twice.
        Collection<SymbolType> infoCoreTypes = new HashSet<SymbolType>();
        Collection<SymbolType> conceptCoreTypes = new HashSet<SymbolType>();

        // Assign the configured core types to the families
        for (SymbolType type : coreModels.get().getSymbolTypes()) {
            // A type enabled for both models reaches addSymbolType twice, but the family ignores
            // the duplicate and stores it once.
            if (availableModelTypes.contains("INFORMATION_MODEL") && availableInfoCoreTypes.contains(type.getID())) {
                family.addSymbolType(type);
                infoCoreTypes.add(type);
            }
            if (availableModelTypes.contains("CONCEPT_MODEL") && availableConceptCoreTypes.contains(type.getID())) {
                family.addSymbolType(type);
                conceptCoreTypes.add(type);
            }
        }

        // Each model gets its own subset of core types, and a type may be in both.
        modelingRules.get().setInfoCoreSymbols(infoCoreTypes);
        modelingRules.get().setConceptCoreSymbols(conceptCoreTypes);
    }

    /**
     * Defines the information modeling family.
     */
    private class Family implements ModelFamily {

        /**
         * Separate from the outer fields of the same names: these also collect the core types
         * added by addCoreTypes.
         */
        private final List<EdgeType> edgeTypes = new ArrayList<EdgeType>();
        private final List<SymbolType> symbolTypes = new ArrayList<SymbolType>();
        private final InfoModelingExtension ext;
        private final String FAMILY_ID = "INFO_MODELS";

        public Family(InfoModelingExtension ext) {
            this.ext = ext;
        }

        @Override
        public String getID() {
            return FAMILY_ID;
        }

        @Override
        public ModelExtension definedBy() {
            return InfoModelingExtension.this;
        }

        @Override
        public String getName() {
            return Babel.getInstance().getString("InfoModelingExtension.familyName");
        }

        @Override
        public String getName(Locale locale) {
            return Babel.getInstance().getString(
                    "InfoModelingExtension.familyName", locale);
        }

        @Override
        public boolean addEdgeType(EdgeType edgeType) {
            // Null and already-present types are rejected with false; presence is decided by the
            // types' equals.
            if (!edgeTypes.contains(edgeType) && edgeType != null) {
                edgeTypes.add(edgeType);
                return true;
            }
            return false;
        }

        @Override
        public boolean addSymbolType(SymbolType symbolType) {
            if (!symbolTypes.contains(symbolType) && symbolType != null) {
                symbolTypes.add(symbolType);
                return true;
            }
            return false;
        }

        @Override
        public List<EdgeType> getEdgeTypes() {
            return Collections.unmodifiableList(edgeTypes);
        }

        @Override
        public List<SymbolType> getSymbolTypes() {
            return Collections.unmodifiableList(symbolTypes);
        }

        @Override
        public boolean removeEdgeType(EdgeType edgeType) {
            return edgeTypes.remove(edgeType);
        }

        @Override
        public boolean removeSymbolType(SymbolType symbolType) {
            return symbolTypes.remove(symbolType);
        }

        @Override
        public boolean addModelType(ModelType modelType) {
            return false;
        }

        @Override
        public boolean removeModelType(ModelType modelType) {
            return false;
        }

        @Override
        public List<ModelType> getModelTypes() {
            // Reads the outer list at call time; addModelType and removeModelType never change it.
            return new ArrayList<ModelType>(ext.modelTypes);
        }

        @Override
        public int hashCode() {
            // A constant hash stays consistent with equals, which compares only the family ID.
            return 7;
        }

        @Override
        public boolean equals(Object obj) {
            // Any ModelFamily whose ID is INFO_MODELS counts as equal, including instances of
            // other classes.
            return (obj instanceof ModelFamily)
                    && ((ModelFamily) obj).getID().equals(FAMILY_ID);
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashing consistent with the UUID-based equals.
        return 7;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ModelExtension)
                && ((ModelExtension) obj).getUUID().equals(getUUID());
    }

    @Override
    public String toString() {
        return getName();
    }
}
