/*
 * Base of all menu entries: toXML writes one element, and fromXML reads it back and returns false
 * when the entry can't be used, so that Menu.fromXML drops it.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public abstract class MenuItem {
   
   public abstract Element toXML(Document doc);
   
   public abstract boolean fromXML(HTMLProfile profile, Element e);
   
   /**
    * Chooses the subclass from the element's tag name and returns it empty, so the caller must
    * then call fromXML; an unknown tag returns null.
    */
   public static MenuItem createMenuItem(Element e) {
      String name = e.getTagName();
      if ("list".equals(name)) {
         return new ListMenuItem();         
      } else if ("menu".equals(name)) {
         return new Menu();
      } else if ("model".equals(name)) {
         return new ModelMenuItem();
      } else if ("symbol".equals(name)) {
         return new SymbolMenuItem();
      } else if ("document".equals(name)) {
         return new DocumentMenuItem();
      } else if ("latest-changes".equals(name)) {
         return new LatestChangesMenuItem();
      } else if ("new-revisions".equals(name)) {
         return new NewRevisionsMenuItem();
      } else if ("provided".equals(name)) {
         return new ProvidedMenuItem();
      }
      return null;         
   }
}
