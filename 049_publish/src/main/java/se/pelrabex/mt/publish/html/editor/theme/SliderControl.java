/*
 * Edits one integer entry of a theme part with a slider and a label. The stored string is the
 * number followed by storedSuffix, and the label shows it followed by uiSuffix. The slider's
 * change listener writes both, and updateControl parses the stored string back into the slider and
 * label. reactToChange keeps that read from being written straight back.
 */
package se.pelrabex.mt.publish.html.editor.theme;

import java.awt.FlowLayout;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.publish.html.theme.ThemePart;

public class SliderControl extends ThemeControl {

    private JSlider slider;
    private JLabel label;
    private String key;
    private String uiSuffix;
    private String storedSuffix;
    private int minValue;
    private int maxValue;
    private int defaultValue;
    private boolean reactToChange = true;

    public SliderControl(ThemePart theme, String title, String key,
            String uiSuffix, String storedSuffix, int minValue, int maxValue, int defaultValue) {
        super(theme, title);
        this.key = key;
        this.uiSuffix = uiSuffix;
        this.storedSuffix = storedSuffix;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
        // slider is assigned only in createControl, so that must have run before this line. The
        // model starts at defaultValue with extent 0 over minValue to maxValue; updateControl then
        // moves it to the stored value.
        slider.setModel(new DefaultBoundedRangeModel(defaultValue, 0, minValue, maxValue));
        updateControl();
    }

    @Override
    protected JComponent createControl() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        slider = new JSlider();
        slider.setOpaque(false);
        slider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (reactToChange) {
                    setValue(key, slider.getValue() + storedSuffix);
                    label.setText(slider.getValue() + uiSuffix);
                }
            }
        });
        panel.add(slider);
        panel.add(label = new JLabel(uiSuffix));
        return panel;
    }

    @Override
    protected void resetToDefault() {
        setValue(key, defaultValue + storedSuffix);
        updateControl();
    }

    @Override
    protected void updateControl() {
        reactToChange = false;
        String valueString = getValue(key);
        int value = 0;
        // Example with storedSuffix "px": "12px" gives "12" and so 12. With an empty suffix, or
        // one not found in the string, the whole trimmed string is parsed; a non-number throws
        // NumberFormatException.
        if (!storedSuffix.isEmpty()
                && valueString.contains(storedSuffix)) {
            value = new Integer(valueString.substring(0, valueString.indexOf(storedSuffix)).trim());
        } else {
            value = new Integer(valueString.trim());
        }
        // The slider clamps a value outside its range, while the label shows the number as parsed.
        slider.setValue(value);
        label.setText(value + uiSuffix);
        reactToChange = true;
    }
}
