/*
 * Builds a page header as a single table in which a logo cell in the first row spans every row and
 * each configured header field gets its own row to the right. The fields come from the first
 * header layout of type "ANY". A RevisionField can produce several views, so a first pass expands
 * all of them, which fixes the total row count for the logo span. A second pass then builds rows
 * in field order, one for each ordinary field and one for each revision view. Every field is
 * rendered by a HeaderFooterFieldVisitor in the mode that matches its kind.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.generator.template.view.IPictureInlineView;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.generator.template.view.Picture;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.fields.RevisionField;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayout;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayouts;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;

public class HeaderView implements IView {
	/**
	 * Holds the table added at the end of the constructor; render walks the list in order.
	 */
	private List<IView> content = new ArrayList<>();

	public HeaderView(MTCompleteModel model, ReportSettings settings, Date publishStarted, Picture logo,
			AttributeHelper attr, String documentTitle, MTLanguage language) throws Exception {
		final InfoLayout layout = getLayout(settings);

		List<ReportField> fields = layout.getPanelLayout().getContent();

		TableView tbl = new TableView(false);
		// With no fields, the table has a single row holding just the logo.
		if (!fields.isEmpty()) {
			List<List<IView>> revisionFields = new ArrayList<>();

			// Every RevisionField is expanded before any rows are built, so its row count is
			// known when the logo's row span is set.
			int revisionFieldsCount = 0;
			for (ReportField field : fields) {
				if (field instanceof RevisionField) {
					List<IView> revisionViews = new ArrayList<>();
					field.visit(new HeaderFooterFieldVisitor(model, revisionViews, language, publishStarted, attr,
							documentTitle, settings));
					revisionFields.add(revisionViews);
					// A revision field is counted once in fields.size(), so only its views beyond
					// the first are added here.
					revisionFieldsCount += revisionViews.size() - 1;
				}
			}

			// revisionIndex lines up with revisionFields because both passes walk fields in the
			// same order and meet the revision fields in the same sequence.
			int revisionIndex = 0;
			boolean logoAdded = false;
			for (int i = 0; i < fields.size(); i++) {
				ReportField field = fields.get(i);
				if (field instanceof RevisionField) {
					for (IView revisionView : revisionFields.get(revisionIndex++)) {
						TableRowView fieldRow = new TableRowView();
						tbl.addRow(fieldRow);

						// The first row may come from a revision view, so this branch repeats the
						// logo check; logoAdded keeps it to a single logo cell.
						if (!logoAdded) {
							addLogoCell(fieldRow, logo, fields.size() + revisionFieldsCount);
							logoAdded = true;
						}

						TableCellView revisionCell = new TableCellView();
						BlockView revisionBlock = new BlockView(false, null, "Header");
						revisionBlock.addContent(revisionView);
						revisionCell.addContent(revisionBlock);

						fieldRow.addCell(revisionCell);
					}
				} else {
					TableRowView row = new TableRowView();
					tbl.addRow(row);

					// The logo cell is added to the first row. A revision field is one entry in
					// fields but takes one row per view; revisionFieldsCount holds the extra rows.
					// Example: 3 fields, one of which gives 2 views, span 3 + (2 - 1) = 4 rows.
					if (!logoAdded) {
						addLogoCell(row, logo, fields.size() + revisionFieldsCount);
						logoAdded = true;
					}

					TableCellView rightCell = new TableCellView();
					BlockView block = new BlockView(false, null, "Header");
					field.visit(new HeaderFooterFieldVisitor(model, block, language, publishStarted, attr, documentTitle,
							settings));
					rightCell.addContent(block);
					row.addCell(rightCell);
				}
			}
		} else {
			TableRowView row = new TableRowView();
			tbl.addRow(row);
			addLogoCell(row, logo, fields.size());
		}

		addContent(tbl);
	}

	public boolean isEmpty() {
		return content.isEmpty();
	}

	/**
	 * Returns the first header layout whose type is "ANY", or null when there is none; layouts of
	 * other types are not used.
	 */
	private static InfoLayout getLayout(ReportSettings settings) {
		final InfoLayouts layouts = settings.getPart(LayoutsPart.class).getHeaderLayouts();
		for (InfoLayout layout : layouts.getLayouts()) {
			if ("ANY".equals(layout.getType())) {
				return layout;
			}
		}
		return null;
	}

	private void addContent(IView view) {
		content.add(view);
	}

	/**
	 * Builds the left-hand cell, which spans rowSpan rows and holds the logo in its own block.
	 */
	private static void addLogoCell(TableRowView row, Picture logo, int rowSpan) {
		TableCellView leftCell = new TableCellView();
		leftCell.setRowSpan(rowSpan);
		leftCell.addContent(new BlockView(new LogoView(logo)));
		row.addCell(leftCell);
	}

	@Override
	public void render(IViewRenderer renderer) throws Exception {
		for (IView view : content) {
			view.render(renderer);
		}
	}

	/**
	 * Inline picture that returns the picture given at construction; createPicture ignores its
	 * directory, type, size and language arguments.
	 */
	static class LogoView implements IPictureInlineView {
		private final Picture picture;

		public LogoView(Picture logo) {
			this.picture = logo;
		}

		@Override
		public Picture createPicture(Path dir, String mimeType, Length width, Length height, MTLanguage lang)
				throws IOException {
			return picture;
		}

		/**
		 * The view has no children, so enter is followed directly by exit.
		 */
		@Override
		public void render(IViewRenderer renderer) throws Exception {
			renderer.enter(this);
			renderer.exit(this);
		}
	}
}
