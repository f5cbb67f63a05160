/*
 * Narrows a model query to the chosen workflow states, using ValueSelectionFilter for the popup
 * and the editor text. The choices are all WorkflowState constants in declaration order, each
 * shown with a localized label and a small icon that the state names itself.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Narrows models to the chosen workflow states. Offered only when revisions are enabled.
 */
public class WorkflowStateFilter extends ValueSelectionFilter<WorkflowState> {

    public WorkflowStateFilter(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("WorkflowStateFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("WorkflowStateFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/workflow.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Both must hold: revisions enabled and a MODEL result type; an empty result type gives
        // false.
        return getContext().getConfiguration().isRevisionsEnabled()
                && getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.MODEL).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithWorkflowStates();
    }

    @Override
    List<WorkflowState> loadValues() {
        // Every constant in declaration order; ValueSelectionFilter merges it into a new list, so
        // nothing is ever added to this fixed-size list.
        return Arrays.asList(WorkflowState.values());
    }

    @Override
    String getValueName(WorkflowState state) {
        // The label keys do not follow the constant names (EDITABLE reads
        // WorkflowState.maintenance and UNDER_REVISION reads WorkflowState.rejected), so each
        // state is mapped one by one.
        switch (state) {
            case DRAFT:
                return Babel.getInstance().getString("WorkflowState.draft");
            case NEW:
                return Babel.getInstance().getString("WorkflowState.new");
            case EDITABLE:
                return Babel.getInstance().getString("WorkflowState.maintenance");
            case UNDER_REVIEW:
                return Babel.getInstance().getString("WorkflowState.underReview");
            case UNDER_APPROVAL:
                return Babel.getInstance().getString("WorkflowState.underApproval");
            case UNDER_REVISION:
                return Babel.getInstance().getString("WorkflowState.rejected");
            case APPROVED:
                return Babel.getInstance().getString("WorkflowState.approved");
            case ARCHIVED:
                return Babel.getInstance().getString("WorkflowState.archived");
            default:
                // A constant with no case here shows its raw name instead of a label.
                return state.name();
        }
    }

    @Override
    Icon getValueIcon(WorkflowState state) {
        // The state supplies the file name, placed under icon:t16/.
        return new HiDpiIcon(URLS.createURL("icon:t16/" + state.getSmallIconName()));
    }

    @Override
    List<WorkflowState> readSelection(MTQuery query) {
        return query.getState().getWorkflowStates();
    }

    @Override
    MTQuery applySelection(MTQuery query, List<WorkflowState> states) {
        // Goes through models(); states is never empty here.
        return query.models().withWorkflowStates(states.toArray(new WorkflowState[0]));
    }
}
