/*
 * Menu entry that shows a published list, stored as a "list" element holding the list's numeric
 * ID, its UUID and two display flags.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class ListMenuItem extends MenuItem {

   /**
    * setList keeps this and listUUID in step with list: -1 and "" when no list is set.
    */
   private long listID;
   private String listUUID;
   private PublishListProvider.PublishedList list;
   private boolean showResults = true;
   private boolean filterOnActiveModel = false;
   
   public Element toXML(Document doc) {
      Element e = doc.createElement("list");
      e.setAttribute("list-id", ""+listID);
      e.setAttribute("list-uuid", listUUID);
      e.setAttribute("show-results", showResults ? "true" : "false");
      e.setAttribute("filter-on-active-model", filterOnActiveModel ? "true" : "false");
      return e;
   }
   
   /**
    * Returns false when no list resolves, so Menu.fromXML drops the item. The "show-results" flag
    * is true only for the text "true".
    */
   public boolean fromXML(HTMLProfile profile, Element e) {
      setShowResults(new Boolean(e.getAttribute("show-results")));
      String val = e.getAttribute("filter-on-active-model");
      // A missing or empty attribute gives false.
      setFilterOnActiveModel(val != null && !val.isEmpty() ? Boolean.valueOf(val) : false);
      // Replaced by setList below with the UUID of the resolved list.
      listUUID = e.getAttribute("list-uuid");
      
      // When list-uuid is blank, the numeric list-id is used; a missing list-id then makes new
      // Long throw NumberFormatException.
      if (listUUID.trim().isEmpty())
         setList(profile.getListFromLegacyID(new Long(e.getAttribute("list-id"))));
      else
         setList(profile.getStaticList(listUUID));
      return list != null;
   }
   
   public String getListUUID() {
      return listUUID;
   }

   public PublishListProvider.PublishedList getList() {
      return list;
   }

   public void setList(PublishListProvider.PublishedList list) {
      this.list = list;
      listID = list == null ? -1 : list.getID();
      listUUID = list == null ? "" : list.getUUID();
   }

   public boolean isShowResults() {
      return showResults;
   }

   public void setShowResults(boolean showResults) {
      this.showResults = showResults;
   }

   public boolean isFilterOnActiveModel() {
      return filterOnActiveModel;
   }

   public void setFilterOnActiveModel(boolean filterOnActiveModel) {
      this.filterOnActiveModel = filterOnActiveModel;
   }
}
