/*
 * Filters store items by a checklist attribute: the user picks option keys, and the filter turns
 * them into a server query expression. The constructor first reads the attribute type's refinement
 * into two maps: an ordered map from key to title, and a map from old keys to current keys. It
 * then loads any saved selection. Every key that enters the selection, whether from a saved
 * "|"-joined string or from setSelectedKeys, passes through mapKey, so the selection holds current
 * keys as strings. getFilterString, getFilterRepresentation and getBooMExpression all read that
 * one selection list.
 */
package se.pelrabex.mt.option.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTAttributeServerFilter;
import se.pelrabex.mt.option.attribute.ChecklistType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.xml.refinement.XMLRefinement;

public class ChecklistFilter implements MTAttributeServerFilter {

    private static final ResourceBundle langBundle = 
            ResourceBundle.getBundle("i18n");
    
    /**
     * Pseudo-key for the "no option" entry. It is listed first among the available keys, has its
     * own icon and has its own sub-expression in the query.
     */
    private static final String NONE = "[no-option]";
    
    private final ChecklistFilterType filterType;
    private final MTAttributeType attributeType;
    
    /**
     * Keeps insertion order, so available keys come out as NONE first and then in refinement row
     * order. A repeated row key keeps its first position but takes the later title.
     */
    private final Map<Object, String> availableOptions;
    /**
     * Maps an old key to its current key. It is filled only when the refinement element has more
     * than two columns.
     */
    private final Map<String, String> oldKeyMappings;
    
    /**
     * Always replaced as a whole by setSelectedKeys and never changed in place.
     */
    private List<Object> selectedKeys;
    
    public ChecklistFilter(
            ChecklistFilterType filterType, MTAttributeType attributeType) {
        this(filterType, attributeType, null);
    }
    
    public ChecklistFilter(ChecklistFilterType filterType, 
            MTAttributeType attributeType, String filter) {
        this.filterType = filterType;
        this.attributeType = attributeType;
        
        this.availableOptions = new LinkedHashMap<>();
        this.oldKeyMappings = new HashMap<>();
        
        // Must run before the selection is set, because mapKey reads the oldKeyMappings that
        // parseOptions fills.
        parseOptions();
        setSelectedKeys(filter == null ? 
                new ArrayList<>() : keysFromString(filter));
    }
    
    

    @Override
    public MTAttributeFilterType getFilterType() {
        return filterType;
    }

    @Override
    public MTAttributeType getAttributeType() {
        return attributeType;
    }

    @Override
    public String getFilterString() {
        return keysToString(getSelectedKeys());
    }

    @Override
    public boolean isFiltering() {
        return !getSelectedKeys().isEmpty();
    }

    /**
     * Accepts every attribute. The selection reaches the query through getBooMExpression instead.
     */
    @Override
    public boolean match(MTAttribute attribute, MTLanguage language) {
        return true;
    }
    
    @Override
    public String getFilterRepresentation() {
        String s = attributeType.getTitle() + ": ";
        // Example: for an attribute titled "Colour" with keys whose titles are Red and Blue, this
        // gives "Colour: Red, Blue". With no selection, the bundle's "Filter.all" text follows the
        // colon.
        if (getSelectedKeys().isEmpty()) {
            s += langBundle.getString("Filter.all");
        } else {
            s += getSelectedKeys()
                    .stream()
                    .map(this::getTitle)
                    .collect(Collectors.joining(", "));
        }
        return s;
    }
    
    @Override
    public FilterEditorType getEditorType() {
        return FilterEditorType.SELECTED_KEYS;
    }

    @Override
    public List<Object> getAvailableKeys() {
        // Returns a copy, so callers can change the list without touching availableOptions.
        return new ArrayList<>(availableOptions.keySet());
    }

    @Override
    public String getTitle(Object key) {
        // Maps the key first, so an old key finds the current entry's title. An unknown key yields
        // null.
        return availableOptions.get(mapKey(key));
    }

