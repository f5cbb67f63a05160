/*
 * Moves a radial-map property from start to end in equal steps on a Swing timer. Each tick writes
 * the rounded value to every vertex and repaints the shell frame.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.util.Collection;

import javax.swing.Timer;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.Shell;

/**
 * Animates an int property during 20 frames at 100 frames per second.
 */
public class IntPropertyAnimator {
  private final Shell shell;
  private final Collection<MTCompleteVertex> vertices;
  private Timer timer;
  private float exactValue;

  public IntPropertyAnimator(Shell shell, Collection<MTCompleteVertex> vertices) {
    this.shell = shell;
    this.vertices = vertices;
  }

  public void animate(String prop, int start, int end, Runnable onDone) {
    // Equal start and end values skip the animation and run onDone at once.
    if (start == end) {
      onDone.run();
      return;
    }

    // From 255 to 0 the step is -12.75, so the first tick writes 242. The clamp forces the exact
    // end value despite float drift, and reaching it stops the timer, clears the property and runs
    // onDone.
    float step = start < end ? (end - start) / 20f : -(float) (start - end) / 20f;
    exactValue = start;
    timer = new Timer(10, evt -> {
      exactValue += step;
      if (start < end && exactValue >= end || start > end && exactValue <= end)
        exactValue = end;
      vertices.forEach(v -> v.setProperty("radial-map", prop, "" + Math.round(exactValue)));
      shell.getShellFrame().repaint();
      if (exactValue == end) {
        timer.stop();
        vertices.forEach(v -> v.removeProperty("radial-map", prop));
        onDone.run();
      }
    });
    timer.start();
  }
}
