/*
 * Builds a section with the given id that holds an optional HeadingView for the title, skipped
 * when the title is null, followed by the given views in argument order.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import se.pelrabex.mt.publish.report.generator.template.view.IView;

public class HeadingSectionView extends SectionView {
	public HeadingSectionView(String id, String title, IView... content) {
		super(id);
		if (title != null) {
			addContent(new HeadingView(title));
		}

		for (IView view : content) {
			addContent(view);
		}
	}
}
