/*
 * A settings-free profile field with the fixed type ID "symbol-responsible-for", a title and
 * description looked up via Babel by key, and a fixed icon; it adds no load or save hooks.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ResponsibleForField extends HTMLField {

    public ResponsibleForField() {
        super("symbol-responsible-for");
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ResponsibleForField.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("ResponsibleForField.description");
    }

    @Override
    public HTMLField copyImpl() {
        // A fresh instance is a full copy, since the only state is the show-heading flag, which
        // HTMLField.copy handles.
        return new ResponsibleForField();
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"));
    }
}
