/*
 * Wraps a root element's attribute map as ElementInfo. The uuid and last-modified values are read
 * once in the constructor, while getAttribute looks up the map passed in.
 */
package se.pelrabex.mt.xml;

import java.util.Date;
import java.util.Map;

import se.pelrabex.extensions.xml.ElementInfo;

public class ElementInfoImpl implements ElementInfo {

    private final String uuid;
    private Date lastModified;
    private final Map<String, String> map;
    private final EntityType elementType;

    public ElementInfoImpl(EntityType elementType, Map<String, String> map) {
        this.elementType = elementType;
        this.map = map;
        this.uuid = map.get("uuid");
        // lastModified stays null when the attribute is absent, and a non-numeric value throws
        // NumberFormatException from the constructor.
        if (map.containsKey("last-modified")) {
            this.lastModified = new Date(Long.parseLong(map.get("last-modified")));
        }
    }

    @Override
    public EntityType getElementType() {
        return elementType;
    }

    @Override
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getAttribute(String name) {
        return map.get(name);
    }
}
