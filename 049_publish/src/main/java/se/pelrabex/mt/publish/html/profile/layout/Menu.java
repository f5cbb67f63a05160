/*
 * Menu node that holds other menu items, forming a tree that is stored as nested XML elements.
 * fromXML builds each child through MenuItem.createMenuItem and the child's own fromXML, recursing
 * for submenus. toXML writes children in list order, so a saved tree loads back in the same order.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class Menu extends MenuItem {

   /**
    * Title used until one is set or loaded.
    */
   private String titleKey = "NEW_KEY";
   private List<MenuItem> children = new ArrayList<MenuItem>();
   
   public Element toXML(Document doc) {
      Element e = doc.createElement("menu");
      e.setAttribute("title", getTitleKey());
      for (MenuItem item : children) {
         e.appendChild(item.toXML(doc));
      }
      return e;
   }
   
   /**
    * Only direct child elements are read; text nodes, unknown tags and children whose fromXML
    * returns false are skipped. A missing title attribute gives an empty title, and the menu
    * itself always loads.
    */
   public boolean fromXML(HTMLProfile profile, Element e) {
      setTitleKey(e.getAttribute("title"));
      
      NodeList nl = e.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) {
         Node node = nl.item(i);
         if (node instanceof Element) {
            // e is reused for the child because the title has already been read.
            e = (Element) node;
            MenuItem child = MenuItem.createMenuItem(e);
            if (child != null && child.fromXML(profile, e)) {
               addMenuItem(child);
            }
         }
      }
      return true;
   }

   public String getTitleKey() {
      return titleKey;
   }

   public void setTitleKey(String titleKey) {
      this.titleKey = titleKey;
   }

   public void addMenuItem(MenuItem item) {
      children.add(item);
   }
   
   public void addMenuItem(int index, MenuItem item) {
      children.add(index, item);
   }

   public boolean removeMenuItem(MenuItem item) {
      return children.remove(item);
   }

   public MenuItem removeMenuItem(int index) {
      return children.remove(index);
   }
   
   /**
    * Read-only view; children change only through the add and remove methods.
    */
   public List<MenuItem> getMenuItems() {
      return Collections.unmodifiableList(children);
   }
   
   /**
    * Walks nested menus depth-first and collects the model UUID of each ModelMenuItem; a model
    * linked more than once appears once.
    */
   public Set<String> getModelsUsedInMenu() {
      Set<String> result = new HashSet<String>();
      getModelsUsedInMenuImpl(result, this);
      return result;
   }
   
   private void getModelsUsedInMenuImpl(Set<String> result, Menu menu) {
      for (MenuItem item : menu.getMenuItems()) {
         if (item instanceof Menu) {
            getModelsUsedInMenuImpl(result, (Menu) item);
         }
         else if (item instanceof ModelMenuItem) {
            result.add(((ModelMenuItem) item).getModelUUID());
         }
      }
   }
}
