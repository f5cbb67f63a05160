/*
 * Lists the three swimlane text alignments offered by the alignment combo in SwimlaneSettingsUI.
 */
package se.pelrabex.swimlane.ui;

public enum SwimlaneTextAlignment {
    LEFT, CENTER, RIGHT
}
