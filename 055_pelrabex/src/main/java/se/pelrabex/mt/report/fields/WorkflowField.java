/*
 * Turns a model's workflow data into report output: the constructor reads a heading flag and an
 * ordered list of value ids from the field settings, and getOutput walks those ids in order,
 * adding one paragraph for each id that yields both a translated title and a value. Only RestModel
 * data is handled. The approval values all come from one approvedVersion entry of the revision
 * log, and user lists are joined by usersToValue.
 */
package se.pelrabex.mt.report.fields;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestRevisionEntry;
import se.pelrabex.extensions.content.RestUser;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * Field for displaying workflow states (versions, reviewers, maintainers)
 *
 */
public class WorkflowField extends AbstractReportField {
	private final boolean showHeading;
	private final List<String> values;

	public WorkflowField(final ReportSettings profile, final JsonData settings) {
		super(profile, settings);
		// Defaults to true when the setting is absent.
		showHeading = settings.getBoolean("showHeading", true);
		values = settings.getList("values");
	}

	public String getId() {
		return "workflow";
	}

	@Override
	public List<ReportOutput> getOutput(final RestData data) {
		List<ReportOutput> output = super.getOutput(data);
		// A one-element array, because the lambda below cannot assign a plain local variable.
		boolean[] added = {false};
		if (data instanceof RestModel) {
			final RestModel model = (RestModel)data;
			// Any one entry typed approvedVersion; when there is none, approved, approvedBy and
			// approvalMessage give null and are skipped.
			final Optional<RestRevisionEntry> approveEntry = model.getRevisionLog().stream().filter(e->"approvedVersion".equals(e.getType())).findAny();
			if (showHeading) {
				output.add(new ReportHeading(context().getTranslation("workflow.title"), getLevel(getFieldSettings(), 3)));
			}
			values.forEach(id->{
				String title = null;
				String value = null;
				switch (id) {
				case "version":
					title = context().getTranslation("workflow.version");
					value = ""+model.getRevision();
					break;
				case "approved":
					title = context().getTranslation("workflow.approved");
					value = approveEntry.map(e->new SimpleDateFormat().format(e.getTime())).orElse(null);
					break;
				case "approvedBy":
					title = context().getTranslation("workflow.approvedBy");
					value = approveEntry.map(e->e.getUser().getFullName()).orElse(null);
					break;
				case "approvalMessage":
					title = context().getTranslation("workflow.approvalMessage");
					value = approveEntry.map(e->e.getMessage()).orElse(null);
					break;
				case "maintainers"	: title = context().getTranslation("workflow.maintainers");	value = usersToValue(model.getMaintainers()); break;
				case "reviewers"	: title = context().getTranslation("workflow.reviewers");		value = usersToValue(model.getReviewers()); break;
				case "approvers"	: title = context().getTranslation("workflow.approvers");		value = usersToValue(model.getApprovers()); break;
				}
				// An id the switch does not match leaves title null, and absent approval data or
				// an empty user list leaves value null, so either case adds nothing.
				if (title != null && value != null) {
					added[0] = true;
					output.add(new ReportParagraph(title + value));
				}
			});
		}
		// When no paragraph was added, the empty list is returned, so the heading and whatever the
		// superclass produced are dropped as well.
		return added[0] ? output : Collections.EMPTY_LIST;
	}

	/**
	 * Returns null for an empty list so the caller skips that row; otherwise gives full names in
	 * list order, e.g. two users become "A, B".
	 */
	private String usersToValue(final List<RestUser> users) {
		if (users.isEmpty()) {
			return null;
		}
		return users.stream().map(RestUser::getFullName).collect(Collectors.joining(", "));
	}
}
