/*
 * Carries an HTML string as is, for the renderer to read through getHTMLContent. Rendering passes
 * no children, only an enter and exit on this view.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import se.pelrabex.mt.publish.report.generator.template.view.IHTMLTextView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class HTMLTextView implements IHTMLTextView {
    private final String html;

    public HTMLTextView(String html) {
        this.html = html;
    }

    @Override
    public String getHTMLContent() {
        return html;
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
        renderer.enter(this);
        renderer.exit(this);
    }
}
