/*
 * Menu entry for the latest-changes view, with one flag stored as the "show-results" attribute of
 * a "latest-changes" element.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class LatestChangesMenuItem extends MenuItem {

   private boolean showResults = false;
   
   public Element toXML(Document doc) {
      Element e = doc.createElement("latest-changes");
      e.setAttribute("show-results", showResults ? "true" : "false");
      return e;
   }
   
   public boolean fromXML(HTMLProfile profile, Element e) {
      // new Boolean gives true only for "true" in any letter case, so a missing attribute reads as
      // false; this item always loads.
      setShowResults(new Boolean(e.getAttribute("show-results")));
      return true;
   }

   public boolean isShowResults() {
      return showResults;
   }

   public void setShowResults(boolean showResults) {
      this.showResults = showResults;
   }
}
