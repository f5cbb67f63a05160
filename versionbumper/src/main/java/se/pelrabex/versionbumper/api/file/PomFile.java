package se.pelrabex.versionbumper.api.file;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.versionbumper.api.MavenCoordinate;
import se.pelrabex.versionbumper.api.VersionUpdaterLogger;

/**
 * A Maven pom.xml: reads the project's coordinate, modules and properties, and changes versions.
 */
public class PomFile extends XMLFile {

    public PomFile(Path path, VersionUpdaterLogger log) {
        super(path, log);
    }

    /**
     * @param path where the pom would be written, or null for a pom that is only read.
     * @param content the pom's bytes.
     */
    public PomFile(Path path, byte[] content, VersionUpdaterLogger log) {
        super(path, content, log);
    }

    private Element project() {
        return getDocument().getDocumentElement();
    }

    /**
     * @return the project's groupId, or the parent's when the project inherits it.
     */
    public String getGroupId() {
        String groupId = childText(project(), "groupId");
        if (groupId == null) {
            groupId = childText(child(project(), "parent"), "groupId");
        }
        return groupId;
    }

    public String getArtifactId() {
        return childText(project(), "artifactId");
    }

    /**
     * @return groupId, artifactId and version of the project; groupId and version may come from
     *         the parent.
     */
    public MavenCoordinate getMavenCoordinate() {
        String version = childText(project(), "version");
        if (version == null) {
            version = childText(child(project(), "parent"), "version");
        }
        return new MavenCoordinate(getGroupId(), getArtifactId(), version);
    }

    /**
     * @return the module folders listed in the pom, in order.
     */
    public List<String> getModules() {
        List<String> modules = new ArrayList<>();
        for (Element module : children(child(project(), "modules"), "module")) {
            modules.add(module.getTextContent().trim());
        }
        return modules;
    }

    /**
     * @return the value of a property in the properties section, or null.
     */
    public String getProperty(String name) {
        return childText(child(project(), "properties"), name);
    }

    /**
     * Sets a property in the properties section, adding the property (and the section) if it is
     * missing.
     */
    public void setProperty(String name, String value) {
        Element properties = child(project(), "properties");
        if (properties == null) {
            properties = appendChild(project(), "properties");
        }
        Element property = child(properties, name);
        if (property == null) {
            property = appendChild(properties, name);
            log.debug(String.format("%s: added property %s", getPath(), name));
        }
        setText(property, name, value);
    }

    /**
     * Sets the project's own version. A project without a version element inherits the parent's
     * and is left as it is.
     */
    public void setVersion(String version) {
        Element element = child(project(), "version");
        if (element == null) {
            log.debug(String.format("%s: version is inherited from the parent", getPath()));
            return;
        }
        setText(element, "version", version);
    }

    /**
     * Sets the version of the parent, if the parent is the given project.
     */
    public void setParentVersion(String groupId, String artifactId, String version) {
        Element parent = child(project(), "parent");
        if (parent == null
                || !Objects.equals(groupId, childText(parent, "groupId"))
                || !Objects.equals(artifactId, childText(parent, "artifactId"))) {
            log.debug(String.format("%s: parent is not %s:%s", getPath(), groupId, artifactId));
            return;
        }
        Element element = child(parent, "version");
        if (element == null) {
            element = appendChild(parent, "version");
        }
        setText(element, "parent version", version);
    }

    /**
     * Sets the version of every artifact item (the artifacts that the dependency plugin copies or
     * unpacks) with the coordinate's groupId and artifactId.
     */
    public void updateCopyArtifact(MavenCoordinate coordinate) {
        boolean found = false;
        for (Element item : descendants("artifactItem")) {
            if (Objects.equals(coordinate.getGroupId(), childText(item, "groupId"))
                    && Objects.equals(coordinate.getArtifactId(), childText(item, "artifactId"))) {
                found = true;
                Element version = child(item, "version");
                if (version == null) {
                    version = appendChild(item, "version");
                }
                setVersionText(version, coordinate.getGroupAndId(), coordinate.getVersion());
            }
        }
        if (!found) {
            log.info(String.format("%s: no artifact item %s", getPath(), coordinate.getGroupAndId()));
        }
    }

    /**
     * Sets the versions of the dependencies (also managed and plugin dependencies) found in the
     * map from "groupId:artifactId" to version. A version written as ${property} is changed in the
     * property when this pom defines it.
     *
     * @return true if any version was changed.
     */
    public boolean updateDependencies(Map<String, String> versions) {
        boolean changed = false;
        for (Element dependency : descendants("dependency")) {
            String key = childText(dependency, "groupId") + ":" + childText(dependency, "artifactId");
            String newVersion = versions.get(key);
            Element version = child(dependency, "version");
            if (newVersion == null || version == null) {
                continue;
            }
            changed |= setVersionText(version, key, newVersion);
        }
        return changed;
    }

    /**
     * Writes a version into an element, or into the property it refers to.
     */
    private boolean setVersionText(Element version, String what, String value) {
        String current = version.getTextContent().trim();
        if (current.startsWith("${") && current.endsWith("}")) {
            String name = current.substring(2, current.length() - 1);
            Element property = child(child(project(), "properties"), name);
            if (property == null) {
                log.info(String.format("%s: %s uses %s, which is not defined here", getPath(), what, current));
                return false;
            }
            return setText(property, name, value);
        }
        return setText(version, what, value);
    }

    private boolean setText(Element element, String what, String value) {
        String current = element.getTextContent().trim();
        if (current.equals(value)) {
            return false;
        }
        log.debug(String.format("%s: %s %s -> %s", getPath(), what, current, value));
        element.setTextContent(value);
        return true;
    }

    private List<Element> descendants(String localName) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = getDocument().getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private Element appendChild(Element parent, String localName) {
        Element element = getDocument().createElementNS(parent.getNamespaceURI(), localName);
        parent.appendChild(element);
        return element;
    }

    private static Element child(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && localName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e && localName.equals(e.getLocalName())) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    private static String childText(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }
}
