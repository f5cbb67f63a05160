package se.pelrabex.mt.ui.buttons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * JButton-like that can become loading and indicate that with an icon.
 */
public class UILoadButton extends JButton {
	/**
	 * The default icon is 16x16. The second constructor replaces it with one of the given size.
	 */
	private UIBarsLoadIcon waitIcon = new UIBarsLoadIcon(new Dimension(16, 16), 3);

	/**
	 * Creates an UILoadButton without text or icon.
	 */
	public UILoadButton() {
		super();
	}

	/**
	 * Creates a button with the given text and loading icon size.
	 * 
	 * @param text The button text
	 * @param dimension The loading icon size
	 */
	public UILoadButton(String text, Dimension dimension) {
		this();
		waitIcon = new UIBarsLoadIcon(dimension, 3);
		setText(text);
	}

	private boolean loading = false;
	private Icon icon;
	private Icon disabledIcon;
	/**
	 * Holds the last value the caller passed to setEnabled, so the end of loading restores it
	 * rather than the forced false.
	 */
	private boolean reallyEnabled = super.isEnabled();

	@Override
	public void setEnabled(boolean enabled) {
		if (!loading) {
			super.setEnabled(enabled);
		}
		reallyEnabled = enabled;
	}

	@Override
	public void setIcon(Icon defaultIcon) {
		// The icon is remembered so it can be put back when loading stops.
		this.icon = defaultIcon;
		if (!loading) {
			super.setIcon(defaultIcon);
		}
	}

	@Override
	public void setDisabledIcon(Icon disabledIcon) {
		this.disabledIcon = disabledIcon;
		if (!loading) {
			super.setDisabledIcon(disabledIcon);
		}
	}

	/**
	 * Starts or stops animating the waiting icon.
	 * 
	 * @param loading The animation state
	 */
	public synchronized void setLoading(boolean loading) {
		// Repeated calls with the same state do nothing, so start and stop are never doubled.
		if (this.loading != loading) {
			this.loading = loading;
			if (loading) {
				waitIcon.start(this);
				super.setIcon(waitIcon);
				super.setDisabledIcon(waitIcon);
				// Calling super skips the override, so reallyEnabled keeps the caller's value.
				super.setEnabled(false);
			} else {
				// The icons and enabled state are restored only in the callback that stop invokes.
				waitIcon.stop(300, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// UILoadButton.super skips the overrides, so the cached fields stay
						// unchanged.
						UILoadButton.super.setIcon(icon);
						UILoadButton.super.setDisabledIcon(disabledIcon);
						UILoadButton.super.setEnabled(reallyEnabled);
					}
				});
			}
		}
	}
}
