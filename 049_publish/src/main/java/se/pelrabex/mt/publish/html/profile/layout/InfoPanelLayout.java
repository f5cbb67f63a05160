/*
 * Holds the field layout of one information panel and reads and writes it as XML. A panel is
 * either untabbed, with its single field list stored under the key null, or tabbed, with tabKeys
 * giving tab order and tabContent mapping each key to its fields; the mutators keep the two in
 * step. load fills both from a panel element, building each field from its "type" attribute, and
 * save writes them back in the same shape, in tabKeys order. copy rebuilds the panel for another
 * InfoLayout, re-targeting each field.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.fields.AttributeField;
import se.pelrabex.mt.publish.html.profile.fields.DescriptionField;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.publish.html.profile.fields.ListField;
import se.pelrabex.mt.publish.html.profile.fields.ModelCustomRelationField;
import se.pelrabex.mt.publish.html.profile.fields.ModelExtensionField;
import se.pelrabex.mt.publish.html.profile.fields.SymbolCustomRelationField;
import se.pelrabex.mt.publish.html.profile.fields.VertexExtensionField;

public class InfoPanelLayout {

   private InfoLayout layout;
   /**
    * Template fields keyed by type ID; loadContent places copies of these in a panel, not the
    * templates themselves.
    */
   private Map<String, HTMLField> allFields;
   private HTMLPanel panelType;
   
   /**
    * Tab order, holding a single null entry when the panel is untabbed; its keys are the same as
    * tabContent's keys.
    */
   private List<String> tabKeys = new ArrayList<String>();
   private Map<String, List<HTMLField>> tabContent = new LinkedHashMap<String, List<HTMLField>>();
   
   public InfoPanelLayout(InfoLayout layout, Map<String, HTMLField> allFields) {
      this.layout = layout;
      this.allFields = allFields;
   }
   
   public InfoLayout getLayout() {
      return layout;
   }
   
   public HTMLPanel getPanelType() {
      return panelType;
   }
   
   public List<HTMLField> getAvailableFields() {
      return new ArrayList<HTMLField>(allFields.values());
   }
   
   public List<String> getTabKeys() {
      return new ArrayList<String>(tabKeys);
   }
   
   /**
    * Returns the stored list itself, so adding or removing fields through it changes the panel;
    * null for an unknown key. Pass null for an untabbed panel.
    */
   public List<HTMLField> getContent(String tabKey) {
      return tabContent.get(tabKey);
   }
   
   /**
    * An untabbed panel keeps its fields under the null key, so the presence of that key is the
    * flag.
    */
   public boolean isTabsEnabled() {
      return !tabContent.containsKey(null);
   }
   
   /**
    * Renaming to a key held by a different tab throws; renaming a key to itself is allowed, and an
    * unknown oldKey is ignored. The renamed key moves to the end of tabContent's iteration order
    * but keeps its place in tabKeys, which save uses for order.
    */
   public void renameTabKey(String oldKey, String newKey) {
      int index = tabKeys.indexOf(oldKey);
      if (index >= 0) {
         int other = tabKeys.indexOf(newKey);
         if (other >= 0 && other != index)
            throw new IllegalStateException("The key is already used in this panel: " + newKey);
         List<HTMLField> list = tabContent.remove(oldKey);
         tabContent.put(newKey, list);
         tabKeys.remove(index);
         tabKeys.add(index, newKey);
      }
   }
   
   /**
    * Duplicate keys throw. On an untabbed panel the index is ignored and the existing fields move
    * from the null key to the new tab, which becomes the only one. Example: an untabbed panel with
    * fields [x, y] and addTab("A", 3) gives tabKeys [A], with A holding [x, y].
    */
   public void addTab(String tabKey, int index) {
      if (tabKeys.contains(tabKey))
         throw new IllegalStateException("The key is already used in this panel: " + tabKey);
      if (isTabsEnabled()) {
         tabContent.put(tabKey, new ArrayList<HTMLField>());
         tabKeys.add(index, tabKey);
      }
      else {
         // An untabbed panel has exactly one entry, under the null key.
         List<HTMLField> fields = tabContent.values().iterator().next();
         tabContent.clear();
         tabContent.put(tabKey, fields);
         tabKeys.clear();
         tabKeys.add(tabKey);
      }
   }
   
   public void addTab(String tabKey) {
      addTab(tabKey, getTabKeys().size());
   }
   
   /**
    * Removing the last remaining tab makes the panel untabbed again and keeps that tab's fields
    * under null. Example: with tabs [A, B], removing B leaves [A]; removing A then leaves tabKeys
    * [null] holding A's former fields.
    */
   public void removeTab(String tabKey) {
      if (!isTabsEnabled()) {
         throw new IllegalStateException("Tabs are not enabled");
      }
      tabKeys.remove(tabKey);
      List<HTMLField> fields = tabContent.remove(tabKey);
      
      if (tabKeys.isEmpty()) {
         tabKeys.add(null);
         tabContent.put(null, fields);
      }
   }
   
   /**
    * getElementsByTagName matches "tab" elements at any depth, in document order; each tab's "key"
    * attribute becomes its key.
    */
   public void load(HTMLProfile htmlProfile, Element panelElement) {
      panelType = HTMLPanel.byID(panelElement.getAttribute("id"));
      NodeList nl = panelElement.getElementsByTagName("tab");
      // Without tab elements the panel is untabbed, and its content elements are read directly
      // from the panel.
      if (nl.getLength() == 0) {
         tabKeys.add(null);
         tabContent.put(null, loadContent(panelElement));
      }
      else {
         for (int i = 0; i < nl.getLength(); i++) {
            Element tabElement = (Element) nl.item(i);
            String tabKey = tabElement.getAttribute("key");
            tabKeys.add(tabKey);
            tabContent.put(tabKey, loadContent(tabElement));
         }
      }
   }
   
   /**
    * panelType is set only by load and copy, so one of them must run first. An untabbed panel gets
    * its content straight under the panel element, which is the shape load reads back.
    */
   public void save(HTMLProfile htmlProfile, Document doc, Element panelElement) {
      panelElement.setAttribute("id", panelType.getID());
      if (tabContent.containsKey(null)) {
         saveContent(doc, panelElement, tabContent.get(null));
      }
      else {
         for (String key : tabKeys) {
            Element tab = doc.createElement("tab");
            panelElement.appendChild(tab);
            tab.setAttribute("key", key);
            saveContent(doc, tab, tabContent.get(key));
         }
      }
   }
   
   /**
    * Builds one field per "content" element below parentElement, in document order. The "type"
    * attribute selects the kind by prefix, tried in the order below, and the text after the prefix
    * is a numeric ID, a UUID or a provider ID. Example: "static-list-42" yields a ListField for ID
    * 42 among the profile's static lists. Numeric suffixes go through new Long, so a non-numeric
    * suffix throws NumberFormatException.
    */
   private List<HTMLField> loadContent(Element parentElement) {
      List<HTMLField> list = new ArrayList<HTMLField>();
      NodeList nl = parentElement.getElementsByTagName("content");
      MTLanguage lang = layout.getInfoLayouts().getCurrentLanguage();
      Collection<MTLanguage> langs = layout.getInfoLayouts().getLanguages();
      for (int i = 0; i < nl.getLength(); i++) {
         // Stays null when nothing matches, which also skips the settings step below.
         HTMLField field = null;
         String type = ((Element) nl.item(i)).getAttribute("type");
         
         if (type.startsWith("symbol-custom-relation-")) {
            List<MTList> relations = getLayout().getInfoLayouts().getLayoutsPart().getHtmlProfile().getSymbolCustomRelations();
            String idString = type.substring("symbol-custom-relation-".length());
            list.add(field = new SymbolCustomRelationField(relations, new Long(idString),
                                                           layout.getType()));
         }
         else if (type.startsWith("model-custom-relation-")) {
            List<MTList> relations = getLayout().getInfoLayouts().getLayoutsPart().getHtmlProfile().getModelCustomRelations();
            String idString = type.substring("model-custom-relation-".length());
            list.add(field = new ModelCustomRelationField(relations, new Long(idString)));
         }
         else if (type.startsWith("static-list-")) {
            List<PublishListProvider.PublishedList> staticLists = getLayout().getInfoLayouts().getLayoutsPart().getHtmlProfile().getStaticLists();
            String idString = type.substring("static-list-".length());
            list.add(field = new ListField(staticLists, new Long(idString)));
         }
         else if (type.startsWith("model-descriptions-")) {
            List<MTAttributeType> types = getLayout().getInfoLayouts().getLayoutsPart().getHtmlProfile().getDescriptionTypes();
            String uuid = type.substring("model-descriptions-".length());
            list.add(field = new DescriptionField(false,
                                                  DescriptionField.filter(types, layout.getInfoLayouts().getProfile().getAttributeDataTypes()),
                                                  uuid));
         }
         else if (type.startsWith("symbol-descriptions-")) {
            List<MTAttributeType> types = getLayout().getInfoLayouts().getLayoutsPart().getHtmlProfile().getDescriptionTypes();
            String uuid = type.substring("symbol-descriptions-".length());
            list.add(field = new DescriptionField(true,
                                                  DescriptionField.filter(types, layout.getInfoLayouts().getProfile().getAttributeDataTypes()),
                                                  uuid));
         }
         else if (type.startsWith("model-attributes-")) {
            List<MTAttributeType> types = getLayout().getInfoLayouts().getLayoutsPart().getHtmlProfile().getDescriptionTypes();
            String uuid = type.substring("model-attributes-".length());
            list.add(field = new AttributeField(false,
                                                AttributeField.filter(types, layout.getInfoLayouts().getProfile().getAttributeDataTypes(),
                                                                      layout.getInfoLayouts().getProfile().getContext().getAttributeWebWidgets()),
                                                uuid));
         }
         else if (type.startsWith("symbol-attributes-")) {
            List<MTAttributeType> types = getLayout().getInfoLayouts().getLayoutsPart().getHtmlProfile().getDescriptionTypes();
            String uuid = type.substring("symbol-attributes-".length());
            list.add(field = new AttributeField(true,
                                                AttributeField.filter(types, layout.getInfoLayouts().getProfile().getAttributeDataTypes(),
                                                                      layout.getInfoLayouts().getProfile().getContext().getAttributeWebWidgets()),
                                                uuid));
         }
         else if (type.startsWith("vertex-field-")) {
            Collection<VertexFieldProvider> providers = getLayout().getInfoLayouts().getLayoutsPart().getHtmlProfile().getContext().getVertexFieldProviders();
            String providerID = type.substring("vertex-field-".length());
            // When no provider has a matching ID, no field is added.
            for (VertexFieldProvider provider : providers) {
               if (provider.getProviderID().equals(providerID)) {
                  list.add(field = new VertexExtensionField(provider, langs, lang));
                  break;
               }
            }
         }
         else if (type.startsWith("model-field-")) {
            Collection<ModelFieldProvider> providers = getLayout().getInfoLayouts().getLayoutsPart().getHtmlProfile().getContext().getModelFieldProviders();
            String providerID = type.substring("model-field-".length());
            for (ModelFieldProvider provider : providers) {
               if (provider.getProviderID().equals(providerID)) {
                  list.add(field = new ModelExtensionField(provider, langs, lang));
                  break;
               }
            }
         }
         else if (allFields.containsKey(type)) {
            list.add(field = allFields.get(type).copy());
         }
         
         // Only the first settings element is passed to the field.
         NodeList settings = ((Element) nl.item(i)).getElementsByTagName("settings");
         if (field != null && settings.getLength() > 0) {
            field.load((Element)settings.item(0));
         }
      }
      return list;
   }
   
   /**
    * Always writes a "settings" child, even if the field puts nothing in it, matching what
    * loadContent reads back.
    */
   private void saveContent(Document doc, Element parentElement, List<HTMLField> fields) {
      for (HTMLField field : fields) {
         Element contentElement = doc.createElement("content");
         parentElement.appendChild(contentElement);
         contentElement.setAttribute("type", field.getTypeID());
         
         Element settingsElement = doc.createElement("settings");
         contentElement.appendChild(settingsElement);
         field.save(doc, settingsElement);
      }
   }
   
   /**
    * Creates the panel through layoutCopy so it belongs to the new layout, then keeps the panel
    * type and the tab order, including a null key. Each field is recreated for the new layout's
    * type; fields whose copyToNewLayout returns null are dropped, so a tab can end up shorter or
    * empty.
    */
   InfoPanelLayout copy(InfoLayout layoutCopy) {
      InfoPanelLayout copy = layoutCopy.createPanelLayout();
      copy.panelType = this.panelType;
      for (String key : tabKeys) {
         List<HTMLField> fields = new ArrayList<HTMLField>();
         for (HTMLField field : tabContent.get(key)) {
            HTMLField fieldCopy = field.copyToNewLayout(layoutCopy.getType());
            if (fieldCopy != null) {
               fields.add(fieldCopy);
            }
         }
         copy.tabKeys.add(key);
         copy.tabContent.put(key, fields);
      }
      return copy;
   }
}
