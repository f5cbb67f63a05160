/*
 * Static helpers for screen geometry. They find the usable screen area after subtracting the
 * insets the toolkit reports, and derive default and minimum window sizes as a fraction of that
 * area, never smaller than 430x350 in either dimension. getMousePosition turns a
 * NullPointerException into a logged warning and a null result.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UIUtil {
/**
 * Lower bound applied to width and height separately in getWindowSizeWithMultiplier.
 */
private static final Dimension minimumSizeFallback=new Dimension(430,350);
private static final float defaultWindowSizeMultiplier=2f/3f;
private static final float minimumWindowSizeMultiplier=1f/4f;


public static Point getMousePosition(Component c) {
  try {
    // Callers must handle null, which comes from this catch and also when the pointer is not over
    // c.
    return c.getMousePosition();
  }
  catch (NullPointerException ex) {
    Logger.getLogger(UIUtil.class.getName()).log(Level.WARNING, null, ex);
    return null;
  }
}


public static Rectangle getAvailableScreenBounds() {
  // Measures the device the mouse pointer is on, not the device of any window.
  return getAvailableScreenBounds(MouseInfo.getPointerInfo().getDevice().getDefaultConfiguration());
}


public static Rectangle getAvailableScreenBounds(Component invoker) {
  return getAvailableScreenBounds(invoker.getGraphicsConfiguration());
}


public static Rectangle getAvailableScreenBounds(GraphicsConfiguration gc) {
  Insets insets=Toolkit.getDefaultToolkit().getScreenInsets(gc);
  Rectangle screen=gc.getBounds();
  // Example: a 1920x1080 screen at 0,0 with a 40-pixel bottom inset yields x 0, y 0, width 1920,
  // height 1040.
  screen.x+=insets.left;
  screen.width-=insets.left+insets.right;
  screen.y+=insets.top;
  screen.height-=insets.top+insets.bottom;
  return screen;
}


/**
 * The smallest window size that may be saved
 * @param invoker Client component
 * @return Minimum size
 */
public static Dimension getMinSavableWindowSize(Component invoker) {
  return getWindowSizeWithMultiplier(invoker.getGraphicsConfiguration(),minimumWindowSizeMultiplier);
}


public static Dimension getDefaultWindowSize(Component invoker) {
  return getWindowSizeWithMultiplier(invoker.getGraphicsConfiguration(),defaultWindowSizeMultiplier);
}


private static Dimension getScreenSizeWithInserts(GraphicsConfiguration gc) {
  Dimension screenSize=getScreenSize(gc);
  Insets screenInsets=Toolkit.getDefaultToolkit().getScreenInsets(gc);
  return new Dimension(screenSize.width-(screenInsets.left+screenInsets.right),screenSize.height-(screenInsets.top+screenInsets.bottom));
}


private static Dimension getScreenSize(GraphicsConfiguration gc) {
  DisplayMode displayMode=gc.getDevice().getDisplayMode();

  // display mode size divided by the device's scaling
  double scaleX=gc.getDevice().getDefaultConfiguration().getDefaultTransform().getScaleX();
  double scaleY=gc.getDevice().getDefaultConfiguration().getDefaultTransform().getScaleY();

  // Example: a 3840x2160 mode at scale 2.0 gives 1920x1080; the scale comes from the device's
  // default configuration, not from gc.
  return new Dimension((int)(displayMode.getWidth()/scaleX),(int)(displayMode.getHeight()/scaleY));
}


private static Dimension getWindowSizeWithMultiplier(GraphicsConfiguration gc,float multiplier) {
  final Dimension screenSize=getScreenSizeWithInserts(gc);

  // The casts truncate: a usable 1920x1040 times 2/3 gives 1280x693.
  final Dimension byScreenSizeRelation=new Dimension((int)(screenSize.getWidth()*multiplier),(int)(screenSize.getHeight()*multiplier));

  // Each side is raised to the fallback on its own: 1920x1040 times 1/4 is 480x260, which becomes
  // 480x350.
  return new Dimension(Math.max(byScreenSizeRelation.width,minimumSizeFallback.width),Math.max(byScreenSizeRelation.height,minimumSizeFallback.height));
}
}
