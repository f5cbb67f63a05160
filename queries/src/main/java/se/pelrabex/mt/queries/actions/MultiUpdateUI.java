package se.pelrabex.mt.queries.actions;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Panel with one tri-state check box per value, for setting or clearing values across many
 * targets at once. It is the panel of the document actions; its MultiUpdateModel is inherited.
 */
public class MultiUpdateUI<T, V> extends se.pelrabex.mt.documents.actions.MultiUpdateUI<T, V> {

    public MultiUpdateUI(List<T> targets, List<V> values, MultiUpdateModel<T, V> model,
            Optional<Function<String, V>> creator) {
        super(targets, values, model, creator);
    }
}
