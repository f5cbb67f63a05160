package se.pelrabex.extensions.ui;

/**
 * Settings of a {@link Sidebar} that the shell keeps.
 */
public interface SidebarSettings {
}
