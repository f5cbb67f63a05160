/*
 * Draws and handles a plus/minus toggle that collapses one side of a mind-map vertex's branch.
 * Subclasses choose the side and supply the MindMapLAF. Drawing, hover drawing and click bounds
 * are offered only for vertices the LAF reports as not hidden and collapsible in that direction. A
 * click fades the side's descendants out and then marks the vertex collapsed. Otherwise it marks
 * the vertex expanded and fades the descendants back in after the layout is redone, using each
 * vertex's radial-map opacity property.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.AbstractDrawable;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class CollapseDecorator implements ModelDecorator {
  private final AtomicReference<Shell> shell = new AtomicReference<>();

  abstract MindMapLAF.LayoutDirection getDirection();

  abstract MindMapLAF getLAF();

  public void setShell(Shell shell) {
    this.shell.set(shell);
  }

  @Override
  public boolean isEnabled(ModelType modelType) {
    return "RADIAL_MIND_MAP".equals(modelType.getID());
  }

  @Override
  public String getName() {
    return "Radial map collapse decorator";
  }

  @Override
  public Icon getIcon() {
    return new HiDpiIcon(URLS.createURL("icon:o24/elements_branch.png"));
  }

  @Override
  public Drawable getDrawable(MTCompleteVertex vertex) {
    if (getLAF().isHidden(vertex))
      return null;

    return getLAF().isCollapsible(vertex, getDirection()) ? new ToggleDrawable(vertex, false) : null;
  }

  @Override
  public Drawable getHoverDrawable(MTCompleteVertex vertex, Point p) {
    if (getLAF().isHidden(vertex))
      return null;

    return getLAF().isCollapsible(vertex, getDirection()) ? new ToggleDrawable(vertex, true) : null;
  }

  @Override
  public Drawable getDrawable(MTCompleteEdge edge) {
    return null;
  }

  @Override
  public boolean isHideable() {
    return false;
  }

  @Override
  public Rectangle getClickBounds(MTCompleteVertex vertex) {
    if (getLAF().isHidden(vertex))
      return null;

    return getLAF().isCollapsible(vertex, getDirection())
        ? new ToggleDrawable(vertex, false).getClickBounds(vertex.getBounds()) : null;
  }

  @Override
  public void onClick(MTCompleteVertex vertex, Component invoker, Point p) {
    boolean collapse = !getLAF().isCollapsed(vertex, getDirection());
    Set<MTCompleteVertex> animated = new HashSet<>();
    // Every descendant on this side is gathered, not just the direct children, so the whole branch
    // fades together.
    getChildren(vertex, animated);

    if (collapse) {
      // On collapse, the flag is set only after the fade ends, so the branch stays laid out while
      // its opacity drops from 255 to 0.
      new IntPropertyAnimator(shell.get(), animated).animate("opacity", 255, 0, () -> {
        vertex.setProperty("radial-map", "collapsed-" + getDirection().id(), "true");
        vertex.queueSave(errorHandler());
        getLAF().updateLayout(vertex.getModel());
      });
    } else {
      // On expand, the flag is cleared and the descendants are set to opacity 0 before the layout
      // is redone. The branch therefore comes back invisible and fades from 0 to 255 once the
      // layout is done. The animator then removes the property, which means the default of 255.
      vertex.setProperty("radial-map", "collapsed-" + getDirection().id(), "false");
      animated.forEach(v -> v.setProperty("radial-map", "opacity", "0"));
      getLAF().updateLayout(vertex.getModel(), () -> {
        new IntPropertyAnimator(shell.get(), animated).animate("opacity", 0, 255, () -> {
          vertex.queueSave(errorHandler());
        });
      });
    }
  }

  private void getChildren(MTCompleteVertex vertex, Set<MTCompleteVertex> children) {
    // Children are the sources of edges that point into the vertex. Only those whose stored
    // direction matches this decorator's are kept, and the walk recurses into each kept child.
    vertex.getInEdges().stream().map(MTCompleteEdge::getFrom)
        .filter(v -> getDirection() == MindMapLAF.getDirection(v))
        .forEach(child -> {
          children.add(child);
          getChildren(child, children);
        });
  }

  private MTRemoteChangeHandler errorHandler() {
    return ex -> {
      throw new RuntimeException(ex);
    };
  }

  private class ToggleDrawable extends AbstractDrawable {
    private final MTCompleteVertex vertex;
    private final boolean hover;

    public ToggleDrawable(MTCompleteVertex vertex, boolean hover) {
      this.vertex = vertex;
      this.hover = hover;
    }

    @Override
    public String getId() {
      return "radial-map-collapse-decorator";
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
      // The box and horizontal bar form a minus; while the vertex is collapsed, the vertical bar
      // is added to make a plus.
      return getLAF().isCollapsed(vertex, getDirection()) ? 3 : 2;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
      Rectangle b = getClickBounds(bounds);
      switch (index) {
        case 0: return b;
        case 1: return new Line2D.Double(b.x, b.y + b.height / 2, b.x + b.width, b.y + b.height / 2);
        case 2: return new Line2D.Double(b.x + b.width / 2, b.y, b.x + b.width / 2, b.y + b.height);
        default: throw new IllegalArgumentException("Invalid shape index: " + index);
      }
    }

    @Override
    public Stroke getStroke(int index) {
      return new BasicStroke(1f);
    }

    @Override
    public Paint getPaint(Drawable.PaintMode paintMode, int index, Rectangle bounds) {
      // Only strokes are painted: black while hovered, light grey otherwise. Alpha comes from the
      // vertex's opacity, so the toggle fades with the branch.
      return paintMode == Drawable.PaintMode.STROKE ?
          hover ? new Color(0, 0, 0, getOpacity()) : new Color(192, 192, 192, getOpacity()) : null;
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
      return getClickBounds(bounds);
    }

    private Rectangle getClickBounds(Rectangle bounds) {
      // The toggle is an 8-pixel square inset 3 pixels from the left or right edge and centred
      // vertically. For bounds (100, 50, 160, 50), x is 103 on the LEFT, x is 249 on the RIGHT,
      // and y is 71.
      int size = 8;
      switch (getDirection()) {
        case LEFT: return new Rectangle(bounds.x + 3, bounds.y + bounds.height / 2 - size / 2,
            size, size);
        case RIGHT: return new Rectangle(bounds.x + bounds.width - 3 - size,
            bounds.y + bounds.height / 2 - size / 2, size, size);
        // Any direction other than LEFT or RIGHT has no toggle position, so an exception is
        // thrown.
        default: throw new IllegalStateException("Cannot get click bounds in direction: " + getDirection().id());
      }
    }

    private int getOpacity() {
      String prop = vertex.getProperty("radial-map", "opacity");
      return prop == null ? 255 : Integer.parseInt(prop);
    }
  }
}
