/*
 * Label that acts as a hyperlink bound to a Swing Action: while the action is set and enabled,
 * hovering shows a hand cursor and underlines the text, and releasing a mouse button inside the
 * label fires the action. The label's enabled state follows the action's through a property
 * listener. plainText holds the text as set by callers, so the underlined HTML form never replaces
 * it.
 */
package se.pelrabex.mt.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class UIHyperlinkLabel extends JLabel implements PropertyChangeListener {

    private Action action;
    /**
     * Text as last set by the caller, without HTML; shown again on mouse exit and escaped for the
     * hover form.
     */
    private String plainText;


    public UIHyperlinkLabel() {
        this("");
    }
    
    public UIHyperlinkLabel(String text) {
        super(text);

        plainText = text;
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Fires only if the release point is still inside the label, so pressing and
                // dragging out does nothing.
                if (action != null && isEnabled() && e.getComponent().contains(e.getPoint())) {
                    String command;
                    switch (e.getButton()) {
                        case MouseEvent.BUTTON1: 
                            command = "LEFT";
                            break;
                        case MouseEvent.BUTTON2: 
                            command = "MIDDLE";
                            break;
                        case MouseEvent.BUTTON3: 
                            command = "RIGHT";
                            break;
                        default:
                            command = "";
                    }
                    
                    // Command is button:x:y in label coordinates; a left release at (12, 7) gives
                    // "LEFT:12:7", and an unlisted button gives ":12:7".
                    command += ":" + (int) e.getPoint().getX() + ":" + (int) e.getPoint().getY();

                    ActionEvent evt = new ActionEvent(UIHyperlinkLabel.this, 
                                                      ActionEvent.ACTION_PERFORMED, command);
                    action.actionPerformed(evt);
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (action != null && isEnabled()) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    // super.setText is used so that plainText keeps the unformatted text.
                    // plainText is escaped before it is inserted into HTML.
                    UIHyperlinkLabel.super.setText("<html><u>" + escapeHtml(plainText) + "</u></html>");
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Restored unconditionally, also when no action is set or the label is disabled.
                setCursor(Cursor.getDefaultCursor());
                UIHyperlinkLabel.super.setText(plainText);
                repaint();
            }
        });
    }

    
    @Override
    public void setText(String text) {
        // Keeps plainText in step with the shown text so hover and exit use the new value.
        plainText = text;
        super.setText(text);
    }


    /**
     * Detaches this label from the previous action before attaching to the new one; a null action
     * disables the label.
     */
    public void setAction(Action action) {
        if (this.action != null) {
            this.action.removePropertyChangeListener(this);
        }
        
        this.action = action;
        if (action != null) {
            action.addPropertyChangeListener(this);
            setEnabled(action.isEnabled());
        } else {
            setEnabled(false);
        }
    }


    public void propertyChange(PropertyChangeEvent evt) {
        // Ignores events from an action that is no longer current and every property other than
        // enabled.
        if (evt.getSource() == action && evt.getPropertyName().equals("enabled")) {
            setEnabled((Boolean)evt.getNewValue());
        }
    }


    /**
     * Escapes <, >, & and double quotes for the HTML hover text; null gives an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
