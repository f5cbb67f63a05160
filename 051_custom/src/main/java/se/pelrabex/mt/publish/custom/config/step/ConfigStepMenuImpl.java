/*
 * Configures a menu output step. Base loading fills the targets, the relative URL, the prefix
 * flags and the PDF switch from child elements, and load then turns the first direct menu-bar
 * child into a tree of menus and items. createMenu builds each MenuImpl, fills its title through
 * the shared reflective loader, and walks the element's children in order, recursing for nested
 * menu elements and creating one item object for each recognised tag. Each nested item class is a
 * plain holder whose annotated fields the same loader fills from XML attributes. Only getTarget
 * and getCopiedDocsTarget substitute variables and need init.
 */
package se.pelrabex.mt.publish.custom.config.step;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.custom.step.ConfigStepMenu;

public class ConfigStepMenuImpl extends AbstractConfigStep implements ConfigStepMenu {

    @XmlElement(name = "target")
    private String target;

    @XmlElement(name = "copied-docs-target")
    private String copiedDocsTarget;

    /**
     * Like the other prefix flags, this stays true unless the element holds text; once text is
     * present, true in any letter case keeps it true and anything else sets false.
     */
    @XmlElement(name = "show-model-prefix")
    private boolean showModelPrefix = true;

    @XmlElement(name = "show-object-prefix")
    private boolean showObjectPrefix = true;

    @XmlElement(name = "show-document-prefix")
    private boolean showDocumentPrefix = true;

    @XmlElement(name = "target-rel-url")
    private String targetRelURL;

    /**
     * Defaults to false; only text equal to true, ignoring case, switches it on.
     */
    @XmlElement(name = "generate-pdf")
    private boolean generatePDF = false;

    /**
     * Root of the menu tree; null until load finds a menu-bar child or setMenu is called.
     */
    private ConfigStepMenu.Menu root;

    @Override
    public String getTarget() {
        return substLegacy(target);
    }

    @Override
    public ConfigStepMenu.Menu getMenu() {
        return root;
    }

    public void setMenu(ConfigStepMenu.Menu menu) {
        root = menu;
    }

    @Override
    public String getCopiedDocsTarget() {
        return substLegacy(copiedDocsTarget);
    }

    public void setCopiedDocsTarget( String docsTarget) {
        copiedDocsTarget = docsTarget;
    }

    public boolean isShowModelPrefix() {
        return showModelPrefix;
    }

    public boolean isShowObjectPrefix() {
        return showObjectPrefix;
    }

    public boolean isShowDocumentPrefix() {
        return showDocumentPrefix;
    }

    @Override
    public boolean isGeneratePDF() {
        return generatePDF;
    }

