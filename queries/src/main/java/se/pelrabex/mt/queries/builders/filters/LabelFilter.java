package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Base of the filters that have no settings: present means applied. The editor only shows the
 * name of the filter.
 */
abstract class LabelFilter extends AbstractQueryFilter {

    private final String key;
    private final String icon;
    private final DefaultFilterEditor editor;

    /**
     * @param key  the key of the name in the bundle; the description has the key plus
     *             ".description"
     * @param icon the URL of the icon
     */
    LabelFilter(Context context, String key, String icon) {
        super(context);
        this.key = key;
        this.icon = icon;
        editor = DefaultFilterEditor.fromActionSupplier(ArrayList::new);
        editor.setAction(new AbstractAction(getName()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // nothing to set
            }
        });
        editor.setActive(true);
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString(key);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString(key + ".description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL(icon));
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // nothing to load
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }
}
