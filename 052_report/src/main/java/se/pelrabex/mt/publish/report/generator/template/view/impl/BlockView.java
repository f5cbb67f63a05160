/*
 * A container view that renders its children in insertion order between the renderer's enter and
 * exit calls for this block. It also carries a keep-together flag, a style map and a class name
 * for the renderer to read. Subclasses fill it through addContent.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.publish.report.generator.template.view.IBlockView;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class BlockView implements IBlockView {
    private final List<IView> content = new ArrayList<>();
    private final boolean keepTogether;
    private final Map<String, String> style = new HashMap<>();
    private final String cls;

    public BlockView() {
        this(false, null, null);
    }

    public BlockView(boolean keepTogheather) {
        this(keepTogheather, null, null);
    }

    /**
     * The views are copied into the block's own list, so later changes to the caller's array do
     * not reach the block.
     */
    public BlockView(IView... views) {
        this(false, Arrays.asList(views), null);
    }

    public BlockView(boolean keepTogether, List<IView> content, String cls) {
        this.keepTogether = keepTogether;
        if (content != null) {
            this.content.addAll(content);
        }
        this.cls = cls;
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
        renderer.enter(this);
        for (IView view : content) {
            view.render(renderer);
        }
        renderer.exit(this);
    }

    protected final IView addContent(IView view) {
        content.add(view);
        return view;
    }

    @Override
    public boolean keepTogether() {
        return keepTogether;
    }

    @Override
    public Map<String, String> getStyle() {
        // Returns the live map, so entries a caller puts in it are seen by the renderer.
        return style;
    }

    @Override
    public String getCls() {
        return cls;
    }
}
