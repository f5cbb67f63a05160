/*
 * Supplies the left text, icon and right text of a difference header.
 */
package se.pelrabex.mt.merge.diff;

import javax.swing.Icon;

public interface DifferenceHeader {
	public String getLeftText();

	public Icon getIcon();

	public String getRightText();
}
