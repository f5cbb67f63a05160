/*
 * Defines three fixed choices, AUTO, TOP and LEFT, as enum constants.
 */
package se.pelrabex.swimlane.ui;

public enum SwimlaneOrientation {
    AUTO,
    TOP,
    LEFT;
}
