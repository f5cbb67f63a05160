/*
 * Provides the edge router service by wrapping DefaultEdgeRouter in a fixed chain of delegates,
 * built once in the constructor.
 */
package se.pelrabex.mt.router.def;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.mt.router.DebugEdgeRouter;
import se.pelrabex.mt.router.EdgeRouterDelegate;
import se.pelrabex.mt.router.UnmodifiableEdgeRouter;

/**
 * Service that keeps the active Edge router implementation.
 */
public class DefaultEdgeRouterService extends EdgeRouterDelegate {
  public DefaultEdgeRouterService() {
    // Calls pass from the outermost wrapper inward, so DebugEdgeRouter sees results only after
    // ValidatingEdgeRouter has checked them. UnmodifiableEdgeRouter sits directly around
    // DefaultEdgeRouter.
    super(new DebugEdgeRouter(
            new ValidatingEdgeRouter(
                    new UnmodifiableEdgeRouter(new DefaultEdgeRouter()))
    ));
  }

  protected void activate(ComponentContext ctx) {

  }

  protected void deactivate(ComponentContext ctx) {

  }
}
