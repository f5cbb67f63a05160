/*
 * Menu entry that points at a repository document by source and id, stored as a "document" XML
 * element with an optional titleKey. fromXML parses the ids, looks the document up in the
 * profile's current repository, and setDocument then rewrites source and id from what it found.
 * After loading, toXML writes the resolved document's ids, or empty strings when the lookup found
 * nothing.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class DocumentMenuItem extends MenuItem {
    private String source;
    private String id;

    private Document document;
    private String titleKey;
    
    @Override
    public Element toXML(org.w3c.dom.Document doc) {
        Element e = doc.createElement("document");
        e.setAttribute("source", source);
        e.setAttribute("id", id);
        if (titleKey != null) {
            e.setAttribute("titleKey", titleKey);
        }
        return e;
    }

    @Override
    public boolean fromXML(HTMLProfile profile, Element e) {
        source = e.getAttribute("source");
        // getAttribute yields "" for an absent attribute, so isBlank covers both a missing and a
        // whitespace source. Such elements take the fixed "mt.documents" source and read their id
        // from "uuid".
        if (source.isBlank()) {
            // fall back to old uuid attribute
            source = "mt.documents";
            id = e.getAttribute("uuid");
        } else {
            id = e.getAttribute("id");
        }
        titleKey = e.getAttribute("titleKey").isEmpty() ? null : e.getAttribute("titleKey");   
        try {
            // getDocumentID is built from the just-parsed source and id, before setDocument
            // overwrites them. Any exception from the lookup is logged and treated like a miss.
            setDocument(profile.getContext().getStore().getCurrentRepository().findDocument(getDocumentID()));
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            setDocument(null);
        }
                
        // False tells the caller that the referenced document was not found.
        return document != null;
    }

    public Document.DocumentID getDocumentID() {
        return new Document.DocumentID(source, id);
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Null clears source and id to empty strings, and toXML then writes those.
     */
    public void setDocument(Document document) {
        this.document = document;
        this.source = document == null ? "" : document.getGlobalID().getSource();
        this.id = document == null ? "" : document.getGlobalID().getId();
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }
    
}
