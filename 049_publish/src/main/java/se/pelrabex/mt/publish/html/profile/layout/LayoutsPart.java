/*
 * Profile part that owns the publication layouts: the page layout, the symbol and model info
 * layouts, and the menu and function layouts, plus settings for latest changes and new revisions.
 * load creates each layout with this part as owner, which gives it a path to the HTML profile,
 * then has it read from the shared "layout" element. save writes the layouts in the same order
 * into a new "layout" element under the document root. The two settings blocks are separate root
 * children; on load each is optional, and its defaults stay when it is absent.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.ProfilePart;

public class LayoutsPart implements ProfilePart {
 
   private HTMLProfile htmlProfile;
   
   private InfoLayouts symbolLayouts;
   private InfoLayouts modelLayouts;
   private PageLayout pageLayout;
   private MenuLayout menuLayout;
   private FunctionsLayout functionsLayout;
   /**
    * Default kept when the profile has no latest-changes settings.
    */
   private int numLatestChanges = 10;
   private NewRevisions newRevisions = new NewRevisions();
   
   public LayoutsPart(HTMLProfile htmlProfile) {
      this.htmlProfile = htmlProfile;
   }
   
   public InfoLayouts getSymbolLayouts() {
      return symbolLayouts;
   }

   public InfoLayouts getModelLayouts() {
      return modelLayouts;
   }

   public PageLayout getPageLayout() {
      return pageLayout;
   }

   public MenuLayout getMenuLayout() {
      return menuLayout;
   }

   public FunctionsLayout getFunctionsLayout() {
      return functionsLayout;
   }
   
   public HTMLProfile getHtmlProfile() {
      return htmlProfile;
   }

   public int getNumLatestChanges() {
      return numLatestChanges;
   }

   public void setNumLatestChanges(int numLatestChanges) {
      this.numLatestChanges = numLatestChanges;
   }

   public NewRevisions getNewRevisions() {
      return newRevisions;
   }

   public void setNewRevisions(NewRevisions newRevisions) {
      this.newRevisions = newRevisions;
   }

   public void load(PublishProfile mtProfile, Document doc, Document defaultProfile) {
      // Only the first "layout" element is used, and every layout reads from it.
      Element layouts = (Element) doc.getElementsByTagName("layout").item(0);  
      pageLayout = new PageLayout(this);
      pageLayout.load(htmlProfile, layouts);
      symbolLayouts = new InfoLayouts(this, false);
      symbolLayouts.load(htmlProfile, layouts);
      modelLayouts = new InfoLayouts(this, true);
      modelLayouts.load(htmlProfile, layouts);
      menuLayout = new MenuLayout(this);
      menuLayout.load(htmlProfile, layouts);
      functionsLayout = new FunctionsLayout(this);
      functionsLayout.load(htmlProfile, layouts);
      
      NodeList nl = doc.getElementsByTagName("latest-changes-settings");
      if (nl.getLength() > 0) {
         Element e = (Element) nl.item(0);         
         String numChanges = ((Element)e.getElementsByTagName("num-changes").item(0)).getTextContent();
         setNumLatestChanges(new Integer(numChanges)); 
      }
      
      nl = doc.getElementsByTagName("new-revisions-settings");
      if (nl.getLength() > 0) {
         Element e = (Element) nl.item(0);
         // The fields of the existing NewRevisions object are overwritten; no new object is made.
         newRevisions.type = ((Element)e.getElementsByTagName("type").item(0)).getTextContent();
         String value = ((Element)e.getElementsByTagName("value").item(0)).getTextContent();
         // With "numdays" the value is a day count; any other type reads it as epoch milliseconds,
         // so "1000" becomes a Date one second after the epoch.
         if ("numdays".equals(newRevisions.type)) {
            newRevisions.numDays = new Integer(value);
         } else {
            newRevisions.sinceDate = new Date(new Long(value));
         }
      }      
   }

   /**
    * Both settings blocks are always written, so a saved profile reloads with its own values
    * rather than defaults.
    */
   public void save(MutablePublishProfile mtProfile, Document doc) {
      Element layouts = doc.createElement("layout");
      doc.getDocumentElement().appendChild(layouts);      
      pageLayout.save(htmlProfile, doc, layouts);
      symbolLayouts.save(htmlProfile, doc, layouts);
      modelLayouts.save(htmlProfile, doc, layouts);
      menuLayout.save(htmlProfile, doc, layouts);
      functionsLayout.save(htmlProfile, doc, layouts);
      
      Element e = doc.createElement("latest-changes-settings");
      doc.getDocumentElement().appendChild(e);
      Element numChanges = doc.createElement("num-changes");
      e.appendChild(numChanges);
      numChanges.setTextContent(""+numLatestChanges);
      
      e = doc.createElement("new-revisions-settings");
      doc.getDocumentElement().appendChild(e);
      Element type = doc.createElement("type");
      e.appendChild(type);
      type.setTextContent(newRevisions.type);
      Element value = doc.createElement("value");
      e.appendChild(value);
      // Mirrors load: a day count for "numdays", otherwise the since-date as milliseconds from
      // getTime.
      if (newRevisions.type.equals("numdays")) {
         value.setTextContent(""+newRevisions.numDays);
      }
      else
      {
         value.setTextContent(""+newRevisions.sinceDate.getTime());
      }
   }
      
   /**
    * Either numDays or sinceDate applies, chosen by type; only that one is saved and loaded, and
    * the other keeps its default. sinceDate defaults to the moment the object is created.
    */
   public static class NewRevisions {
      public String type = "numdays"; // sincedate
      public int numDays = 30;
      public Date sinceDate = new Date();
   }
}
