/*
 * Lists the business objects at which a model's main flow starts or ends. The two nested
 * subclasses differ only in id, heading key and whether getStartsWith or getEndsWith supplies the
 * matches. getOutput sorts the matches by title and emits a heading and a list, or the shared
 * immutable empty list when the data is not a model or nothing matches. Main-line vertices are the
 * included ACTIVITY and PROCESS vertices, and every vertex and edge walked passes through the base
 * class's layer filter.
 */
package se.pelrabex.mt.report.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportList;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

public abstract class EndpointField extends AbstractReportField {

    public static class StartsWith extends EndpointField {

        public StartsWith(ReportSettings profile, JsonData settings) {
            super(profile, settings);
        }

        @Override
        public String getId() {
            return "startsWith";
        }

        @Override
        Collection<RestObject> getMatches(RestModel model) {
            return getStartsWith(model);
        }

        @Override
        String getHeading() {
            return context().getTranslation("report.startsWith.title");
        }
    }

    public static class EndsWith extends EndpointField {

        public EndsWith(ReportSettings profile, JsonData settings) {
            super(profile, settings);
        }

        @Override
        public String getId() {
            return "endsWith";
        }

        @Override
        Collection<RestObject> getMatches(RestModel model) {
            return getEndsWith(model);
        }

        @Override
        String getHeading() {
            return context().getTranslation("report.endsWith.title");
        }
    }

    /**
     * Supplies the localized heading text for the chosen endpoint kind.
     */
    abstract String getHeading();

    /**
     * Returns the endpoint business objects of the model that getOutput then sorts and lists.
     */
    abstract Collection<RestObject> getMatches(RestModel model);

    private final boolean showHeading;

    public EndpointField(ReportSettings profile, JsonData settings) {
        super(profile, settings);

        showHeading = settings.getBoolean("showHeading", true);
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        if (data instanceof RestModel) {
            List<RestObject> endpoints = getMatches(((RestModel) data)).stream()
                    .sorted((a, b) -> getTitle(a).compareToIgnoreCase(getTitle(b)))
                    .collect(Collectors.toList());
            if (!endpoints.isEmpty()) {
                List<ReportOutput> output = super.getOutput(data);
                if (showHeading) {
                    output.add(new ReportHeading(getHeading(),
                            getLevel(getFieldSettings(), 3)));
                }
                output.add(new ReportList(endpoints.stream()
                        .map(this::getTitle).collect(Collectors.toList())));
                return output;
            }
        }
        return Collections.EMPTY_LIST;
    }

    private List<RestVertex> getMainLine(RestModel model) {
        // The main line consists of the vertices that pass the layer filter and whose object type
        // is ACTIVITY or PROCESS.
        return model.getVertices().stream()
                .filter(this::isIncluded)
                .filter(v -> Arrays.asList(new String[]{"ACTIVITY", "PROCESS"}).contains(v.getObject().getObjectType()))
                .collect(Collectors.toList());
    }

    /**
     * Follows included input edges back to their source vertices; a null edgeType or fromType
     * accepts any type.
     */
    private List<RestVertex> getIncoming(String fromType, RestVertex toVertex, String edgeType) {
        return toVertex.getInputs().stream()
                .filter(this::isIncluded)
                .filter(e -> edgeType == null || edgeType.equals(e.getEdgeType()))
                .map(RestEdge::getFrom)
                .filter(v -> fromType == null || fromType.equals(v.getObject().getObjectType()))
                .collect(Collectors.toList());
    }

    /**
     * Follows included output edges to their target vertices; a null edgeType or toType accepts
     * any type.
     */
    private List<RestVertex> getOutgoing(String toType, RestVertex fromVertex, String edgeType) {
        return fromVertex.getOutputs().stream()
                .filter(this::isIncluded)
                .filter(e -> edgeType == null || edgeType.equals(e.getEdgeType()))
                .map(RestEdge::getTo)
                .filter(v -> toType == null || toType.equals(v.getObject().getObjectType()))
                .collect(Collectors.toList());
    }

    /**
     * A business object that flows into a main-line vertex counts as a start when no included FLOW
     * edge enters it. If Order flows into Check and nothing flows into Order, Order is a start; a
     * FLOW into Order excludes it. The HashSet keeps an object that feeds several main-line
     * vertices only once.
     */
    Collection<RestObject> getStartsWith(RestModel model) {
        Set<RestObject> result = new HashSet<>();

        for (RestVertex vertex : getMainLine(model)) {
            List<RestVertex> incoming = getIncoming("BUSINESS_OBJECT", vertex, "FLOW");
            for (RestVertex in : incoming) {
                boolean hasNoFlowsIntoIt = true;
                // Only included edges count, so a flow coming from a filtered-out layer does not
                // stop the object from being a start.
                for (RestEdge edgeToIn : in.getInputs()) {
                    if (isIncluded(edgeToIn)) {
                        if ("FLOW".equals(edgeToIn.getEdgeType())) {
                            hasNoFlowsIntoIt = false;
                            break;
                        }
                    }
                }
                if (hasNoFlowsIntoIt) {
                    result.add(in.getObject());
                }
            }
        }

        return result;
    }

    /**
     * Mirror of getStartsWith for outgoing flows. Results are collected in a list, and an object
     * fed by several main-line vertices is added only once.
     */
    List<RestObject> getEndsWith(RestModel model) {
        List<RestObject> result = new ArrayList<>();

        for (RestVertex vertex : getMainLine(model)) {
            List<RestVertex> outgoing = getOutgoing("BUSINESS_OBJECT", vertex, "FLOW");
            for (RestVertex out : outgoing) {
                boolean hasNoFlowsOut = true;
                for (RestEdge edgeToOut : out.getOutputs()) {
                    if (isIncluded(edgeToOut)) {
                        if ("FLOW".equals(edgeToOut.getEdgeType())) {
                            hasNoFlowsOut = false;
                            break;
                        }
                    }
                }
                // The contains check keeps duplicates out; the order of this list does not matter
                // to getOutput, which sorts it.
                if (hasNoFlowsOut && !result.contains(out.getObject())) {
                    result.add(out.getObject());
                }
            }
        }

        return result;
    }
}
