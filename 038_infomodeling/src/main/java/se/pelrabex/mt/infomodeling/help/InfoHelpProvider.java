/*
 * Adds an information modeling group to the client's help menu, but only when the injected
 * Features reports the model tree as enabled. setFeatures stores that Features in an atomic
 * reference and must run before getHelpItems, which reads it. The group is a submenu holding one
 * item whose Swing action, built by ManualAction, calls Docs.openManual when chosen.
 */
package se.pelrabex.mt.infomodeling.help;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.features.Features;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Provide Information Modeling help elements to the MT Client
 */
public class InfoHelpProvider implements HelpActionProvider {
    private final AtomicReference<Features> features = new AtomicReference<>();
    
    public static class ManualAction extends ModelingAction {

        public ManualAction() {
            super(null);
        }

        @Override
        public Action getSwingAction() {
            // A new action is built on every call, so each menu item gets its own instance.
            Action action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Docs.openManual();
                }
            };
            action.putValue(Action.NAME, Babel.getInstance().getString("ManualAction.title"));
            Icon icon;
            // If the icon URL cannot be parsed, the action gets a null small icon instead of
            // failing.
            try {
                icon = new HiDpiIcon(new URL("icon:t24/book2.png"));
            } catch (MalformedURLException ex) {
                icon = null;
            }          
            action.putValue(Action.SMALL_ICON, icon);            
            return action;
        }
        
    }    
    
    @Override
    public List<JMenuItem> getHelpItems() {
        // The list stays empty when the feature is off, so this provider adds nothing to the help
        // menu.
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        if (features.get().isModelTreeEnabled()) {
            JMenu menu = new JMenu(Babel.getInstance().getString("InfoHelpProvider.groupTitle"));
            items.add(menu);        
            menu.setIcon(new HiDpiIcon(getClass().getResource("/icons/small/info-model.png")));            
            menu.add(new JMenuItem(new ManualAction().getSwingAction()));
        }
        return items;
    }
    
    protected void setFeatures(Features features) {
        this.features.set(features);
    }    
}
