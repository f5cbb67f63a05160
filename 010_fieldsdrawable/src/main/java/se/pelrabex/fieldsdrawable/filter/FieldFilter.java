/*
 * Builds and holds an XML filter document whose filter root carries data-type, attribute-type,
 * symbol and attribute children, and tests vertices against it by delegating to
 * FilteringFunctions.matches. Each builder call clones the document, changes the clone and returns
 * a new FieldFilter, so earlier instances stay as they were and can be reused. Values added for
 * the same key of data-type, attribute-type or symbol are joined with '|' into one element as
 * alternatives, while each attribute expression gets its own element and all of them must hold.
 */
package se.pelrabex.fieldsdrawable.filter;

import java.util.Collection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;

import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteVertex;

public class FieldFilter {
    private final Document doc;


    public static FieldFilter create(){
        return new FieldFilter(false);
    }

    /**
     * from starts with an empty document so elem becomes its only child, whereas create starts
     * with an empty filter root.
     */
    public static FieldFilter from(Element elem){
        FieldFilter ff = new FieldFilter(true);
        if(elem.tagName().equals("filter")){
            ff.doc.appendChild(elem);
        } else {
            throw new IllegalArgumentException("Not a valid filter element.");
        }
        return ff;
    }

    public static Element root(FieldFilter ff){
        // Returns a copy, so edits by the caller don't reach this filter's document.
        return ff.doc.child(0).clone();
    }

    public boolean match(MTCompleteVertex vertex, Collection<? extends MTAttributeTypeHeader> actualAttributeTypes){
        return FilteringFunctions.matches(doc, vertex, actualAttributeTypes);
    }

    public FieldFilter dataType(DataType column, String value){
        if(column == DataType.ID){
            return addOrFilter(DataType.tag(), column.attr(), value, this);
        }
        return addFilter(DataType.tag(), column.attr(), value, this, true);
    }

    public FieldFilter attributeType(AttributeType column, String value){
        if(column == AttributeType.UUID){
            return addOrFilter(AttributeType.tag(), column.attr(), value, this);
        }
        return addFilter(AttributeType.tag(), column.attr(), value, this, true);
    }

    public FieldFilter symbol(Symbol column, String value){
        if(column == Symbol.TYPE_ID || column == Symbol.VARIANT_ID){
            return addOrFilter(Symbol.tag(), column.attr(), value, this);
        }
        return addFilter(Symbol.tag(), column.attr(), value, this, true);
    }

    public FieldFilter attributeValue(AttributeValue column, String value){
        //no uniqueness constraint
        return addFilter(AttributeValue.tag(), column.attr(), value, this, false);
    }

    private static FieldFilter addToRoot(Element elem, FieldFilter ff, boolean removeExisting){
        Document clone = ff.doc.clone();
        if(removeExisting){
            // Dropping the existing elements of the tag keeps one element per tag for replacing
            // and or-joined filters; the new element already carries their merged attributes.
            clone.select(elem.tagName()).forEach(Node::remove);
        }
        clone.child(0).appendChild(elem);
        return new FieldFilter(clone);
    }

    /**
     * With replace false the new element is a copy of the first existing one with only this key
     * overwritten, and it is appended next to the old ones.
     */
    private static FieldFilter addFilter(String tag, String attrKey, String attrVal, FieldFilter ff, boolean replace){
        Element elem = ff.doc.select(tag).first();
        if(elem == null){
            elem = ff.doc.createElement(tag);
        } else {
            elem = elem.clone();
        }
        elem.attr(attrKey, attrVal);
        return addToRoot(elem, ff, replace);
    }

    /**
     * Example: dataType(ID, "a") then dataType(ID, "b") yields one data-type element with
     * id="a|b", which matches when either value is present.
     */
    private static FieldFilter addOrFilter(String tag, String attrKey, String attrVal, FieldFilter ff){
        Element elem = ff.doc.select(tag).first();
        if(elem == null){
            elem = ff.doc.createElement(tag);
        } else {
            elem = elem.clone();
        }
        String current = elem.attr(attrKey);
        if(current.isEmpty()){
            elem.attr(attrKey, attrVal);
        } else {
            elem.attr(attrKey, current + "|" + attrVal);
        }
        return addToRoot(elem, ff, true);
    }

    private FieldFilter(boolean empty){
        if(empty){
            doc = Jsoup.parse("", "", Parser.xmlParser());
        } else {
            doc = Jsoup.parse("<filter></filter>", "", Parser.xmlParser());
        }
    }

    private FieldFilter(Document doc){
        this.doc = doc;
    }

}
