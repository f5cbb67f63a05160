package se.pelrabex.extensions.attribute;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Plug-in service that shows attribute values of the data types it supports.
 *
 * @param <P> the preparations the presenter makes
 */
public interface AttributePresenter<P extends PreparedAttribute> extends AttributeWidget {

    /**
     * @param refinement      the serialized refinement of the attribute type
     * @param valueHolderUUID the UUID of the object holding the value, may be null
     */
    PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID);

    /**
     * Prepares many values at once; one by one unless the presenter knows a faster way.
     */
    default Collection<PreparedBatchEntry> prepareBatch(Collection<AttributeValue> values, MTLanguage lang,
            String refinement, AttributeDataType dataType) {
        return values.stream()
                .map(v -> v.prepareWith(prepare(v.rawValue, refinement, dataType, v.valueHolderUUID)))
                .collect(Collectors.toList());
    }

    /**
     * @return the order of prepared values; by their string presentation, ignoring case, unless
     *         the presenter knows better
     */
    default Comparator<P> getComparator(String refinement, MTLanguage language, AttributeDataType dataType) {
        return Comparator.comparing(p -> stringPresentation(p),
                Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
    }

    JComponent createSwingPresenter(PreparedAttribute prepared, WidgetType type);

    String stringPresentation(PreparedAttribute prepared);

    /**
     * @return the value as HTML, when the presenter has such a form
     */
    default Optional<String> htmlPresentation(PreparedAttribute prepared) {
        return Optional.empty();
    }

    /**
     * @return whether the presentation takes the full width of its panel
     */
    default boolean isFullWidth(PreparedAttribute prepared) {
        return false;
    }
}
