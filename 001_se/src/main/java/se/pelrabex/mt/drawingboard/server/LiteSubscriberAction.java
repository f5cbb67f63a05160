/*
 * Swing action that opens the shell's editor for one model on its "subscribers" view, at a point
 * given relative to the invoking component.
 */
package se.pelrabex.mt.drawingboard.server;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LiteSubscriberAction extends AbstractAction {
    private final Shell shell;
    private final MTCompleteModel model;
    private final Component invoker;
    /**
     * Relative to invoker until actionPerformed runs; convertPointToScreen changes this point in
     * place, so afterwards it holds screen coordinates.
     */
    private final Point p ;
    
    private static final ResourceBundle langBundle =
            Babel.getInstance().getLanguageBundle();

    public LiteSubscriberAction(Shell shell, MTCompleteModel model, Component invoker, Point p) {
        super(langBundle.getString("LiteSubscriberAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/user_earth.png")));
        this.shell = shell;
        this.model = model;
        this.invoker = invoker;
        this.p = p ;
        // The tooltip repeats the localized title.
        putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        SwingUtilities.convertPointToScreen(p, invoker) ;
        shell.edit(model, p.x, p.y, "subscribers");
    }
}
