/*
 * Report field that chooses which workflow details (version, approval date, approvers and so on)
 * are shown, in what order and under what labels. The list of WorkflowInfoSetting objects carries
 * both the order and each entry's state. saveSettings writes the enabled IDs in list order, plus
 * one translation setting for each renamed entry. loadSetting rebuilds the order from the saved
 * IDs and applies the renames. VersionEditor is returned as the custom editor.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.VersionEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RevisionField extends ReportField {

	/**
	 * Starts with seven entries in a fixed order with the first three enabled; the order of this
	 * list is the display order.
	 */
	private final List<WorkflowInfoSetting> workflowInfo = new ArrayList<>();
	
	public RevisionField() {
		super("revision");
		workflowInfo.add(new WorkflowInfoSetting("version", 0, true));
		workflowInfo.add(new WorkflowInfoSetting("approved-date", 1, true));
		workflowInfo.add(new WorkflowInfoSetting("approved-by", 2, true));
		workflowInfo.add(new WorkflowInfoSetting("approved-message", 3, false));
		workflowInfo.add(new WorkflowInfoSetting("maintainers", 4, false));
		workflowInfo.add(new WorkflowInfoSetting("reviewers", 5, false));
		workflowInfo.add(new WorkflowInfoSetting("approvers", 6, false));
	}
	
	/**
	 * Returns a new list that holds the same setting objects, so changing a flag or name on a
	 * returned item changes this field.
	 */
	public List<WorkflowInfoSetting> getWorkflowInfo(){		
		return new ArrayList<>( workflowInfo);
	}
	
	/**
	 * Replaces the contents but keeps the same list object.
	 */
	public void setWorkflowInfo( List<WorkflowInfoSetting> info) {
		workflowInfo.clear();
		workflowInfo.addAll( info);
	}
	
	@Override
	ReportField copyImpl() {
		RevisionField copy = new RevisionField();
		// Each setting goes through the copy constructor, so the copy's flags and names are
		// independent of this field's.
		copy.setWorkflowInfo( 
				getWorkflowInfo().stream()
					.map( wf -> new WorkflowInfoSetting( wf))
					.collect( Collectors.toList()));
		return copy;
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString( "RevisionField.description");
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon( URLS.createURL("icon:t16/clock.png"));
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString( "RevisionField.title");
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept( this);
	}
	
	@Override
	protected void saveSettings(Document doc, Element settingsElement) {
		Element e = doc.createElement("setting");
		e.setAttribute("name", "workflowInfo");
		// Only enabled IDs are written, in list order: the defaults give
		// "version:approved-date:approved-by". Disabled entries are not written, so their order
		// among themselves comes from the current list on load.
		e.setTextContent( workflowInfo.stream()
				.filter( WorkflowInfoSetting::isEnabled)
				.map( WorkflowInfoSetting::getId)
				.collect( Collectors.joining( ":")));
		settingsElement.appendChild(e);
		// Only renamed entries are written, each as its own setting that carries the ID in an "id"
		// attribute.
		workflowInfo.stream()
			.filter( WorkflowInfoSetting::isTranslated)
			.forEach( wf -> {
				Element tr = doc.createElement("setting");
				tr.setAttribute("name", "workflowTranslation");
				tr.setAttribute("id", wf.getId());
				tr.setTextContent( wf.getName());
				settingsElement.appendChild(tr);
			});
	}

	@Override
	protected void loadSetting(Element settingElement) {
		if( "workflowInfo".equals( settingElement.getAttribute("name"))) {
			List<WorkflowInfoSetting> newList = new ArrayList<>();
			// Empty pieces are dropped, so empty text gives no names and every entry ends up
			// disabled.
			List<String> names = Arrays.asList( settingElement.getTextContent().split( ":")).stream()
					.filter( s -> !s.trim().isEmpty())
					.collect( Collectors.toList());
			// Every entry is disabled first, so only the listed IDs end up enabled.
			workflowInfo.forEach( wf -> wf.setEnabled( false));
			// IDs with no matching setting are skipped. Example: "reviewers:version" gives
			// reviewers, version, approved-date, approved-by, approved-message, maintainers,
			// approvers, with only the first two enabled.
			names.forEach( n -> setting( n).ifPresent( wf -> {
				newList.add(wf);
				wf.setEnabled(true);
			}));
			// The remaining entries are appended in their current order, so no entry is dropped
			// from the list.
			workflowInfo.stream()
				.filter( wf -> !newList.contains(wf))
				.forEach( newList::add);
			setWorkflowInfo( newList);
		}
		else if( "workflowTranslation".equals( settingElement.getAttribute("name"))) {
			// Looks the setting up by ID in the current list, so the rename applies whether it
			// comes before or after the workflowInfo setting in the document; unknown IDs are
			// ignored.
			String id = settingElement.getAttribute("id");
			workflowInfo.stream()
				.filter( wf -> wf.getId().equals(id))
				.findAny().ifPresent( wf -> wf.setName( settingElement.getTextContent()));
		}
	}

	/**
	 * Returns the entry whose ID equals name, or an empty Optional if none matches.
	 */
	private Optional<WorkflowInfoSetting> setting( String name) {
		return workflowInfo.stream()
			.filter( wf -> wf.getId().equals(name))
			.findAny();
	}

	@Override
	public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
		return new VersionEditor();
	}
	
	/**
	 * One workflow detail: a fixed ID, a display name, an enabled flag, and a translated flag that
	 * is true when the name differs from the localized default.
	 */
	public static class WorkflowInfoSetting {
		private final String id;
		private String name;
		private boolean enabled = true;
		private boolean translated = false;
		
		/**
		 * The name starts as the localized default, so translated starts false.
		 */
		public WorkflowInfoSetting( String id, int order, boolean enabled) {
			this.id = id;
			this.enabled = enabled;
			this.name = getPresentableName( id);
		}
		
		public WorkflowInfoSetting( WorkflowInfoSetting copyFrom) {
			this.id = copyFrom.id;
			this.enabled = copyFrom.enabled;
			this.name = copyFrom.name;
			this.translated = copyFrom.translated;
		}
		
		public String getId() {
			return this.id;
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * translated is recomputed on every rename, so setting the name back to the default text
		 * clears it and saveSettings no longer writes the name.
		 */
		public void setName( String name) {
			this.name = name;
			this.translated = !name.equals( getPresentableName(id));
		}
		
		public boolean isEnabled() {
			return this.enabled;
		}
		
		public void setEnabled( boolean enabled) {
			this.enabled = enabled;
		}
		
		public boolean isTranslated() {
			return this.translated;
		}
		
		/**
		 * An ID not listed below gets an empty name.
		 */
		private String getPresentableName( String id) {
			switch( id) {
				case "version":
					return Babel.getInstance().getString(  "VersionEditor.version");
				case "approved-date":
					return Babel.getInstance().getString(  "VersionEditor.approvedDate");
				case "approved-by":
					return Babel.getInstance().getString(  "VersionEditor.approvedBy");
				case "approved-message":
					return Babel.getInstance().getString(  "VersionEditor.approvedMessage");
				case "maintainers":
					return Babel.getInstance().getString(  "VersionEditor.maintainers");
				case "reviewers":
					return Babel.getInstance().getString(  "VersionEditor.reviewers");
				case "approvers":
					return Babel.getInstance().getString(  "VersionEditor.approvers");
			}
			return "";
		}
	}
}
