/*
 * Wraps one decorator XML element. It reads an optional index, the first filter element and the
 * first appearance-transform element, then tests vertices against the filter and rewrites
 * drawables and label drawables through the appearance. Without a filter no vertex matches, and
 * without an appearance drawables pass through unchanged.
 */
package se.pelrabex.fieldsdrawable;

import java.util.Collection;

import org.jsoup.nodes.Element;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.fieldsdrawable.appearance.Appearance;
import se.pelrabex.fieldsdrawable.appearance.XMLHelper;
import se.pelrabex.fieldsdrawable.filter.FieldFilter;

public class Decorator {
    private final FieldFilter filter;
    private final Appearance appearance;
    private final Integer index;
    private final Collection<? extends MTAttributeTypeHeader> existingAttributeTypes;

    public Decorator(Element decorator, Collection<? extends MTAttributeTypeHeader> existingAttributeTypes) {

        this.existingAttributeTypes = existingAttributeTypes;

        // A missing index, or one anInt yields no value for, becomes Integer.MAX_VALUE. Such a
        // decorator then loses to any explicitly indexed match when the lowest index is picked,
        // e.g. indexes 3 and unset both match, so 3 wins.
        index = decorator.hasAttr("index") ? XMLHelper.anInt(decorator.attr("index")).orElse(Integer.MAX_VALUE) : Integer.MAX_VALUE;

        // Only the first matching element counts. With none, the filter stays null and match
        // always returns false.
        filter = decorator.select("filter")
                .stream()
                .map(FieldFilter::from)
                .findFirst()
                .orElse(null);

        appearance = decorator.select("appearance-transform")
                .stream()
                .map(Appearance::from)
                .findFirst()
                .orElse(null);
    }

    public FieldFilter getFilter() {
        return filter;
    }

    public Appearance getAppearance() {
        return appearance;
    }

    public Integer getIndex() {
        return index;
    }

    public boolean match(MTCompleteVertex vertex) {
        // The shared attribute-type collection is passed on each call, so filters see its current
        // content rather than a snapshot.
        return filter != null && filter.match(vertex, existingAttributeTypes);

    }

    public Drawable transform(Drawable drawable) {
        return appearance == null ? drawable : appearance.drawable(drawable);
    }

    public Drawable transformLabel(Drawable drawable) {
        return appearance == null ? drawable : appearance.labelDrawable(drawable);
    }


}
