/*
 * A settings-free profile field with the fixed type ID "symbol-relations", a title and description
 * looked up via Babel by key, and a fixed icon; copies are plain new instances.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RelationsField extends HTMLField {

    public RelationsField() {
        super("symbol-relations");
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("RelationsField.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("RelationsField.description");
    }

    @Override
    public HTMLField copyImpl() {
        // There is nothing to carry but show-heading, and HTMLField.copy adds that.
        return new RelationsField();
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection.png"));
    }
}
