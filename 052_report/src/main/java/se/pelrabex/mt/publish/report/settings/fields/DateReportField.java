/*
 * Base for report fields that show a date, holding the SimpleDateFormat that subclasses use. The
 * format starts with the default pattern and can be replaced by setFormat or load. save writes it
 * as a date-pattern setting, and copy rebuilds it from its pattern so each copy gets its own
 * formatter.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.DateEditor;

public abstract class DateReportField extends ReportField {
    private SimpleDateFormat df;

    public DateReportField(String typeID, String heading) {
        super(typeID, heading);
        df = new SimpleDateFormat();
    }

    public SimpleDateFormat getFormat() {
        return df;
    }

    public void setFormat(SimpleDateFormat df) {
        this.df = df;
    }

    @Override
    public ReportField copy() {
        // The cast needs super.copy to return an instance of the same subclass, otherwise it
        // throws ClassCastException.
        DateReportField copy = (DateReportField) super.copy();
        // A new formatter built from the same pattern keeps the copy from sharing this field's
        // mutable formatter.
        copy.setFormat(new SimpleDateFormat(df.toPattern()));
        return copy;
    }

    @Override
    public void save(Document doc, Element settingsElement) {
        super.save(doc, settingsElement);
        Element patternElement = doc.createElement("setting");
        patternElement.setAttribute("name", "date-pattern");
        patternElement.setTextContent(df.toPattern());
        settingsElement.appendChild(patternElement);
    }

    @Override
    public void load(Element settingsElement) {
        super.load(settingsElement);
        // getElementsByTagName searches all descendants in document order, so the first setting
        // named date-pattern wins. If there is none, the current format is kept.
        NodeList nl = settingsElement.getElementsByTagName("setting");
        for (int i = 0; i < nl.getLength(); ++i) {
            Element e = (Element) nl.item(i);
            String name = e.getAttribute("name");
            if ("date-pattern".equals(name)) {
                df = new SimpleDateFormat(e.getTextContent());
                break;
            }
        }
    }

    @Override
    public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
        return new DateEditor();
    }
}
