package se.pelrabex.core.diagrams;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;

/**
 * Factory used for {@code MethodSupport} objects for the core model types.
 * <ul>
 * <li>Each model type has exactly one constellation of stated
 * preferences.</li>
 * <li>The edges created using {@code MethodSupport} should be in conjunction
 * with recommendations by the model extension, i.e. the user may have
 * prohibited the creation of some type of edge between some two symbol types,
 * thus "overriding" the method support.</li>
 * </ul>
 *
 */
public class CoreMethodSupportFactory {

    /**
     * One support per model type, built on first request and reused for the lifetime of this
     * factory.
     */
    private final Map<ModelType, CoreMethodSupport> methodSupportsByModelType = new HashMap<>();

    private final RepositoryConfiguration config;
    private final ModelExtension ext;

    /**
     * Create a method support that uses edges between symbol types
     * according to user preference.
     *
     * @param configuration the repository configuration
     * @param coreExtension the core extension
     */
    public CoreMethodSupportFactory(RepositoryConfiguration configuration, ModelExtension coreExtension) {
        this.config = configuration;
        this.ext = coreExtension;
    }

    public MethodSupport createSupport(MTCompleteModel model) {
        ModelType modelType = model.getType();
        CoreMethodSupport support = methodSupportsByModelType.get(modelType);
        if (support == null) {
            support = new CoreMethodSupport(config, ext, modelType);
            methodSupportsByModelType.put(modelType, support);
        }
        return support;
    }

    private static class CoreMethodSupport implements MethodSupport {

        /**
         * Source symbol type → direction → preferred outputs that survive the model extension
         * filter.
         */
        final private Map<SymbolType, Map<Direction,List<PreferredOutput>>> rules = new HashMap<>();

        private final Insets distance;

        /**
         * Create a {@code MethodSupport} that matches the given {@code
         * RepositoryConfiguration} for the provided {@code ModelType} with the
         * given model extension as delegate.
         *
         * @param config the repository configuration
         * @param ext the core extension object
         * @param modelType the model type to apply to
         */
        public CoreMethodSupport(RepositoryConfiguration config, ModelExtension ext, ModelType modelType) {
            for (SymbolType sourceType: ext.getSymbolTypes()) {
                Map<Direction,List<PreferredOutput>> directionToPref = new HashMap<>();
                rules.put(sourceType, directionToPref);
                for (Direction direction: Direction.values()) {
                    List<PreferredOutput> prefList = new ArrayList<>();
                    // The unmodifiable wrapper is a view of prefList, so the additions below stay
                    // visible while callers cannot modify the list.
                    directionToPref.put(direction, Collections.unmodifiableList(prefList));
                    for (PreferredOutput pref: config.getMethodSupport(modelType, sourceType, direction)) {
                        // A reverse preference describes an edge from the target back to the
                        // source. The extension check must therefore use the edge's actual
                        // direction.
                        SymbolType from = pref.isReverse() ? pref.getTargetSymbolType() : sourceType;
                        SymbolType to = pref.isReverse() ? sourceType : pref.getTargetSymbolType();
                        if (isAllowedByModelExtension(ext, from, pref.getEdgeType(), to)) {
                            prefList.add(pref);
                        }
                    }
                }
            }
            // The gap is captured once; later configuration changes are not seen by this support.
            this.distance = config.getMethodSupportGap();
        }

        /* if user has made no explicit selection, we return true */
        private static boolean isAllowedByModelExtension(ModelExtension ext,
                    SymbolType fromType, EdgeType edgeType, SymbolType toType) {
            // Only pairs the user has forced are restricted; then the edge type must be among the
            // recommendations.
            if (ext.isEdgeRecommendationsForced(fromType, toType)) {
                return ext.getEdgeRecommendations(fromType, toType).contains(edgeType);
            } else {
                return true;
            }
        }

        @Override
        public Insets getDistanceToNewSymbol() {
            return distance;
        }

        @Override
        public List<PreferredOutput> getPreferredOutputs(SymbolType source, Direction direction) {
            // Source types that were not in the extension when this support was built yield an
            // empty list, never null.
            Map<Direction,List<PreferredOutput>> map = rules.get(source);
            if (map == null) {
                return Collections.emptyList();
            }
            List<PreferredOutput> list = map.get(direction);
            if (list == null) {
                return Collections.emptyList();
            }
            return list;
        }

    }
}
