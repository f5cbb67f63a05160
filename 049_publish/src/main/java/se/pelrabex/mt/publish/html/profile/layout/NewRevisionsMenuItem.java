/*
 * A menu entry for new revisions with one flag, show-results. The flag is written as an attribute
 * and parsed back on read. Only the text true, in any case, restores true, and a missing attribute
 * gives false.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class NewRevisionsMenuItem extends MenuItem
{
    private boolean showResults=false;

    @Override
    public Element toXML(Document doc)
    {
        Element e=doc.createElement("new-revisions");
        e.setAttribute("show-results", showResults?"true":"false");
        return e;
    }

    @Override
    public boolean fromXML(HTMLProfile profile, Element e)
    {
        setShowResults(new Boolean(e.getAttribute("show-results")));
        // Always reports success, since no input here can fail.
        return true;
    }

    public boolean isShowResults()
    {
        return showResults;
    }

    public void setShowResults(boolean showResults)
    {
        this.showResults=showResults;
    }
}
