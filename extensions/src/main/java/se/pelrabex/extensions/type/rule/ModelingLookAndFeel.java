package se.pelrabex.extensions.type.rule;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Plug-in service that decides how models of the types it supports look and behave while they
 * are edited. Methods returning an object type answer null where the look and feel has no say.
 */
public interface ModelingLookAndFeel {

    /**
     * How the symbols of a {@link Pattern} are laid out.
     */
    public enum PatternType {
        SEQUENTIAL,
        FROM_START
    }

    /**
     * Symbols placed between two symbols when the user connects them.
     */
    public interface Pattern {

        List<SymbolVariant> getPattern();

        boolean isHorizontal();

        /**
         * @return the variant the pattern must not end on, or null
         */
        SymbolVariant neverEndOn();

        PatternType getType();

        boolean centerAroundStart();

        Insets getGap();
    }

    /**
     * Asks the look and feels that support the model type in turn, and gives the first answer
     * that is not null.
     */
    static <T> Optional<T> findPrio(Collection<? extends ModelingLookAndFeel> lafs, ModelType modelType,
            Function<? super ModelingLookAndFeel, T> question) {
        if (lafs == null || modelType == null) {
            return Optional.empty();
        }
        return lafs.stream()
                .filter(Objects::nonNull)
                .filter(laf -> laf.supportsModel(modelType))
                .map(question)
                .filter(Objects::nonNull)
                .findFirst();
    }

    boolean supportsModel(ModelType modelType);

    Dimension getDefaultSize(MTCompleteModel model, SymbolVariant variant);

    Boolean isLabelVisible(MTCompleteVertex vertex);

    Boolean isLabelHideable(MTCompleteVertex vertex);

    Boolean isSizeEditable(MTCompleteVertex vertex);

    default Boolean isMovable(MTCompleteVertex vertex) {
        return null;
    }

    default Boolean isMovable(MTCompleteEdge edge) {
        return null;
    }

    MethodSupport getMethodSupport(MTCompleteModel model);

    /**
     * @return where the vertex pasted from the source model is placed
     */
    Rectangle getPasteBounds(MTCompleteModel sourceModel, MTCompleteVertex pastedVertex);

    /**
     * @return the pattern to place between symbols of the variants, or null
     */
    Pattern getPattern(ModelType type, SymbolVariant start, SymbolVariant end);

    /**
     * @return what to do once the vertex has been placed, or null
     */
    Runnable getPlaceAction(MTCompleteVertex vertex);

    /**
     * @return the filter picking what of the model is shown
     */
    default Optional<ModelFilter> getFilter(MTCompleteModel model) {
        return Optional.empty();
    }
}
