/*
 * A general report section: an id, an ordered list of child views, and an optional header and
 * footer. Rendering wraps the children between renderer.enter and renderer.exit, while the header
 * and footer render separately and only when set. Subclasses fill it through addContent, setHeader
 * and setFooter.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.publish.report.generator.template.view.ISectionView;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class SectionView implements ISectionView {

    private final List<IView> content;
    private HeaderView header;
    private FooterView footer;
    private final String id;

    public SectionView(String id) {
        this.id = id;
        this.content = new ArrayList<>();
    }

    /**
     * The varargs are copied into a new ArrayList because Arrays.asList is fixed-size and
     * addContent must be able to append.
     */
    public SectionView(IView... content) {
        this(new ArrayList<>(Arrays.<IView> asList(content)));
    }

    /**
     * The given list is stored as it is, so later addContent calls append to the caller's list;
     * the id is "random-" plus a fresh UUID.
     */
    public SectionView(List<IView> content) {
        this.id = String.format("random-%s", UUID.randomUUID().toString());
        this.content = content;
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
        renderer.enter(this);
        for (IView view : content) {
            view.render(renderer);
        }
        renderer.exit(this);
    }

    @Override
    public void renderHeader(IViewRenderer renderer) throws Exception {
        if (this.header != null) {
            this.header.render(renderer);
        }
    }

    @Override
    public void renderFooter(IViewRenderer renderer) throws Exception {
        if (this.footer != null) {
            this.footer.render(renderer);
        }
    }

    @Override
    public String getID() {
        return this.id;
    }

    protected IView addContent(IView view) {
        content.add(view);
        return view;
    }

    /**
     * The view must be a HeaderView or the cast throws ClassCastException; setFooter has the same
     * rule with FooterView.
     */
    protected IView setHeader(IView view) {
        this.header = (HeaderView) view;
        return this.header;
    }

    protected IView setFooter(IView view) {
        this.footer = (FooterView) view;
        return this.footer;
    }

    /**
     * A header that is set but empty counts as none.
     */
    @Override
    public boolean hasHeader() {
        return this.header != null && !this.header.isEmpty();
    }

    @Override
    public boolean hasFooter() {
        return this.footer != null && !this.footer.isEmpty();
    }

    @Override
    public String getPageLayoutRef() {
        return "standard";
    }

    public int size() {
        return this.content.size();
    }
}
