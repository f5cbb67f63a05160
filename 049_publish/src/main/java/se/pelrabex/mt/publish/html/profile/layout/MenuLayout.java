/*
 * Holds the menu-bar settings of an HTML publish profile and moves them to and from a DOM layouts
 * element. The settings are show flags and icon references for the email, bookmark, print, home
 * and toggle-panels buttons, the PDF and DOC report options with a report profile title and id,
 * and an export option. load reads the settings and hands the menu-bar element to the inherited
 * fromXML. save writes them back and appends the menu items last through toXML. Icon references
 * are kept as strings and turned into URLs only on read, through the HTML profile that load or
 * setHtmlProfile stored.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;

/**
 * A Menu whose item list is written as a menu-bar element, with extra per-button settings around
 * it that the inherited Menu code does not handle.
 */
public class MenuLayout extends Menu
{
    private LayoutsPart layoutsPart;
    /**
     * Set by load or setHtmlProfile. Every icon getter goes through it, so one of those must run
     * before any icon is read.
     */
    private HTMLProfile htmlProfile;
    private boolean showEmail=true;
    private String emailIcon="icon:16/mail.png";
    private boolean showBookmark=true;
    private String bookmarkIcon="icon:16/star2_yellow.png";
    private boolean showPrint=true;
    private String printIcon="icon:16/printer_2.png";
    private boolean showHome=true;
    private String homeIcon="icon:16/house.png";
    private boolean showTogglePanels=true;
    private String togglePanelsIcon="icon:16/window.png";
    /**
     * Both start false. load can switch them on but never back off, since it only reacts to the
     * presence of a report or export element.
     */
    private boolean showReport=false;
    private boolean showExport=false;
    private String reportProfile = null;
    /**
     * Stays null unless a report-id element is read or setReportProfile gets a
     * MutablePublishProfile. save writes report-id only when it is non-null.
     */
    private Long reportProfileId;
    private boolean reportPDF=false;
    private String pdfIcon="icon:16/document.png";
    private boolean reportDOC=false;
    private String docIcon="icon:16/document.png";
    private String exportIcon="icon:t16/document_empty_landscape.png";

    public MenuLayout(LayoutsPart layoutsPart)
    {
        this.layoutsPart=layoutsPart;
    }

    public LayoutsPart getLayoutsPart()
    {
        return layoutsPart;
    }

