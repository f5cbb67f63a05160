/*
 * Adds the right and left arrow keys as extra forward and backward focus traversal keys of an
 * option pane, so they move focus between its components like the existing traversal keys. This
 * runs after the basic keyboard actions are installed and only when traversal keys are enabled on
 * the pane.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.AWTKeyStroke;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

public class PelrabexOptionPaneUI extends BasicOptionPaneUI {
	
	public static ComponentUI createUI(JComponent x) {
		return new PelrabexOptionPaneUI();
	}
	
	protected void installKeyboardActions() {
		super.installKeyboardActions();
		
		if (optionPane.getFocusTraversalKeysEnabled()) {
        	try {
        		// Grab the default forward and backward traversal keys and make them available
        		// with the right and left arrow keys respectively.
        		
        		Set<AWTKeyStroke> original = new HashSet<AWTKeyStroke>(optionPane.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
        		// Each set is copied before the arrow key is added, so the existing traversal keys
        		// stay in effect alongside it.
        		original.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0));
        		optionPane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, original);
        		
        		original = new HashSet<AWTKeyStroke>(optionPane.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
        		original.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0));
        		optionPane.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, original);
        	} catch (Exception ex) {
        		Logger.getLogger(getClass().getName()).log(Level.WARNING, "Arrow buttons will not shift focus in this Option Pane.", ex);
        	}
        }
	}

}
