/*
 * Builds a renderable list of category titles in one language. The constructor wraps each non-null
 * category header in a row block that holds its title text. Render then passes the same renderer
 * to each row in the order they were added. The first row's block gets false and every later row
 * gets true.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class CategoryListView implements IView {

	private final List<IView> content = new ArrayList<IView>();

	public CategoryListView(MTLanguage lang, PictureFactory pf, Collection<MTCategoryHeader> categories) {
		// first stays true until a non-null category is added, so a leading null does not take the
		// first-row slot; for example, [null, A, B] makes A the first row.
		boolean first = true;
		for (MTCategoryHeader category : categories) {
			if (category != null) {
				addContent(new CategoryListRowView(lang, pf, first, category));
				first = false;
			}
		}
	}

	@Override
	public void render(IViewRenderer renderer) throws Exception {
		for (IView view : content) {
			view.render(renderer);
		}
	}

	private IView addContent(IView view) {
		content.add(view);
		return view;
	}
	
	private static class CategoryListRowView extends BlockView {
		
		public CategoryListRowView(MTLanguage lang, PictureFactory pf, boolean firstRow, MTCategoryHeader cat) {
			// Passes false for the first row and true for each later one.
			super(!firstRow);
			addContent(new TextView(cat.getTitle(lang)));
		}
		
	}

}
