/*
 * Works out which edge types may join two symbol types in a model type, and sorts them into
 * available, recommended and non-recommended lists plus a default. The constructor does all the
 * work once: it checks each candidate edge type against every modeling rule that applies to the
 * model type, then against the extension's recommendations for the from/to pair. The getters only
 * return read-only views of the lists it built, so a new pair or rule set needs a new instance.
 */
package se.pelrabex.swimlane.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;

public class RelationHelper {

    private final List<EdgeType> available = new ArrayList<>();
    private final List<EdgeType> recommended = new ArrayList<>();
    private final List<EdgeType> nonRecommended = new ArrayList<>();
    /**
     * Set only from the first recommendation, so it can be a type that the rules reject and that
     * is missing from the available list; null when there are no recommendations.
     */
    private EdgeType defaultRelation;


    /**
     * Sets drop duplicates in edgeTypes. Example: candidates A, B, C, recommendation B, a rule
     * rejects C; forced gives available [B], recommended [B], nonRecommended []; not forced gives
     * available [A, B] and nonRecommended [A].
     */
    public RelationHelper(List<EdgeType> edgeTypes, Collection<ModelingRules> rules, ModelType modelType, SymbolType from, SymbolType to) {
        Set<EdgeType> acceptedSet = new HashSet<>();
        Set<EdgeType> unacceptedSet = new HashSet<>();
        Set<EdgeType> recommendedSet = new HashSet<>();
        Set<EdgeType> nonRecommendedSet = new HashSet<>();
        List<? extends EdgeType> recommendations = modelType.definedBy().getEdgeRecommendations(from, to);
        if (!recommendations.isEmpty() && defaultRelation == null) {
            defaultRelation = recommendations.get(0);
        }
        // When forced, an accepted type that is not recommended is treated as rejected instead of
        // non-recommended.
        boolean forced = modelType.definedBy().isEdgeRecommendationsForced(from, to);
        for (EdgeType type : edgeTypes) {
            boolean accepted = true;
            for (ModelingRules r : rules) {
                // A single failing rule rejects the type; rules whose applyTo is false for this
                // model type are skipped.
                if (r.applyTo(modelType) && !r.acceptRelation(modelType, type).isOk()) {
                    accepted = false;
                }
            }
            if (accepted) {
                acceptedSet.add(type);
                if (recommendations.contains(type)) {
                    recommendedSet.add(type);
                } else {
                    if (!forced) {
                        nonRecommendedSet.add(type);
                    } else {
                        unacceptedSet.add(type);
                    }
                }
            } else {
                unacceptedSet.add(type);
            }
        }
        // Takes the forced, non-recommended types out of the available set, since they were added
        // to both sets above.
        acceptedSet.removeAll(unacceptedSet);
        recommendedSet.removeAll(unacceptedSet);
        nonRecommendedSet.removeAll(unacceptedSet);
        nonRecommendedSet.removeAll(recommendedSet);
        available.addAll(acceptedSet);
        recommended.addAll(recommendedSet);
        nonRecommended.addAll(nonRecommendedSet);

        // Sorting by name without case gives a stable order for display, which the hash sets alone
        // do not.
        Comparator<EdgeType> comp = (EdgeType o1, EdgeType o2) -> o1.getName().compareToIgnoreCase(o2.getName());

        Collections.sort(available, comp);
        Collections.sort(recommended, comp);
        Collections.sort(nonRecommended, comp);
    }

    public List<EdgeType> getAvailableRelations() {
        return Collections.unmodifiableList(available);
    }

    public List<EdgeType> getRecommendedRelations() {
        return Collections.unmodifiableList(recommended);
    }

    public List<EdgeType> getNonRecommendedRelations() {
        return Collections.unmodifiableList(nonRecommended);
    }

    public EdgeType getDefaultRelation() {
        return defaultRelation;
    }
}
