/*
 * Answers which symbols and edge types a modeler may add next to a BPMN symbol, keyed by the
 * source symbol's type ID and the direction on the canvas. The constructor indexes the symbol and
 * edge types of the two given extensions by ID. The direction tables in event, activity and
 * gateway name targets by ID, createOutput resolves them through those indexes, and filterResult
 * drops any pair that could not be resolved. The lookup maps are filled once and only read
 * afterwards.
 */
package se.pelrabex.bpmn.laf;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;

/**
 * Bpmn extension method support.
 */
public class BpmnMethodSupport implements MethodSupport {

    /**
     * Filled from the bpmn extension first and then the core extension; on a duplicate ID the core
     * type, written later, replaces the bpmn one.
     */
    private final Map<String, SymbolType> symbolTypes = new HashMap<>();
    private final Map<String, EdgeType> relationTypes = new HashMap<>();

    /**
     * Created new instance with bpmn and core extensions.
     * 
     * @param bpmnExtension
     *     the bpmn extension
     * @param coreExtension
     *     the core extension
     */
    public BpmnMethodSupport(ModelExtension bpmnExtension, ModelExtension coreExtension) {
        Stream.concat(bpmnExtension.getSymbolTypes().stream(), coreExtension.getSymbolTypes().stream())
                .forEach(type -> symbolTypes.put(type.getID(), type));
        Stream.concat(bpmnExtension.getEdgeTypes().stream(), coreExtension.getEdgeTypes().stream())
                .forEach(type -> relationTypes.put(type.getID(), type));
    }

    @Override
    public Insets getDistanceToNewSymbol() {
        // Same 30-pixel gap on all four sides.
        return new Insets(30, 30, 30, 30);
    }

    @Override
    public List<PreferredOutput> getPreferredOutputs(SymbolType source, Direction direction) {
        // PROCESS and ACTIVITY share one table, and BUSINESS_OBJECT uses the event table.
        switch (source.getID()) {
        case "BUSINESS_OBJECT":
            return filterResult(event(direction));
        case "PROCESS":
        case "ACTIVITY":
            return filterResult(activity(direction));
        case "DECISION":
            return filterResult(gateway(direction));
        default:
            // Any other symbol type offers only a note above it, joined by an association; other
            // directions get an empty list.
            if (direction == Direction.TOP) {
                return filterResult(Arrays.asList(createOutput("NOTE",
                        "BPMN_ASSOCIATION", true)));
            }
            return new ArrayList<>();
        }
    }

    /**
     * In all three tables a LEFT entry is marked reverse, with the new symbol feeding the source,
     * and a RIGHT entry is not, with the source feeding the new symbol; TOP and BOTTOM
     * associations are marked reverse.
     */
    private List<PreferredOutput> event(Direction direction) {
        switch (direction) {
        case LEFT:
            return Arrays.asList(createOutput("PROCESS",
                    "BPMN_SEQUENCE_FLOW", true),
                    createOutput("ACTIVITY",
                            "BPMN_SEQUENCE_FLOW", true));
        case RIGHT:
            return Arrays.asList(createOutput("PROCESS",
                    "BPMN_SEQUENCE_FLOW", false),
                    createOutput("ACTIVITY",
                            "BPMN_SEQUENCE_FLOW", false),
                    createOutput("DECISION",
                            "BPMN_SEQUENCE_FLOW", false));
        case TOP:
            return Arrays.asList(createOutput("NOTE",
                    "BPMN_ASSOCIATION", true));
        case BOTTOM:
            return Arrays.asList(createOutput("CORE_DOCUMENT",
                    "BPMN_ASSOCIATION", true));
        default:
        }
        // Reached by directions with no case, giving an empty list.
        return new ArrayList<>();
    }

    /**
     * Activities accept a gateway on the left but, unlike events, do not offer one on the right.
     */
    private List<PreferredOutput> activity(Direction direction) {
        switch (direction) {
        case LEFT:
            return Arrays.asList(createOutput("BUSINESS_OBJECT",
                    "BPMN_SEQUENCE_FLOW", true),
                    createOutput("ACTIVITY",
                            "BPMN_SEQUENCE_FLOW", true),
                    createOutput("PROCESS",
                            "BPMN_SEQUENCE_FLOW", true),
                    createOutput("DECISION",
                            "BPMN_SEQUENCE_FLOW", true));
        case RIGHT:
            return Arrays.asList(createOutput("BUSINESS_OBJECT",
                    "BPMN_SEQUENCE_FLOW", false),
                    createOutput("ACTIVITY",
                            "BPMN_SEQUENCE_FLOW", false),
                    createOutput("PROCESS",
                            "BPMN_SEQUENCE_FLOW", false));
        case TOP:
            return Arrays.asList(createOutput("NOTE",
                    "BPMN_ASSOCIATION", true));
        case BOTTOM:
            return Arrays.asList(createOutput("CORE_DOCUMENT",
                    "BPMN_ASSOCIATION", true));
        default:
        }
        return new ArrayList<>();
    }

    private List<PreferredOutput> gateway(Direction direction) {
        switch (direction) {
        // A gateway offers only an event feeding it from the left.
        case LEFT:
            return Arrays.asList(createOutput("BUSINESS_OBJECT",
                    "BPMN_SEQUENCE_FLOW", true));
        case RIGHT:
            return Arrays.asList(createOutput("PROCESS",
                    "BPMN_SEQUENCE_FLOW", false),
                    createOutput("ACTIVITY",
                            "BPMN_SEQUENCE_FLOW", false));
        case TOP:
            return Arrays.asList(createOutput("NOTE",
                    "BPMN_ASSOCIATION", true));
        case BOTTOM:
            // No suggestion below a gateway, so BOTTOM also ends with the empty list.
            break;
        default:
        }
        return new ArrayList<>();
    }

    private List<PreferredOutput> filterResult(List<PreferredOutput> result) {
        // createOutput returns null when an ID is missing from either map, so this removes those
        // entries and also turns the fixed-size Arrays.asList result into a new list.
        return result.stream().filter(item -> item != null).collect(Collectors.toList());
    }

    /**
     * Returns null unless both the target symbol type and the edge type are found; otherwise it
     * returns a fixed answer holding the resolved types and the reverse flag.
     */
    private PreferredOutput createOutput(String targetId, String relationId, boolean reverse) {
        SymbolType target = symbolTypes.get(targetId);
        EdgeType relation = relationTypes.get(relationId);

        if (target != null && relation != null) {
            return new PreferredOutput() {
                @Override
                public SymbolType getTargetSymbolType() {
                    return target;
                }

                @Override
                public EdgeType getEdgeType() {
                    return relation;
                }

                @Override
                public boolean isReverse() {
                    return reverse;
                }
            };
        }
        return null;
    }
}
