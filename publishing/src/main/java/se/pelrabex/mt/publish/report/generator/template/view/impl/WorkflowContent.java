package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.settings.fields.RevisionField;
import se.pelrabex.mt.publish.report.settings.fields.RevisionField.WorkflowInfoSetting;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Builds the views of a revision field: one entry for each enabled workflow detail of the model,
 * in the field's order, named by the detail's display name.
 */
public class WorkflowContent {

    /**
     * @param compact true for a header, where each detail becomes one "name: value" line; false
     *        for the model body, where the details become one table of names and values
     */
    public List<IView> createContent(RevisionField field, MTCompleteModel model, boolean compact) {
        MTRevisionLogEntry approval = findApproval(model);
        List<IView> result = new ArrayList<>();
        TableView table = new TableView(true);
        for (WorkflowInfoSetting info : field.getWorkflowInfo()) {
            if (!info.isEnabled()) {
                continue;
            }
            String value = getValue(info.getId(), model, approval);
            if (compact) {
                result.add(new TextView(info.getName() + ": " + value));
            } else {
                TableRowView row = new TableRowView();
                TableCellView name = new TableCellView();
                name.addContent(new BlockView(new TextView(info.getName())));
                TableCellView cell = new TableCellView();
                cell.addContent(new BlockView(new TextView(value)));
                row.addCell(name);
                row.addCell(cell);
                table.addRow(row);
            }
        }
        if (!compact && table.getRows() > 0) {
            result.add(table);
        }
        return result;
    }

    /**
     * The latest log entry that locked the model's current revision; null when the revision is
     * not locked.
     */
    private MTRevisionLogEntry findApproval(MTCompleteModel model) {
        int revision = model.getRevision().getRevision();
        MTRevisionLogEntry approval = null;
        for (MTRevisionLogEntry entry : model.getRevisionLog()) {
            if (entry.isLockedRevision() && entry.getRevisionNumber() == revision
                    && (approval == null || entry.getTimestamp().after(approval.getTimestamp()))) {
                approval = entry;
            }
        }
        return approval;
    }

    private String getValue(String id, MTCompleteModel model, MTRevisionLogEntry approval) {
        switch (id) {
            case "version":
                return Integer.toString(model.getRevision().getRevision());
            case "approved-date":
                return approval != null ? StringUtil.dateTime(approval.getTimestamp()) : "";
            case "approved-by":
                return approval != null && approval.getUser() != null ? approval.getUser().getFullName() : "";
            case "approved-message":
                return approval != null ? Objects.toString(approval.getMessage(), "") : "";
            case "maintainers":
                return names(model.getMaintainers());
            case "reviewers":
                return names(model.getReviewers());
            case "approvers":
                return names(model.getApprovers());
            default:
                return "";
        }
    }

    private static String names(Collection<MTUserHeader> users) {
        return users.stream()
                .map(MTUserHeader::getFullName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.joining(", "));
    }
}
