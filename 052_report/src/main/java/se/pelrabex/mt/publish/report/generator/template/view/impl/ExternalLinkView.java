/*
 * Wraps a single view in a link: the renderer gets enter for the link, then the wrapped view
 * renders, then exit, so the link encloses exactly that content. The target is kept as given.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import se.pelrabex.mt.publish.report.generator.template.view.IExternalLinkView;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class ExternalLinkView implements IExternalLinkView {
    private final IView content;
    private final String href;

    public ExternalLinkView(String href, IView content) {
        this.content = content;
        this.href = href;
    }

    @Override
    public String getHref() {
        return href;
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
        renderer.enter(this);
        content.render(renderer);
        renderer.exit(this);
    }
}
