/*
 * Represents a heading as a list of inline views: an optional icon, a text view with a single
 * space, then the title. render wraps these children in enter and exit calls on the renderer, so
 * the whole sequence is marked as one heading.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IHeadingView;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class HeadingView implements IHeadingView {
	private final List<IView> content = new ArrayList<>();

	public HeadingView(String title) {
		addContent(new TextView(title));
	}

	/**
	 * Always adds the symbol icon, because IconInlineView rejects a null variant.
	 */
	public HeadingView(String title, SymbolVariant variant, PictureFactory pf) {
		addContent(new IconInlineView(pf, variant));
		addContent(new TextView(" "));
		addContent(new TextView(title));
	}

	/**
	 * The icon and its separating space are added only for a non-null URL, so a null URL gives the
	 * title text alone.
	 */
	public HeadingView(String title, URL icon, PictureFactory pf) {
		if (icon != null) {
			addContent(new IconInlineView(pf, icon));
			addContent(new TextView(" "));
		}

		addContent(new TextView(title));
	}

	@Override
	public void render(IViewRenderer renderer) throws Exception {
		renderer.enter(this);

		for (IView view : content) {
			view.render(renderer);
		}

		renderer.exit(this);
	}

	private IView addContent(IView view) {
		this.content.add(view);
		return view;
	}
}
