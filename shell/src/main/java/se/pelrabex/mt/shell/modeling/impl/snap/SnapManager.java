package se.pelrabex.mt.shell.modeling.impl.snap;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

/**
 * Aligns the symbols that the user moves in a model; the look and feels of the model types give
 * the shapes that are aligned.
 */
public class SnapManager {

    private final List<ModelingLookAndFeel> lafs = new ArrayList<>();

    public synchronized void setLafs(List<ModelingLookAndFeel> lafs) {
        this.lafs.clear();
        this.lafs.addAll(lafs);
    }
}
