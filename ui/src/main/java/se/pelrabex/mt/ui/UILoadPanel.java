package se.pelrabex.mt.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * A small panel with a loading ticker and a text, for example for tree nodes that are still
 * loading. The ticker also moves when the panel is only used as a cell renderer.
 */
public class UILoadPanel extends JPanel {

    private final UIBarsLoadIcon ticker = new UIBarsLoadIcon(new Dimension(16, 16), 3);
    private final JLabel label = new JLabel(new UIAnimatedIcon(ticker));

    public UILoadPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
        add(label);
    }

    public void setText(String text) {
        label.setText(text);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // Called by the JPanel constructor before the label exists.
        if (label != null) {
            label.setFont(font);
        }
    }

    public void start() {
        ticker.start(this);
    }

    public void stop() {
        ticker.stop();
    }
}
