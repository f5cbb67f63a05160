/*
 * Gives each distinct icon string a stable index in first-seen order, so matrix cells can refer to
 * icons by number and getIcons maps the numbers back to strings. Edge icons are stored under an
 * "icon:edge/" prefix. Custom icons use the first value of the per-language map.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MatrixCellIconTracker {

    private final List<String> icons;

    public MatrixCellIconTracker() {
        icons = new ArrayList<>();
    }

    public int getEdgeIcon(String edgeType) {
        if (edgeType == null) {
            throw new IllegalArgumentException("edgeType cannot be null");
        }
        return getOrAdd("icon:edge/" + edgeType);
    }

    public int getIcon(String iconUrl) {
        return getOrAdd(iconUrl);
    }

    public int getCustomIcon(Map<UUID, String> iconURLByLanguage) {
        return getOrAdd(iconURLByLanguage.values().iterator().next());
    }

    public List<String> getIcons() {
        return icons;
    }

    /**
     * Linear lookup. A second request for the same string returns the same index, for example "a",
     * "b", "a" gives 0, 1, 0.
     */
    private int getOrAdd(String iconName) {
        int idx = icons.indexOf(iconName);

        if (idx == -1) {
            icons.add(iconName);
            return icons.size() - 1;
        } else {
            return idx;
        }
    }

}
