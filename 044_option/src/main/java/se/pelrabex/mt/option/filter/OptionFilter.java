/*
 * Filters store items by an option attribute by letting the user pick option keys and turning them
 * into a server query expression. Construction parses the attribute type's refinement into an
 * ordered key-to-title map and a map from old keys to current keys. It then restores any saved
 * selection, which works only because the mapping exists by that point. Every key entering the
 * selection goes through mapKey, so stored keys are current keys in string form. The filter
 * string, the readable representation and the query expression are all derived from that one list.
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
import se.pelrabex.mt.option.attribute.OptionType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.xml.refinement.XMLRefinement;

public class OptionFilter implements MTAttributeServerFilter {

    private static final ResourceBundle langBundle = 
            ResourceBundle.getBundle("i18n");
    
    /**
     * Pseudo-key for "no option". It is always the first available key and gets a fixed icon and
     * its own sub-expression.
     */
    private static final String NONE = "[no-option]";
    
    private final OptionFilterType filterType;
    private final MTAttributeType attributeType;
    
    /**
     * Ordered by insertion: NONE comes first, then the rows in refinement order. A duplicate row
     * key keeps its first position but takes the later title.
     */
    private final Map<Object, String> availableOptions;
    /**
     * Filled only from a third refinement column, mapping each old key to the row's current key.
     */
    private final Map<String, String> oldKeyMappings;
    
    /**
     * Swapped for a fresh list on each setSelectedKeys call and never modified in place.
     */
    private List<Object> selectedKeys;
    
    public OptionFilter(
            OptionFilterType filterType, MTAttributeType attributeType) {
        this(filterType, attributeType, null);
    }
    
    public OptionFilter(OptionFilterType filterType, 
            MTAttributeType attributeType, String filter) {
        this.filterType = filterType;
        this.attributeType = attributeType;
        
        this.availableOptions = new LinkedHashMap<>();
        this.oldKeyMappings = new HashMap<>();
        
        // Has to come before setSelectedKeys, because mapKey depends on the oldKeyMappings filled
        // here.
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
     * Accepts every attribute. The selection is applied through getBooMExpression instead.
     */
    @Override
    public boolean match(MTAttribute attribute, MTLanguage language) {
        return true;
    }
    
    @Override
    public String getFilterRepresentation() {
        String s = attributeType.getTitle() + ": ";
        // Example: selected keys titled Small and Large on an attribute titled "Size" give "Size:
        // Small, Large". An empty selection shows the bundle's "Filter.all" text instead.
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
        // Returns a copy in map order, so callers cannot alter availableOptions through it.
        return new ArrayList<>(availableOptions.keySet());
    }

    @Override
    public String getTitle(Object key) {
        // The key is mapped first, so an old key still finds its current title. An unknown key
        // returns null.
        return availableOptions.get(mapKey(key));
    }

    @Override
    public Icon getIcon(Object value) {
        // The raw value is compared, without mapping.
        if (NONE.equals(value)) {
            return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
        }
        // Every option other than NONE uses the attribute type's icon, enlarged by swapping in the
        // 24 form of the first 16 pattern the URL contains. Each occurrence of that pattern is
        // replaced, and a URL with none of the patterns is left as is.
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
        // Read-only view; setSelectedKeys is the only way to change the selection.
        return Collections.unmodifiableList(selectedKeys);
    }

    @Override
    public void setSelectedKeys(List<Object> selectedKeys) {
        // Copies into a new list of mapped string keys, so the caller's list can change afterwards
        // without effect.
        this.selectedKeys = selectedKeys
                .stream()
                .map(this::mapKey)
                .collect(Collectors.toList());
    }

    /**
     * Example with attribute UUID U and keys a, b, c: the result is "((($U [a] ~) ($U [b] ~) OR)
     * ($U [c] ~) OR)". Keys are wrapped in plain square brackets, NONE becomes "($U ?)", and no
     * selection gives "(0 0 =)". The combiner is not used, since the stream is sequential.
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
                            " [" + str + "] ~)";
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
        List<Object> keys = new ArrayList<>();
        if (filterString == null || filterString.trim().isEmpty()) {
            return keys;
        }
        // Only the whole string is trimmed, not each token. An empty token such as the middle one
        // in "a||b" is kept, while trailing empty tokens are dropped by split.
        String[] tokens = filterString.trim().split("\\|");
        for (String token : tokens) {
            keys.add(mapKey(token));
        }
        return keys;
    }

    private String keysToString(List<Object> keys) {
        if (keys.isEmpty()) {
            return "";
        }
        // Keys are mapped once more, so a list holding old keys is still written out with current
        // keys.
        return keys
                .stream()
                .map(this::mapKey)
                .map(Object::toString)
                .collect(Collectors.joining("|"));
    }

    private Object mapKey(Object inputKey) {
        // Returns the current key for an old key, and the string form of anything else, with null
        // giving "null". Example: with the row (s, Small, 1), both "1" and "s" map to "s".
        return oldKeyMappings.getOrDefault(inputKey, Objects.toString(inputKey));
    }
    
    private void parseOptions() {
        availableOptions.put(NONE, langBundle.getString("option.none"));

        String xml = OptionType.convertIfOldFormat(
                attributeType.getRefinement());

        XMLRefinement refinement = new XMLRefinement(
                OptionType.createOptionTemplate(xml), xml);
        
        // Reads only the first element of the parsed refinement.
        RefinementElement element = refinement.getElements().get(0);
        
        // For each row, column 0 is the key and column 1 the title. If the element has more than
        // two columns, column 2 is the old key mapped to this row's key.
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