    /**
     * Each setting is overwritten only when its element is found, so anything missing keeps its
     * current value, which is the field default on a fresh instance. Calling load twice on the
     * same object therefore merges the two inputs instead of resetting.
     */
    public void load(HTMLProfile htmlProfile, Element layoutsElement)
    {
        this.htmlProfile=htmlProfile;
        // getElementsByTagName searches all descendants at any depth in document order, and
        // item(0) takes the first match. Later duplicates of a tag are ignored.
        NodeList nl=layoutsElement.getElementsByTagName("menu-bar");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            fromXML(htmlProfile, e);
        }
        nl=layoutsElement.getElementsByTagName("show-email");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            // The Boolean string constructor, like Boolean.valueOf used further down, gives true
            // only for "true" in any letter case. Any other text, including an empty element,
            // gives false.
            showEmail=new Boolean(e.getTextContent());
        }
        nl=layoutsElement.getElementsByTagName("email-icon");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            emailIcon=e.getTextContent();
        }
        nl=layoutsElement.getElementsByTagName("show-bookmark");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            showBookmark=new Boolean(e.getTextContent());
        }
        nl=layoutsElement.getElementsByTagName("bookmark-icon");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            bookmarkIcon=e.getTextContent();
        }
        nl=layoutsElement.getElementsByTagName("show-print");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            showPrint=new Boolean(e.getTextContent());
        }
        nl=layoutsElement.getElementsByTagName("print-icon");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            printIcon=e.getTextContent();
        }
        nl=layoutsElement.getElementsByTagName("show-home");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            showHome=new Boolean(e.getTextContent());
        }
        nl=layoutsElement.getElementsByTagName("home-icon");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            homeIcon=e.getTextContent();
        }

        nl=layoutsElement.getElementsByTagName("show-toggle-panels");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            showTogglePanels=new Boolean(e.getTextContent());
        }
        nl=layoutsElement.getElementsByTagName("toggle-panels-icon");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            togglePanelsIcon=e.getTextContent();
        }

        nl=layoutsElement.getElementsByTagName("report-pdf");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            reportPDF=Boolean.valueOf(e.getTextContent());
        }

        nl=layoutsElement.getElementsByTagName("report-doc");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            reportDOC=Boolean.valueOf(e.getTextContent());
        }
        // A report element enables the report option and supplies the report profile title as its
        // text. The exact tag name does not match report-pdf or report-doc.
        nl=layoutsElement.getElementsByTagName("report");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            showReport=true;
            reportProfile=e.getTextContent();
            // report-id is looked up only when a report element exists. Text that is not a valid
            // long makes Long.parseLong throw NumberFormatException, which stops load, so the
            // settings after this point are not read.
            nl=layoutsElement.getElementsByTagName("report-id");
            if(nl.getLength()>0)
            {
                e=(Element)nl.item(0);
                reportProfileId=Long.parseLong(e.getTextContent());
            }
        }

        nl=layoutsElement.getElementsByTagName("pdf-icon");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            pdfIcon=e.getTextContent();
        }

        nl=layoutsElement.getElementsByTagName("doc-icon");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            docIcon=e.getTextContent();
        }

        // The element's content is not used: its presence alone sets showExport.
        nl=layoutsElement.getElementsByTagName("export");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            showExport=true;
        }

        nl=layoutsElement.getElementsByTagName("export-icon");
        if(nl.getLength()>0)
        {
            Element e=(Element)nl.item(0);
            exportIcon=e.getTextContent();
        }

    }

    /**
     * Appends the child elements to layoutsElement in a fixed order: the five show flags, the five
     * button icons, the report-pdf and report-doc flags, the pdf, doc and export icons, and
     * show-export. Conditional report and export elements follow, and the menu-bar comes last.
     * Flags are written as the literal text true or false, so load parses them back to the same
     * values.
     */
    public void save(HTMLProfile htmlProfile, Document doc, Element layoutsElement)
    {
        Element e = doc.createElement("show-email");
        e.setTextContent(showEmail?"true":"false");
        layoutsElement.appendChild(e);

        e = doc.createElement("show-bookmark");
        e.setTextContent(showBookmark?"true":"false");
        layoutsElement.appendChild(e);

        e = doc.createElement("show-print");
        e.setTextContent(showPrint?"true":"false");
        layoutsElement.appendChild(e);

        e = doc.createElement("show-home");
        e.setTextContent(showHome?"true":"false");
        layoutsElement.appendChild(e);

        e = doc.createElement("show-toggle-panels");
        e.setTextContent(showTogglePanels?"true":"false");
        layoutsElement.appendChild(e);

        e = doc.createElement("email-icon");
        e.setTextContent(emailIcon);
        layoutsElement.appendChild(e);

        e = doc.createElement("bookmark-icon");
        e.setTextContent(bookmarkIcon);
        layoutsElement.appendChild(e);

        e = doc.createElement("print-icon");
        e.setTextContent(printIcon);
        layoutsElement.appendChild(e);

        e = doc.createElement("home-icon");
        e.setTextContent(homeIcon);
        layoutsElement.appendChild(e);

        e = doc.createElement("toggle-panels-icon");
        e.setTextContent(togglePanelsIcon);
        layoutsElement.appendChild(e);

        e = doc.createElement("report-pdf");
        e.setTextContent(Boolean.toString(reportPDF));
        layoutsElement.appendChild(e);

        e = doc.createElement("report-doc");
        e.setTextContent(Boolean.toString(reportDOC));
        layoutsElement.appendChild(e);

        e = doc.createElement("pdf-icon");
        e.setTextContent(pdfIcon);
        layoutsElement.appendChild(e);

        e = doc.createElement("doc-icon");
        e.setTextContent(docIcon);
        layoutsElement.appendChild(e);

        e = doc.createElement("export-icon");
        e.setTextContent(exportIcon);
        layoutsElement.appendChild(e);

        e = doc.createElement("show-export");
        e.setTextContent(showExport?"true":"false");
        layoutsElement.appendChild(e);

        // report is written only when the option is on, and report-id only when an id is known. An
        // id without an enabled report is never saved, which matches load reading report-id only
        // under report.
        if(showReport)
        {
            e = doc.createElement("report");
            e.setTextContent(reportProfile);
            layoutsElement.appendChild(e);
            if(reportProfileId!=null)
            {
                e = doc.createElement("report-id");
                e.setTextContent(Long.toString(reportProfileId));
                layoutsElement.appendChild(e);
            }
        }

        // An empty export element is written because load decides showExport by this element's
        // presence.
        if(showExport)
        {
            e = doc.createElement("export");
            layoutsElement.appendChild(e);
        }

        // Existing children of layoutsElement are not removed, so saving into an element that
        // already holds settings adds a second copy of each tag. load would then read the first
        // copy.
        layoutsElement.appendChild(toXML(doc));
    }

    /**
     * Writes a menu-bar element with an empty title attribute and one child per menu item, in list
     * order. Each child comes from the item's own toXML.
     */
    @Override
    public Element toXML(Document doc)
    {
        Element e=doc.createElement("menu-bar");
        e.setAttribute("title", "");
        for(MenuItem item: getMenuItems())
            e.appendChild(item.toXML(doc));
        return e;
    }

    public boolean isShowBookmark()
    {
        return showBookmark;
    }

    public void setShowBookmark(boolean showBookmark)
    {
        this.showBookmark=showBookmark;
    }

    public boolean isShowEmail()
    {
        return showEmail;
    }

    public void setShowEmail(boolean showEmail)
    {
        this.showEmail=showEmail;
    }

    public boolean isShowHome()
    {
        return showHome;
    }

    public void setShowHome(boolean showHome)
    {
        this.showHome=showHome;
    }

    public boolean isShowPrint()
    {
        return showPrint;
    }

    public void setShowPrint(boolean showPrint)
    {
        this.showPrint=showPrint;
    }

    public boolean isShowTogglePanels()
    {
        return showTogglePanels;
    }

    public void setShowTogglePanels(boolean showTogglePanels)
    {
        this.showTogglePanels=showTogglePanels;
    }

    /**
     * Resolves the stored string through the HTML profile. Before load or setHtmlProfile,
     * getHtmlProfile returns null and this throws NullPointerException. The other icon getters
     * work the same way.
     */
    public URL getBookmarkIcon()
    {
        return getHtmlProfile().getIconURL(bookmarkIcon);
    }

    /**
     * Stores the URL's external form. The matching getter passes that string back through
     * getIconURL instead of returning this URL object, and a null argument throws
     * NullPointerException. The other icon setters work the same way.
     */
    public void setBookmarkIcon(URL bookmarkIcon)
    {
        this.bookmarkIcon=bookmarkIcon.toExternalForm();
    }

    public URL getEmailIcon()
    {
        return getHtmlProfile().getIconURL(emailIcon);
    }

    public void setEmailIcon(URL emailIcon)
    {
        this.emailIcon=emailIcon.toExternalForm();
    }

    public URL getHomeIcon()
    {
        return getHtmlProfile().getIconURL(homeIcon);
    }

    public void setHomeIcon(URL homeIcon)
    {
        this.homeIcon=homeIcon.toExternalForm();
    }

    public HTMLProfile getHtmlProfile()
    {
        return htmlProfile;
    }

    public void setHtmlProfile(HTMLProfile htmlProfile)
    {
        this.htmlProfile=htmlProfile;
    }

    public URL getPrintIcon()
    {
        return getHtmlProfile().getIconURL(printIcon);
    }

    public void setPrintIcon(URL printIcon)
    {
        this.printIcon=printIcon.toExternalForm();
    }

    public URL getTogglePanelsIcon()
    {
        return getHtmlProfile().getIconURL(togglePanelsIcon);
    }

    public void setTogglePanelsIcon(URL togglePanelsIcon)
    {
        this.togglePanelsIcon=togglePanelsIcon.toExternalForm();
    }

    public boolean isShowReport()
    {
        return showReport;
    }

    public void setShowReport( boolean v )
    {
        showReport=v;
    }

    public boolean isShowExport()
    {
        return showExport;
    }

    public void setShowExport( boolean v )
    {
        showExport=v;
    }

    public void setExportIcon( URL ico )
    {
        exportIcon = ico.toExternalForm();

    }

    public URL getExportIcon()
    {
        return getHtmlProfile().getIconURL(exportIcon);
    }

    public void setReportPDF( boolean v )
    {
        reportPDF=v;
    }

    public boolean isReportPDF()
    {
        return reportPDF;
    }

    public void setReportDOC( boolean v )
    {
        reportDOC=v;
    }

    public boolean isReportDOC()
    {
        return reportDOC;
    }

    public void setReportProfile( PublishProfile profile )
    {
        // A null profile clears both the title and the id. instanceof is false for null, so the
        // else branch runs.
        reportProfile=profile==null?null:profile.getTitle();
        // Only a MutablePublishProfile supplies an id. For any other profile the title is kept and
        // the id is cleared, so save then writes report without report-id.
        if(profile instanceof MutablePublishProfile)
        {
            reportProfileId=((MutablePublishProfile)profile).getID();
        }
        else
        {
            reportProfileId=null;
        }

    }

    public String getReportProfile()
    {
        return reportProfile;
    }

    public Long getReportProfileId()
    {
        return reportProfileId;
    }

    public URL getPdfIcon()
    {
        return getHtmlProfile().getIconURL(pdfIcon);
    }

    public void setPdfIcon(URL pdfIcon)
    {
        this.pdfIcon=pdfIcon.toExternalForm();
    }

    public URL getDocIcon()
    {
        return getHtmlProfile().getIconURL(docIcon);
    }

    public void setDocIcon(URL docIcon)
    {
        this.docIcon=docIcon.toExternalForm();
    }
}
