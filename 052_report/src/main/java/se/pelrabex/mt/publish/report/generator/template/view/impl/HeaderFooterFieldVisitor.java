/*
 * Turns report field settings into the small text views shown in a page header or footer, as a
 * visitor with one accept method per field type. Each instance writes to one of two targets: a
 * BlockView for ordinary fields, or a list that collects the views made for a RevisionField. Many
 * field types are not shown in headers and their accept methods do nothing. The rest build a
 * string made of an optional heading, a space, and then a value read from the model, the publish
 * start time, the document title or the field itself.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.fields.AllRelatedDocumentsField;
import se.pelrabex.mt.publish.report.settings.fields.BreaksDownField;
import se.pelrabex.mt.publish.report.settings.fields.DescriptionField;
import se.pelrabex.mt.publish.report.settings.fields.DocumentTitleField;
import se.pelrabex.mt.publish.report.settings.fields.DocumentsField;
import se.pelrabex.mt.publish.report.settings.fields.EndsWithField;
import se.pelrabex.mt.publish.report.settings.fields.ExtensionDocumentField;
import se.pelrabex.mt.publish.report.settings.fields.ExtensionImageField;
import se.pelrabex.mt.publish.report.settings.fields.LastModifiedByField;
import se.pelrabex.mt.publish.report.settings.fields.LastModifiedField;
import se.pelrabex.mt.publish.report.settings.fields.ListField;
import se.pelrabex.mt.publish.report.settings.fields.ModelContentsField;
import se.pelrabex.mt.publish.report.settings.fields.ModelCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.ModelImageField;
import se.pelrabex.mt.publish.report.settings.fields.OwnerField;
import se.pelrabex.mt.publish.report.settings.fields.PageNumberField;
import se.pelrabex.mt.publish.report.settings.fields.PropertiesField;
import se.pelrabex.mt.publish.report.settings.fields.PublishedDateField;
import se.pelrabex.mt.publish.report.settings.fields.RelationsField;
import se.pelrabex.mt.publish.report.settings.fields.ReportFieldVisitor;
import se.pelrabex.mt.publish.report.settings.fields.ResponsibleForField;
import se.pelrabex.mt.publish.report.settings.fields.RevisionField;
import se.pelrabex.mt.publish.report.settings.fields.StartsWithField;
import se.pelrabex.mt.publish.report.settings.fields.StaticTextField;
import se.pelrabex.mt.publish.report.settings.fields.SymbolCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.TitleField;
import se.pelrabex.mt.publish.report.settings.fields.TitleWithHeadingField;
import se.pelrabex.mt.publish.report.settings.fields.UsedInField;
import se.pelrabex.mt.publish.report.settings.fields.VertexExtensionField;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;
import se.pelrabex.mt.tools.text.StringUtil;

public class HeaderFooterFieldVisitor implements ReportFieldVisitor {
	/**
	 * Target for ordinary fields. It is null when the visitor was built for revision output, which
	 * makes addContent do nothing.
	 */
	private final BlockView content;
	/**
	 * Receives the views WorkflowContent makes for a RevisionField. It is null in BlockView mode,
	 * so revision fields are then skipped.
	 */
	private final List<IView> revisionContent;
	private final MTCompleteModel model;
	private final MTLanguage lang;
	/**
	 * PublishedDateField formats this value rather than the current time, so every field built
	 * from the same value shows the same moment.
	 */
	private final Date publishStarted;
	private final AttributeHelper attributeHelper;
	private final String documentTitle;
	/**
	 * Read only by getTitle, for the model prefix option of the functions layout.
	 */
	private final ReportSettings settings;

	/**
	 * Block mode: text fields add their views to the given view, and accept(RevisionField) does
	 * nothing.
	 */
	public HeaderFooterFieldVisitor(MTCompleteModel model, BlockView view, MTLanguage lang, Date publishStarted,
			AttributeHelper attr, String documentTitle, ReportSettings settings) {
		this.content = view;
		this.revisionContent = null;
		this.model = model;
		this.lang = lang;
		this.publishStarted = publishStarted;
		this.attributeHelper = attr;
		this.documentTitle = documentTitle;
		this.settings = settings;
	}

	/**
	 * Revision mode: only accept(RevisionField) produces output, appending to views. The caller
	 * owns the list and reads it after the visit.
	 */
	public HeaderFooterFieldVisitor(MTCompleteModel model, List<IView> views, MTLanguage lang, Date publishStarted,
			AttributeHelper attr, String documentTitle, ReportSettings settings) {
		this.content = null;
		this.revisionContent = views;
		this.model = model;
		this.lang = lang;
		this.publishStarted = publishStarted;
		this.attributeHelper = attr;
		this.documentTitle = documentTitle;
		this.settings = settings;
	}

	/**
	 * Shared guard for all text fields: in revision mode content is null and the view is dropped.
	 */
	private void addContent(IView view) {
		if (content != null) {
			content.addContent(view);
		}
	}

	/**
	 * Field types with an empty accept are not rendered in headers and footers, so visiting them
	 * adds nothing.
	 */
	@Override
	public void accept(AllRelatedDocumentsField field) throws Exception {
	}

	@Override
	public void accept(BreaksDownField field) throws Exception {
	}

	@Override
	public void accept(SymbolCustomRelationField field) throws Exception {
	}

	@Override
	public void accept(ModelCustomRelationField field) throws Exception {
	}

	/**
	 * Emits one text view for each non-empty model attribute whose type equals the configured
	 * description type. Two matching attributes give two views, and none gives nothing.
	 */
	@Override
	public void accept(DescriptionField field) throws Exception {
		for (MTAttribute attr : this.model.getAttributes(attribute -> !attribute.isEmpty())) {
			if (attr.getType().equals(field.getDescriptionType())) {
				StringBuilder builder = new StringBuilder();
				// The heading is either the attribute type's title in the current language or the
				// field's own heading text, followed by a single space.
				if (field.isShowHeading()) {
					if (field.isAutomaticHeading()) {
						builder.append(attr.getType().getTitle(this.lang));
					} else {
						builder.append(field.getHeading());
					}
					builder.append(" ");
				}

				// Rich text is flattened to one line: tags are removed, each newline becomes a
				// space and the ends are trimmed. For example, tag-free text "a\nb " ends up as "a
				// b".
				if ("se.pelrabex.rich.text".equals(attr.getType().getDataType())) {
					String html = attr.getData(this.lang);
					String noTags = StringUtil.removeTags(html);
					String noLineBreaks = noTags.replace('\n', ' ').trim();
					builder.append(noLineBreaks);
				} else {
					// Other data types use the helper's string form for this model and language.
					// When it returns null, the raw attribute data in that language is used
					// instead.
					AttributeHelper.AttributeRendering rendering = attributeHelper.getStringPresentation(attr,
							this.model.getUUID(), this.lang);

					if (rendering != null) {
						builder.append(rendering.getRendering());
					} else {
						builder.append(attr.getData(this.lang));
					}
				}

				addContent(new TextView(builder.toString()));
			}
		}
	}

	@Override
	public void accept(DocumentsField field) throws Exception {
	}

	@Override
	public void accept(DocumentTitleField field) throws Exception {
		StringBuilder builder = new StringBuilder();
		if (field.isShowHeading()) {
			builder.append(field.getHeading()).append(" ");
		}
		builder.append(documentTitle);
		addContent(new TextView(builder.toString()));
	}

	@Override
	public void accept(EndsWithField field) throws Exception {
	}

	@Override
	public void accept(ExtensionDocumentField field) throws Exception {
	}

	@Override
	public void accept(ExtensionImageField field) {
	}

	@Override
	public void accept(ListField field) throws Exception {
	}

	@Override
	public void accept(ModelContentsField field) throws Exception {
	}

	@Override
	public void accept(ModelImageField field) throws Exception {
	}

	@Override
	public void accept(UsedInField field) throws Exception {
	}

	@Override
	public void accept(PropertiesField field) throws Exception {
	}

	/**
	 * Heading, a space, then publishStarted in the field's own date format.
	 */
	@Override
	public void accept(PublishedDateField field) throws Exception {
		StringBuilder builder = new StringBuilder();
		if (field.isShowHeading()) {
			builder.append(field.getHeading()).append(" ");
		}
		builder.append(field.getFormat().format(publishStarted));
		addContent(new TextView(builder.toString()));
	}

	@Override
	public void accept(RelationsField field) throws Exception {
	}

	@Override
	public void accept(ResponsibleForField field) throws Exception {
	}

	/**
	 * Acts only in revision mode; the views from WorkflowContent for this model are appended to
	 * the list in the order they are returned.
	 */
	@Override
	public void accept(RevisionField field) throws Exception {
		if (revisionContent != null) {
			revisionContent.addAll(new WorkflowContent().createContent(field, this.model, true));
		}
	}

	@Override
	public void accept(StartsWithField field) throws Exception {
	}

	/**
	 * Emits a fixed notice text instead of any model value.
	 */
	@Override
	public void accept(TitleField field) throws Exception {
		addContent(new TextView("[profile created in beta: remove title field and add it again]"));
	}

	/**
	 * Like DocumentTitleField, but the value comes from getTitle, so it may carry the model
	 * prefix.
	 */
	@Override
	public void accept(TitleWithHeadingField field) throws Exception {
		StringBuilder builder = new StringBuilder();
		if (field.isShowHeading()) {
			builder.append(field.getHeading()).append(" ");
		}
		builder.append(this.getTitle(this.model, lang));
		addContent(new TextView(builder.toString()));
	}

	@Override
	public void accept(VertexExtensionField field) throws Exception {
	}

	/**
	 * The value is the model's last-modified date, formatted with the field's format.
	 */
	@Override
	public void accept(LastModifiedField field) throws Exception {
		StringBuilder builder = new StringBuilder();
		if (field.isShowHeading()) {
			builder.append(field.getHeading()).append(" ");
		}

		final Date date;
		date = this.model.getLastModified();

		builder.append(field.getFormat().format(date));

		addContent(new TextView(builder.toString()));
	}

	@Override
	public void accept(LastModifiedByField field) throws Exception {
		StringBuilder builder = new StringBuilder();
		if (field.isShowHeading()) {
			builder.append(field.getHeading()).append(" ");
		}
		builder.append(model.getLastModifiedByName());
		addContent(new TextView(builder.toString()));
	}

	@Override
	public void accept(OwnerField field) throws Exception {
		StringBuilder builder = new StringBuilder();
		if (field.isShowHeading()) {
			builder.append(field.getHeading()).append(" ");
		}
		builder.append(model.getOwnerName());
		addContent(new TextView(builder.toString()));
	}

	/**
	 * The heading and the value are two separate views here, not one string. The page number is
	 * added as the shared DynamicValue.PAGE_NUMBER view rather than as text built at this point.
	 */
	@Override
	public void accept(PageNumberField field) throws Exception {
		if (field.isShowHeading()) {
			addContent(new TextView(field.getHeading() + " "));
		}
		addContent(DynamicValue.PAGE_NUMBER);
	}

	@Override
	public void accept(StaticTextField field) throws Exception {
		StringBuilder builder = new StringBuilder();
		if (field.isShowHeading()) {
			builder.append(field.getHeading()).append(" ");
		}
		builder.append(field.getContent());
		addContent(new TextView(builder.toString()));
	}

	/**
	 * Puts the trimmed model prefix before the title in the current language when the functions
	 * layout asks for it and the prefix is not blank; otherwise returns the bare title. For
	 * example, prefix " A1 " and title "Order" give "A1 Order", while prefix "  " gives "Order".
	 */
	private String getTitle(MTCompleteModel model, MTLanguage lang) {
		if (this.settings.getPart(LayoutsPart.class).getFunctionsLayout().isUseModelPrefix()) {
			final String prefix = model.getPrefix();
			if (prefix != null && !prefix.trim().isEmpty()) {
				return prefix.trim() + " " + model.getTitle(lang);
			}
		}

		return model.getTitle(lang);
	}
}
