/*
 * Supplies a cell widget for attributes whose data type ID matches the symbol attribute, serving
 * JavaScript from classpath resources under /js/symbol. getRenderer returns the cell renderer
 * script, and getScriptSources bundles the cache and worker scripts as named sources. Each
 * resource is read whole into a string with a Scanner, and no state is kept between calls.
 */
package se.pelrabex.mt.option.presenter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.publish.ContentFilter;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.ScriptSources;

/**
 * The Symbol web widget.
 */
public class SymbolWebWidget
    implements AttributeWebWidget, ScriptProvider
{

    @Override
    public String getRenderer(AttributeWidget.WidgetType widgetType, AttributeDataType type, Map<String, Refinement> refinements)
    {
        StringBuilder result = new StringBuilder();
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // file; an empty file gives no token and the result is "".
        try (Scanner s = new Scanner(getClass().getResourceAsStream("/js/symbol/cell.js"), "UTF-8").useDelimiter("\\A"))
        {
            result.append(s.hasNext() ? s.next() : "");
        }
        return result.toString();
    }

    /**
     * Only supports the Symbol attribute.
     *
     * @param type The datatype
     * @return True if supported
     */
    @Override
    public boolean isSupported(AttributeDataType type)
    {
        return type.getID().equals("se.pelrabex.symbol.attribute");
    }

    @Override
    public String getName()
    {
        return "Symbol web widget";
    }

    @Override
    public String getID()
    {
        return "se.pelrabex.mt.symbol.webwidget";
    }

    @Override
    public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes()
    {
        // A new set holding only CELL is built on each call.
        return new HashSet<>(Arrays.asList(new AttributeWidget.WidgetType[]{AttributeWidget.WidgetType.CELL}));
    }

    /**
     * This is where we provide the JavaScript code.
     *
     * @param filter The content filter
     * @return Should never return null
     */
    @Override
    public ScriptSources getScriptSources(ContentFilter filter)
    {
        String cache;
        // \Z matches at the end of input, so next() returns the whole file; with no hasNext check,
        // an empty file makes next() throw NoSuchElementException.
        try (Scanner s = new Scanner(getClass().getResourceAsStream("/js/symbol/symbol-cache.js"), "UTF-8").useDelimiter("\\Z"))
        {
            cache = s.next();
        }
        String worker;
        try (Scanner s = new Scanner(getClass().getResourceAsStream("/js/symbol/worker.js"), "UTF-8").useDelimiter("\\Z"))
        {
            worker = s.next();
        }
        // worker.js is published under the name symbol-worker.js, and it is added before the
        // cache.
        return new ScriptSources().addSource("symbol-worker.js", worker).addSource("symbol-cache.js", cache);
    }

}
