package se.pelrabex.mt.ui.icons;

import java.awt.Component;

import javax.swing.Icon;

/**
 * An icon with an animation that can be started and stopped. While running, the components
 * passed to {@link #start(Component...)} are repainted on every animation step.
 */
public interface UIRunnableIcon extends Icon {

    /**
     * Starts the animation.
     *
     * @param components the components to repaint on each animation step
     */
    void start(Component... components);

    /**
     * Stops the animation at once.
     */
    void stop();

    boolean isRunning();
}