    @Override
    public Icon getIcon(Object key) {
        // Compares the raw key, without mapping it first.
        if (NONE.equals(key)) {
            return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
        }
        
        // All other keys share the attribute type's icon. Of the three 16 patterns, the first one
        // found in the URL has every occurrence replaced by its 24 form. A URL containing none of
        // them is used unchanged.
        String url = attributeType.getIconURL().toString();
        if (url.contains("o16")) {
            url = url.replace("o16", "o24");
        } else if (url.contains("t16")) {
            url = url.replace("t16", "t24");
        } else if (url.contains("icon:symbol/16/")) {
            url = url.replace("icon:symbol/16/", "icon:symbol/24/");
        }
        return new HiDpiIcon(URLS.createURL(url));
    }

    @Override
    public List<Object> getSelectedKeys() {
        // Returns a read-only view, so any change must go through setSelectedKeys.
        return Collections.unmodifiableList(selectedKeys);
    }

    @Override
    public void setSelectedKeys(List<Object> selectedKeys) {
        // Builds a new list, so later changes to the caller's list do not show up here. Each key
        // becomes a String through mapKey.
        this.selectedKeys = selectedKeys
                .stream()
                .map(this::mapKey)
                .collect(Collectors.toList());
    }

    /**
     * Example with attribute UUID U and keys a, b, c: the result is "((($U [|a|] ~) ($U [|b|] ~)
     * OR) ($U [|c|] ~) OR)". Each key is wrapped in "[|" and "|]", NONE becomes "($U ?)", and an
     * empty selection gives "(0 0 =)". The combiner is never called on this sequential stream.
     */
    @Override
    public String getBooMExpression() {
        // One sub-expression per selected key, chained together with OR
        return this.getSelectedKeys()
                .stream()
                .map(Object::toString)
                .map(str -> {
                    if (str.equals(NONE)) {
                        return "($" + attributeType.getUUID() + " ?)";
                    }
                    return "($" + attributeType.getUUID() + 
                            " [|" + str + "|] ~)";
                })
                .reduce(Optional.<String>empty(), (result, subExpr) -> {
                    if (!result.isPresent()) {
                        return Optional.of(subExpr);
                    } else {
                        return Optional.of("(" + result.get() + " " +
                                subExpr + " OR)");
                    }
                }, (a, b) -> a)
                .orElse("(0 0 =)");
    }

    private List<Object> keysFromString(String filterString) {
        List<Object> values = new ArrayList<>();
        if (filterString == null || filterString.trim().isEmpty()) {
            return values;
        }
        // Only the whole string is trimmed, so tokens keep their inner spaces. "a||b" yields an
        // empty token that is kept as the key "", while trailing separators are dropped by split.
        String[] keys = filterString.trim().split("\\|");
        for (String key : keys) {
            values.add(mapKey(key));
        }
        return values;
    }

    private String keysToString(List<Object> values) {
        if (values.isEmpty()) {
            return "";
        }
        // Maps each key again, so a list that still holds old keys serializes to current keys.
        return values
                .stream()
                .map(this::mapKey)
                .map(Object::toString)
                .collect(Collectors.joining("|"));
    }

    private Object mapKey(Object inputKey) {
        // An old key maps to its current key, and any other input becomes its string form, with
        // null becoming "null". Example: with the row (red, Red, 2), both "2" and "red" map to
        // "red".
        return oldKeyMappings.getOrDefault(inputKey, Objects.toString(inputKey));
    }
    
    private void parseOptions() {
        availableOptions.put(NONE, langBundle.getString("option.none"));

        String xml = ChecklistType.convertIfOldFormat(
                attributeType.getRefinement());
        XMLRefinement refinement = new XMLRefinement(
                ChecklistType.createChecklistTemplate(xml), xml);
        // Only the first element of the parsed refinement is read.
        RefinementElement element = refinement.getElements().get(0);
        
        // Column 0 holds the key and column 1 the title. When the element has more than two
        // columns, column 2 holds the old key that this row's key replaces.
        for (int i = 0; i < element.getRowSize(); i++) {
            String key = element.getValueAt(i, 0);
            String value = element.getValueAt(i, 1);
            if (element.getColumnSize() > 2) {
                String oldKey = element.getValueAt(i, 2);
                oldKeyMappings.put(oldKey, key);
            }
            availableOptions.put(key, value);
        }
    }
}
