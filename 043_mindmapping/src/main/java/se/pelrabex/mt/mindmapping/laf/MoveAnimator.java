/*
 * Animates a layout change by interpolating vertex bounds and edge control points from their
 * values at construction to those in a RadialLayout.Delta, repainting the shell frame after each
 * step. animate drives tick from a Swing timer and runs the callback once the final state is
 * reached. The start values are read in the constructor, so it must be built while the old layout
 * is still in place.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Timer;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.Shell;

public class MoveAnimator {
	private final Shell shell;
	private final RadialLayout.Delta delta;
	private Timer timer;
	private float value;
	private final Map<MTCompleteVertex, Rectangle> initialBounds;
	private final Map<MTCompleteEdge, List<Point>> initialPoints;
	
	public MoveAnimator(Shell shell, RadialLayout.Delta delta) {
		this.shell = shell;
		this.delta = delta;
		
		// Collectors.toMap throws IllegalStateException if the delta lists the same vertex twice.
		initialBounds = delta.getVertices().stream()
				.collect(Collectors.toMap(v -> v, v -> v.getBounds()));
		
		initialPoints = delta.getEdges().stream()
				.collect(Collectors.toMap(e -> e, e -> e.getPath().getControlPoints()));
	}
	
	public void animate(Runnable onDone) {
		// Steps of 0.07 every 20 ms reach 1 on the 15th tick, about 300 ms. The clamp makes the
		// last tick land exactly on the target values.
		float step = 0.07f;

		value = 0f;
		
		// A Swing timer fires on the event dispatch thread, so model updates and repaints happen
		// there.
		timer = new Timer(20, evt -> {
			value += step;
			if (value >= 1f) {
				value = 1f;
			}
			
			tick(value);
			
			if (value >= 1f) {
				timer.stop();
				onDone.run();
			}
		});
		timer.start();
	}
	
	private void tick(float percentage) {
		initialBounds.forEach((v, startBounds) -> {
			Rectangle endBounds = delta.getNewBounds(v);
			
			// Truncating to int can leave intermediate frames a pixel short; only percentage 1
			// hits the target exactly.
			v.setBounds(new Rectangle(
					startBounds.x + (int) (percentage * (endBounds.x - startBounds.x)),
					startBounds.y + (int) (percentage * (endBounds.y - startBounds.y)),
					startBounds.width + (int) (percentage * (endBounds.width - startBounds.width)),
					startBounds.height + (int) (percentage * (endBounds.height - startBounds.height))));
		});
		
		initialPoints.forEach((e, startPoints) -> {
			List<Point> endPoints = delta.getNewPoints(e);
			
			// Number of control points happen to not match
			if (startPoints.size() == 2 && endPoints.size() == 4) {
				// A two-point path gets its x midpoint inserted twice at the first point's height
				// so each point has a partner. Example: (0,10),(100,50) becomes
				// (0,10),(50,10),(50,10),(100,50).
				int y = startPoints.get(0).y;
				int middle = (startPoints.get(0).x + startPoints.get(1).x) / 2;
				
				startPoints = new ArrayList<>(startPoints);
				startPoints.add(1, new Point(middle, y));
				startPoints.add(1, new Point(middle, y));
			} else if (startPoints.size() == 4 && endPoints.size() == 2) {
				int y = endPoints.get(0).y;
				int middle = (endPoints.get(0).x + endPoints.get(1).x) / 2;
				
				endPoints = new ArrayList<>(endPoints);
				endPoints.add(1, new Point(middle, y));
				endPoints.add(1, new Point(middle, y));
			}
			
			// Any other count mismatch leaves that edge's path untouched during the animation.
			if (startPoints.size() == endPoints.size()) {
				List<Point> intermediatePoints = new ArrayList<>();
				for (int i = 0; i < startPoints.size(); i++) {
					Point start = startPoints.get(i);
					Point end = endPoints.get(i);
					
					intermediatePoints.add(new Point(
						start.x + (int) (percentage * (end.x - start.x)),
						start.y + (int) (percentage * (end.y - start.y))));
				}
				
				e.getPath().setControlPoints(intermediatePoints);
			}
		});
		
		shell.getShellFrame().repaint();
	}
}
