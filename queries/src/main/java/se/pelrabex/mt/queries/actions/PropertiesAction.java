/*
 * Provides a properties action for query results of many types, opening the shell's editor for a
 * single selected result at the clicked position. getCompatible creates the action for the listed
 * result types, isEnabled needs exactly one selected value, and performAction turns the click
 * point into screen coordinates before calling the editor.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Opens the properties of one selected result in the shell's editor.
 */
public class PropertiesAction<T> extends AbstractQueryAction<T> {

    /**
     * Ten result types get the action. Other types, or a query with no result type, give an empty
     * list.
     */
    public static List<PropertiesAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<PropertiesAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL:
                case SYMBOL:
                case DOCUMENT:
                case DOCUMENT_SOURCES:
                case DOCUMENT_TYPE:
                case ATTRIBUTE_TYPE:
                case LAYER_TYPE:
                case LIST:
                case SUBSCRIBER:
                case VARIABLE:
                    result.add(new PropertiesAction(shell, support, values));
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private PropertiesAction(Shell shell, MTQueryActionProvider.Support support, List<T> values) {
        super(shell, Babel.getInstance().getString("PropertiesAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/document_information.png")), support, values);
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString(getValues().size() == 1
                ? "PropertiesAction.description" : "AbstractQueryAction.selectOne"));
    }

    @Override
    public boolean isEnabled() {
        // Enabled for exactly one value, because performAction edits only the first one.
        return getValues().size() == 1;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The point is copied so that converting it to screen coordinates leaves the caller's
        // point p unchanged.
        Point screen = new Point(p);
        SwingUtilities.convertPointToScreen(screen, invoker);
        // The editor opens at the screen position of the click, with the tab key "general".
        getShell().edit(getValues().get(0), screen.x, screen.y, "general");
    }
}