    @Override
    public void load(Element element) {
        super.load(element);

        // Looks only at direct children, and the break means any second menu-bar is ignored.
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nl.item(i).getNodeName().equals("menu-bar")) {
                    Element menuBar = (Element)nl.item(i);
                    setMenu(createMenu(menuBar));
                    break;
                }
            }
        }
    }

    private ConfigStepMenu.Menu createMenu(Element element) {
        // The element's title attribute becomes the menu title; MenuImpl's items field has no
        // annotation, so the loader skips it.
        ConfigStepMenuImpl.MenuImpl menu = new MenuImpl();
        AbstractConfigStep.loadAutomagically(menu, element);
        NodeList nl = element.getChildNodes();
        // Children are added in document order; text nodes, comments and unrecognised tags are
        // skipped without error.
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element)nl.item(i);
                String tag  = child.getNodeName();
                if (tag.equals("menu")) {
                    // Recursion builds nested menus to whatever depth the XML has.
                    menu.addItem(createMenu(child));
                } else if (tag.equals("list")) {
                    ListItemImpl list = new ListItemImpl();
                    // A list-id attribute that is not a valid long makes the loader throw a
                    // RuntimeException, which aborts the whole load.
                    AbstractConfigStep.loadAutomagically(list, child);
                    menu.addItem(list);
                } else if (tag.equals("model")) {
                    ModelItemImpl model = new ModelItemImpl();
                    AbstractConfigStep.loadAutomagically(model, child);
                    menu.addItem(model);
                } else if (tag.equals("symbol")) {
                    SymbolItemImpl symbol = new SymbolItemImpl();
                    AbstractConfigStep.loadAutomagically(symbol, child);
                    menu.addItem(symbol);
                } else if (tag.equals("document")) {
                    DocumentItemImpl document = new DocumentItemImpl();
                    AbstractConfigStep.loadAutomagically(document, child);
                    menu.addItem(document);
                } else if (tag.equals("latest-changes")) {
                    LatestChangesItemImpl latestChanges = new LatestChangesItemImpl();
                    AbstractConfigStep.loadAutomagically(latestChanges, child);
                    menu.addItem(latestChanges);
                } else if (tag.equals("new-revisions")) {
                    NewRevisionsItemImpl newRevisions = new NewRevisionsItemImpl();
                    AbstractConfigStep.loadAutomagically(newRevisions, child);
                    menu.addItem(newRevisions);
                } else if (tag.equals("provided")) {
                    ProvidedItemImpl provided = new ProvidedItemImpl();
                    AbstractConfigStep.loadAutomagically(provided, child);
                    // The key is the element's full text content, including text inside any
                    // descendant elements; the loader itself reads only the provider-uuid
                    // attribute.
                    provided.setSerializedKey(child.getTextContent());
                    menu.addItem(provided);
                }
            }
        }
        return menu;
    }

    @Override
    public String getTargetRelURL() {
        // Returned without substitution, so it can be read before init.
        return targetRelURL;
    }

    public static class MenuImpl implements ConfigStepMenu.Menu {
        /**
         * This is the same list that getItems returns, so callers see the live contents and can
         * change them.
         */
        private List<Item> items = new ArrayList<>();
        @XmlAttribute(name = "title")
        private String title;

        public void setItems(List<Item> items) {
            // Stores the given list itself, so later addItem calls also change the caller's list.
            this.items = items;
        }

        public void addItem(Item item) {
            items.add(item);
        }

        @Override
        public List<Item> getItems() {
            return items;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * List entry whose id and two flags come from attributes; a missing or blank attribute leaves
     * the id at 0 and the flags false.
     */
    public static class ListItemImpl implements ConfigStepMenu.ListItem {
        @XmlAttribute(name = "list-id")
        private long listId;
        @XmlAttribute(name = "show-results")
        private boolean showResults;
        @XmlAttribute(name = "filter-on-active-model")
        private boolean filterOnActiveModel;

        @Override
        public long getListId() {
            return listId;
        }

        public void setListId(long id) {
            listId = id;
        }

        @Override
        public boolean isShowResults() {
            return showResults;
        }

        public void setShowResults(boolean showResults) {
            this.showResults = showResults;
        }

        @Override
        public boolean isFilterOnActiveModel() {
            return filterOnActiveModel;
        }

        public void setFilterOnActiveModel() {
            filterOnActiveModel = filterOnActiveModel;
        }
    }

    /**
     * Model entry whose uuid and titleKey attributes are stored as written; missing ones stay
     * null.
     */
    public static class ModelItemImpl implements ConfigStepMenu.ModelItem {
        @XmlAttribute(name = "uuid")
        private String uuid;
        @XmlAttribute(name = "titleKey")
        private String titleKey;

        @Override
        public String getUUID() {
            return uuid;
        }

        public void setUUID(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public String getTitleKey() {
            return titleKey;
        }

        public void setTitleKey(String title) {
            titleKey = title;
        }
    }

    /**
     * Symbol entry, loaded from the same uuid and titleKey attributes as the model entry.
     */
    public static class SymbolItemImpl implements ConfigStepMenu.SymbolItem {
        @XmlAttribute(name = "uuid")
        private String uuid;
        @XmlAttribute(name = "titleKey")
        private String titleKey;

        @Override
        public String getUUID() {
            return uuid;
        }

        public void setUUID(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public String getTitleKey() {
            return titleKey;
        }

        public void setTitleKey(String title) {
            titleKey = title;
        }
    }

    /**
     * Document entry whose identifier depends on whether a source attribute is given.
     */
    public static class DocumentItemImpl implements ConfigStepMenu.DocumentItem {
        @XmlAttribute(name = "uuid")
        private String uuid;
        @XmlAttribute(name = "source")
        private String source;
        @XmlAttribute(name = "id")
        private String id;
        @XmlAttribute(name = "titleKey")
        private String titleKey;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public String getSource() {
            // Without a source attribute the default mt.documents is reported.
            return source == null ? "mt.documents" : source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        @Override
        public String getID() {
            // Picks the identifier by source. With no source the uuid attribute is returned, so
            // uuid="A" gives A; with source="x" and id="7" it gives 7 and ignores uuid.
            return source == null ? uuid : id;
        }

        public void setID(String uuid) {
            id = uuid;
        }

        @Override
        public String getTitleKey() {
            return titleKey;
        }

        public void setTitleKey(String title) {
            titleKey = title;
        }
    }

    public static class LatestChangesItemImpl implements ConfigStepMenu.LatestChangesItem {
        /**
         * Stays false unless show-results holds true in any letter case.
         */
        @XmlAttribute(name = "show-results")
        private boolean showResults;

        @Override
        public boolean isShowResults() {
            return showResults;
        }

        public void setShowResults(boolean showResults) {
            this.showResults = showResults;
        }
    }

    public static class NewRevisionsItemImpl implements ConfigStepMenu.NewRevisionsItem {
        /**
         * Read the same way as the latest-changes entry: false unless the attribute says true.
         */
        @XmlAttribute(name = "show-results")
        private boolean showResults;

        @Override
        public boolean isShowResults() {
            return showResults;
        }

        public void setShowResults(boolean showResults) {
            this.showResults = showResults;
        }
    }

    /**
     * Entry holding a provider UUID from the provider-uuid attribute and a key string that
     * createMenu fills from the element text.
     */
    public static class ProvidedItemImpl implements ConfigStepMenu.ProvidedItem {
        @XmlAttribute(name = "provider-uuid")
        private String providerUUID;
        /**
         * Has no annotation, so only setSerializedKey fills it; null until then.
         */
        private String serializedKey;

        @Override
        public String getProviderUUID() {
            return providerUUID;
        }

        @Override
        public String getSerializedKey() {
            return serializedKey;
        }

        public void setSerializedKey(String key) {
            this.serializedKey = key;
        }
    }
}
