/*
 * Models one decorator: an id, a title, an ordering index, the symbol type it targets, a Filter
 * choosing the symbols it applies to, and the Appearance to give them. fromXML and asXML convert
 * it to and from a "decorator" element that carries the filter and appearance as child elements.
 * Identity rests on the UUID alone, so editing the title, index, filter or appearance never
 * changes equality or hash.
 */
package se.pelrabex.fieldsdrawable.ui.editor.model;

import java.util.Optional;
import java.util.UUID;

import org.jsoup.nodes.Element;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class Decorator {
    private final UUID id;
    private String title;
    private int index;
    private final String symbolType;
    private Filter filter;
    private Appearance appearance;

    /**
     * Creates a decorator with a random id, index 0, an empty appearance and a filter preset to
     * its symbol type, e.g. objectType "T" gives a filter with SYMBOL_TYPE ["T"].
     */
    public static Decorator empty(String objectType, String title) {
        return new Decorator(UUID.randomUUID(), title, 0, objectType,
            Filter.empty().addFilter(Filter.FilterType.SYMBOL_TYPE, objectType),
            Appearance.empty()
        );
    }

    /**
     * Returns empty when the id attribute is missing or not a valid UUID, so callers can skip such
     * entries.
     */
    public static Optional<Decorator> fromXML(Element elem) {
        var id = elem.attr("id");
        var title = elem.attr("title");
        var index = elem.attr("index");
        var objectType = elem.attr("symbol-type");
        UUID uuid;
        try {
            uuid = UUID.fromString(id);
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
        // select searches descendants, so only the first filter and the first appearance-transform
        // in document order are used; when there are none, empty ones are substituted.
        Elements filterElems = elem.select("filter");
        Elements appearanceElems = elem.select("appearance-transform");
        var filter = filterElems.isEmpty() ? Filter.empty() : Filter.fromFieldFilterXML(filterElems.first());
        var appearance = appearanceElems.isEmpty() ? Appearance.empty() : Appearance.fromXML(appearanceElems.first());
        return Optional.of(new Decorator(uuid, title, Integer.parseInt(index), objectType, filter, appearance));
    }

    private Decorator(UUID id, String title, int index, String symbolType, Filter filter, Appearance appearance) {
        this.id = id;
        this.title = title;
        this.index = index;
        this.filter = filter;
        this.symbolType = symbolType;
        this.appearance = appearance;
    }

    public UUID getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIndex() {
        return index;
    }

    public String getSymbolType() {
        return symbolType;
    }

    public Filter getFilter() {
        return filter;
    }

    public Appearance getAppearance() {
        return appearance;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }

    /**
     * Appends the appearance before the filter, under the element names that fromXML looks up.
     */
    public Element asXML() {
        var appearanceElem = this.appearance.asXML();
        var filterElem = this.filter.asFieldFilterXML();
        var elem = new Element(Tag.valueOf("decorator", ParseSettings.preserveCase), "");
        elem.attr("title", this.title);
        elem.attr("id", this.id.toString());
        elem.attr("index", String.valueOf(this.index));
        elem.attr("symbol-type", this.symbolType);
        return elem.appendChild(appearanceElem).appendChild(filterElem);
    }

    /**
     * Equality and hashCode use only the id, so a decorator can still be found in lists and maps
     * after its other fields change.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Decorator) {
            var decorator = (Decorator) obj;
            return decorator.id.equals(this.id);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
