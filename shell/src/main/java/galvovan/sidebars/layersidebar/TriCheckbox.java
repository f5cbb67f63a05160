/*
 * A label that shows one of three icons for its TriBoolean value, starting at TRUE. A click while
 * enabled moves the value to next(). setValue changes the icon and fires a "value" property change
 * carrying the old and new values.
 */
package galvovan.sidebars.layersidebar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A check box with three values, each shown by its own icon. A click moves it to the next value
 * and fires the property change "value".
 */
public class TriCheckbox extends JLabel {

    private final Icon trueIcon;
    private final Icon falseIcon;
    private final Icon trulseIcon;
    /**
     * Starts at TRUE to match the icon that the constructor sets.
     */
    private TriBoolean value = TriBoolean.TRUE;

    public TriCheckbox(Icon trueIcon, Icon falseIcon, Icon trulseIcon) {
        this.trueIcon = trueIcon;
        this.falseIcon = falseIcon;
        this.trulseIcon = trulseIcon;
        setHorizontalAlignment(SwingConstants.CENTER);
        setIcon(trueIcon);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    // A disabled box ignores clicks, but code can still change its value through
                    // setValue.
                    setValue(value.next());
                }
            }
        });
    }

    public TriBoolean getValue() {
        return value;
    }

    public void setValue(TriBoolean value) {
        TriBoolean old = this.value;
        // null is stored as FALSE, so getValue never returns null.
        this.value = value == null ? TriBoolean.FALSE : value;
        setIcon(getIcon(this.value));
        // No event fires when the value does not change, for example setValue(TRUE) while the
        // value is already TRUE.
        firePropertyChange("value", old, this.value);
    }

    private Icon getIcon(TriBoolean value) {
        switch (value) {
            case TRUE:
                return trueIcon;
            case TRULSE:
                return trulseIcon;
            // Only FALSE reaches here.
            default:
                return falseIcon;
        }
    }
}
